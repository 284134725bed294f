/*
 * Checks the Google account flow through the app's screens. login fakes sign-in by putting a
 * cookie into CookieManager between two onPageFinished calls on the login WebView. The text-based
 * helpers (texts, text, tap, see, pick) then drive the settings, library and player screens, and
 * the tests check the results through GoogleAccount's reads. The tests cover saving, switching,
 * adding, removing and signing out accounts, importing subscriptions, the library pages, writes
 * enabled by acct_write and acct_hist, and the refusal of a wrong authorization hash. up and down
 * set up and clear the static state that would otherwise carry over from one test to the next.
 */
package com.galrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.galrarix.stubs.KeyStoreStandIn;
import com.galrarix.stubs.YtStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The Google account through the app's screens; Google's sign-in is stood in for by the cookie it leaves in CookieManager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class AccountTest {
    /**
     * Two SAPISID cookies; each one signs in as a different account, so a test can hold two
     * accounts at once.
     */
    static final String NOUR = "SAPISID=nOuR7kQ2mXz9/AbCdEfGhIjKlMnOp1", KARIM = "SAPISID=kArIm3Vb8Qw1/ZtYxWvUtSrQpOn2";
    Context c;

    /**
     * YtStandIn.ensure() and KeyStoreStandIn.install() run before each test; c is the application
     * context used by every GoogleAccount and Store call.
     */
    @Before public void up() { YtStandIn.ensure(); KeyStoreStandIn.install(); c = RuntimeEnvironment.getApplication(); }

    /**
     * Idling the main looper first lets UI work that has been posted but not yet run take effect
     * before the text is read.
     */
    static List<String> texts(Activity a) { ShadowLooper.idleMainLooper(); return ApiTest.texts(a.getWindow().getDecorView(), new ArrayList<>()); }
    /**
     * Depth-first search that returns the first TextView whose whole text equals t, or null if
     * there is none.
     */
    static TextView text(View v, String t) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(t)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) { TextView f = text(((ViewGroup) v).getChildAt(i), t); if (f != null) return f; }
        return null;
    }
    /** Taps the nearest clickable view holding the text t, once it shows. */
    static void tap(Activity a, String t) throws InterruptedException {
        // Waiting for the text first covers rows that are added asynchronously, since text() would
        // return null before they show.
        ApiTest.await(() -> texts(a).contains(t));
        View v = text(a.getWindow().getDecorView(), t);
        while (!v.isClickable()) v = (View) v.getParent();
        // Idling after the click lets handlers posted by the click run before the next step.
        v.performClick(); ShadowLooper.idleMainLooper();
    }
    /**
     * Waits for each text in turn, and each wait has ApiTest.await's limit of about five seconds.
     */
    static void see(Activity a, String... t) throws InterruptedException { for (String s : t) ApiTest.await(() -> texts(a).contains(s)); }

    /**
     * The first onPageFinished, with no cookie set, must leave the activity open. The second,
     * after the SAPISID cookie is set, makes it finish. That is awaited and not asserted because
     * it happens asynchronously.
     */
    LoginActivity login(String ck) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView wv = StartTest.find(a.getWindow().getDecorView(), WebView.class);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, Api.YT + "/");
        assertFalse(a.isFinishing());
        CookieManager.getInstance().setCookie(Api.YT, ck);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, Api.YT + "/");
        ApiTest.await(a::isFinishing);
        return a;
    }
    /**
     * Opens settings and taps the Google account row to reach the account page.
     */
    SettingsActivity accountPage() throws InterruptedException {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(s, "حساب جوجل (تجريبي)");
        return s;
    }
    static boolean has(List<VideoItem> l, String id) { for (VideoItem v : l) if (v.id.equals(id)) return true; return false; }
    /**
     * Turns checked exceptions into an AssertionError so the call can be used inside an await
     * lambda.
     */
    boolean watched(String id) { try { return has(GoogleAccount.history(c), id); } catch (Exception e) { throw new AssertionError(e); } }
    /**
     * Each index clicks an item of the latest alert dialog, and the looper is idled after each
     * click. That way a dialog opened by one click is the latest when the next index is used:
     * pick(0, 1) clicks item 0, then item 1 of the dialog that follows.
     */
    static void pick(int... items) { for (int i : items) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i); ShadowLooper.idleMainLooper(); } }
    /**
     * channelId may be null, as the history test passes it.
     */
    PlayerActivity watch(String id, String channelId) {
        return Robolectric.buildActivity(PlayerActivity.class, new Intent(c, PlayerActivity.class).putExtra("id", id).putExtra("channelId", channelId)).setup().get();
    }
    /**
     * MiniPlayer, PlayerActivity.current and MediaCtl.sess are static, so they would leak a player
     * from one test into the next.
     */
    @After public void down() { MiniPlayer.release(); PlayerActivity.current = null; MediaCtl.sess = null; }

    @Test public void signInSavesTheAccountAndSettingsShowsItsProfile() throws Exception {
        login(NOUR);
        assertTrue(GoogleAccount.signedIn(c));
        assertTrue(texts(accountPage()).contains("الحسابات (1) - الحالي: نور حسن (nour.hassan@example.com)"));
    }

    @Test public void aSecondAccountIsSwitchedToRemovedAndAllAreSignedOut() throws Exception {
        login(NOUR);
        SettingsActivity s = accountPage();
        // Item 1 of the accounts dialog opens LoginActivity to add another account.
        tap(s, "الحسابات (1) - الحالي: نور حسن (nour.hassan@example.com)"); pick(1);
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        login(KARIM);
        s = accountPage();
        // With two accounts, these picks leave the first account current, and its history lacks
        // the video.
        tap(s, "الحسابات (2) - الحالي: Karim Adel (karim.adel@example.com)"); pick(0, 0);
        assertFalse(watched("wifiFix0006"));
        // These picks leave one account, and the one still current has the video in its history.
        tap(s, "الحسابات (2) - الحالي: نور حسن (nour.hassan@example.com)"); pick(0, 1);
        assertEquals(1, GoogleAccount.accountCount(c));
        assertTrue(watched("wifiFix0006"));
        // Item 2 signs out every account, and the page then shows the sign-in row again.
        tap(s, "الحسابات (1) - الحالي: Karim Adel (karim.adel@example.com)"); pick(2);
        assertFalse(GoogleAccount.signedIn(c));
        assertTrue(texts(s).contains("تسجيل الدخول بجوجل (تجريبي)"));
    }

    @Test public void importMySubscriptionsAddsTheAccountsChannels() throws Exception {
        login(NOUR);
        tap(accountPage(), "استيراد اشتراكاتي من يوتيوب (مرة واحدة)");
        // Awaited because the import runs in the background; the third channel is not one of the
        // account's subscriptions, so it must stay unsubscribed.
        ApiTest.await(() -> Store.isSub(c, "UCsalmaKitchen000000000A") && Store.isSub(c, "UCtravelWorld0000000000D"));
        assertFalse(Store.isSub(c, "UCtechSimple00000000000B"));
    }

    @Test public void accountLibraryShowsHomeHistoryLikedPlaylistsAndSubscriptions() throws Exception {
        login(NOUR);
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // home: subscriptions first, its Shorts, and the later pages (the list's end brings them)
        see(a, "نور حسن\nnour.hassan@example.com", "طريقة عمل الكشري المصري في البيت", "كيكة في المج #shorts", "أجمل 10 أهداف في الدوري");
        tap(a, "فطار فول في دقيقة #shorts");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ShortsActivity.class.getName(), i.getComponent().getClassName());
        // The Shorts tap passes only an index into the static Shorts.list, so the id is looked up
        // through that list.
        assertEquals(Shorts.list.get(i.getIntExtra("index", -1)).id, "shortFul001");
        tap(a, "سجل المشاهدة"); see(a, "ملخص ماتش الأهلي والزمالك");
        tap(a, "طريقة عمل الكشري المصري في البيت");
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        // A regular video opens PlayerActivity with its id and channel as extras.
        assertEquals("kosharyRec1", i.getStringExtra("id"));
        assertEquals("مطبخ سلمى", i.getStringExtra("channel"));
        tap(a, "الإعجابات"); see(a, "بسبوسة هشة بالقشطة");
        tap(a, "قوائم التشغيل"); tap(a, "مشاوير الويكند"); see(a, "Sailing the Nile in Aswan");
        tap(a, "الاشتراكات"); tap(a, "World Travel"); see(a, "Alexandria beaches in summer");
    }

    @Test public void withAcctWriteThePlayersLikeSubscribeAndSaveChangeTheAccount() throws Exception {
        login(NOUR); S.set(c, "acct_write", true);
        PlayerActivity p = watch("goalsTop008", "UCfootballToday00000000C");
        tap(p, "إعجاب"); tap(p, "اشتراك"); tap(p, "حفظ");
        ApiTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The item is found by its label and not by a fixed position, so the order of the list
        // does not matter.
        pick(java.util.Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).indexOf("حسابي: مشاوير الويكند"));
        // All three writes are checked through the account's own reads: liked videos, the playlist
        // browsed by its id, and the subscription pairs whose first element is the channel id.
        ApiTest.await(() -> { try { return has(GoogleAccount.liked(c), "goalsTop008") && has(GoogleAccount.parseVideos(GoogleAccount.browse(c, "VLPLnourWeekend000000000000000000000")), "goalsTop008")
                && GoogleAccount.subscriptions(c).stream().anyMatch(x -> x[0].equals("UCfootballToday00000000C")); } catch (Exception e) { throw new AssertionError(e); } });
    }

    @Test public void withAcctHistWatchingAddsTheVideoToTheAccountHistory() throws Exception {
        login(NOUR); S.set(c, "acct_hist", true);
        watch("laptopTip05", null);
        // Only opening the player with acct_hist on is needed for the video to reach the account
        // history.
        ApiTest.await(() -> watched("laptopTip05"));
    }

    @Test public void aBadSapisidHashIsRefused() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(Api.YT + "/youtubei/v1/browse").openConnection();
        con.setRequestProperty("Cookie", NOUR); con.setRequestProperty("X-Origin", "https://www.youtube.com");
        // The hash is built for a different origin than the X-Origin header, so the reply reports
        // a signed-out session.
        con.setRequestProperty("Authorization", GoogleAccount.authHeader(NOUR, "https://other.example"));
        con.setDoOutput(true); con.getOutputStream().write("{\"browseId\":\"FEhistory\"}".getBytes("UTF-8"));
        assertTrue(Api.readAll(con.getInputStream()).contains("\"loggedOut\":true"));
        // a session the server doesn't know: reads say signed out, writes fail
        assertTrue(GoogleAccount.save(c, "SAPISID=expired"));
        try { GoogleAccount.history(c); fail(); } catch (IOException e) { assertTrue(e.getMessage().contains("الجلسة مش شغالة")); }
        try { GoogleAccount.rate(c, "like", "kosharyRec1"); fail(); } catch (IOException e) { assertEquals("HTTP 401", e.getMessage()); }
    }
}
