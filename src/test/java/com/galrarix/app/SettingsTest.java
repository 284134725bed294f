/*
 * Drives SettingsActivity under Robolectric through its hub and category pages, finding rows by
 * their visible text and clicking them or their switches. It also calls onActivityResult with
 * request codes 11, 12 and 13, together with file Uris written into the cache directory, as a
 * picker result would arrive. The helpers row, has and sw walk the view tree recursively. page
 * clicks the hub row whose text is SettingsActivity.catTitle(key), so it only works while the hub
 * is showing. Results are checked through Store, S, Filter, the latest toast or the latest dialog
 * message.
 */
package com.galrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * setup() takes a new activity through create, start and resume, so each test starts from a
     * freshly built hub.
     */
    SettingsActivity open() { return Robolectric.buildActivity(SettingsActivity.class).setup().get(); }

    /** The row of box that shows the text t. */
    static View row(ViewGroup box, String t) {
        // Only direct children of box are candidates, so the clickable row itself is returned
        // rather than the inner TextView. A missing row fails the test with its text in the
        // message.
        for (int i = 0; i < box.getChildCount(); i++) if (has(box.getChildAt(i), t)) return box.getChildAt(i);
        throw new AssertionError("no row " + t);
    }
    static boolean has(View v, String t) {
        // Compares the whole text exactly, depth first. A Switch is also a TextView, so its own
        // label is compared too. Any other leaf view gives false.
        if (v instanceof TextView) return t.equals(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), t)) return true;
        return false;
    }
    static Switch sw(View v) {
        // Returns the first Switch depth first, or null. Tests click the switch itself, because a
        // click on the row may not toggle it.
        if (v instanceof Switch) return (Switch) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { Switch s = sw(((ViewGroup) v).getChildAt(i)); if (s != null) return s; }
        return null;
    }
    void page(SettingsActivity a, String key) { row(a.box, SettingsActivity.catTitle(key)).performClick(); }
    static Uri file(Activity a, String name, String text) throws Exception {
        File f = new File(a.getCacheDir(), name);
        // Writes UTF-8 bytes, replacing any earlier file of the same name in the cache directory.
        // Uri.fromFile gives a file: Uri that onActivityResult can read.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(f);
    }

    @Test public void hubOpensEveryCategoryAndTheDeveloperEntryOpensAbout() {
        SettingsActivity a = open();
        // The hub shows one row per CATS entry. Each entry k supplies its key in k[0] and the
        // expected page title in k[1].
        assertEquals(SettingsActivity.CATS.length, a.box.getChildCount());
        for (String[] k : SettingsActivity.CATS) {
            page(a, k[0]);
            // The dev entry starts AboutActivity with no mode extra and leaves the hub in place,
            // so no back press is needed before the next entry.
            if ("dev".equals(k[0])) {
                Intent it = shadowOf(a).getNextStartedActivity();
                assertEquals(AboutActivity.class.getName(), it.getComponent().getClassName());
                assertNull(it.getStringExtra("mode"));
                continue;
            }
            assertEquals(k[1], a.titleTv.getText().toString());
            assertTrue(k[0], a.box.getChildCount() > 1);
            // Back from a page is expected to clear cur and restore the hub title. That is what
            // lets the next loop turn find the next hub row in a.box.
            a.onBackPressed();
            assertNull(a.cur);
            assertEquals("الإعدادات", a.titleTv.getText().toString());
        }
        page(a, "about");
        // The row on the about page is expected to start an activity whose mode extra is app,
        // unlike the dev entry.
        row(a.box, "كل ميزات MD tube").performClick();
        assertEquals("app", shadowOf(a).getNextStartedActivity().getStringExtra("mode"));
    }

    @Test public void toggleStoresItsKey() {
        SettingsActivity a = open();
        page(a, "look");
        assertFalse(S.hideShorts(a));
        // Clicking the switch is expected to write the flag at once, so S reads it back without
        // leaving the page.
        sw(row(a.box, "إخفاء Shorts")).performClick();
        assertTrue(S.hideShorts(a));
        a.onBackPressed(); page(a, "bg");
        sw(row(a.box, "كمّل للفيديو التالي")).performClick();
        assertFalse(S.autoplay(a));
        sw(row(a.box, "ميني بلاير جوه التطبيق")).performClick();
        // Reopening the page rebuilds its rows. An unchecked switch here shows that the stored
        // value was written, not only the widget state.
        a.onBackPressed(); page(a, "bg");
        assertFalse(sw(row(a.box, "ميني بلاير جوه التطبيق")).isChecked());
        a.onBackPressed(); page(a, "priv");
        // After the safe-content switch is turned on, Filter.keep is expected to drop a video
        // titled xxx.
        sw(row(a.box, "وضع المحتوى الآمن")).performClick();
        VideoItem v = new VideoItem(); v.title = "xxx";
        assertFalse(Filter.keep(v));
    }

    @Test public void importsSubscriptionsFromAFile() throws Exception {
        SettingsActivity a = open();
        Uri u = file(a, "subs.csv", "Channel Id,Channel Url,Channel Title\n"
                + "UCsalmaKitchen000000000A,http://www.youtube.com/channel/UCsalmaKitchen000000000A,مطبخ سلمى\n"
                + "UCtechSimple00000000000B,http://www.youtube.com/channel/UCtechSimple00000000000B,Tech Simple\n");
        // Request code 11 imports subscriptions. The two-row CSV is expected to add two, with the
        // count 2 in the toast and the first CSV row's title stored as the first subscription's
        // name.
        a.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(u));
        assertEquals("اتضاف 2 اشتراك", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.isSub(a, "UCtechSimple00000000000B"));
        assertEquals("مطبخ سلمى", Store.subs(a).optJSONObject(0).optString("name"));
        // Importing the same file again is expected to add nothing and leave the count at 2. A
        // file with no channel ids gets the same no-new-subscriptions toast.
        a.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(u));
        assertEquals("مفيش اشتراكات جديدة في الملف", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Store.subs(a).length());
        a.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(file(a, "nothing.txt", "no channels here")));
        assertEquals("مفيش اشتراكات جديدة في الملف", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backupThenRestoreBringsSubscriptionsHistoryAndPlaylistsBack() throws Exception {
        SettingsActivity a = open();
        Store.toggleSub(a, "UCfootballToday00000000C", "Football Today");
        VideoItem v = new VideoItem(); v.id = "kosharyRec1"; v.title = "كشري"; v.channel = "مطبخ سلمى"; v.channelId = "UCsalmaKitchen000000000A"; v.duration = "8:05";
        Store.addToPlaylist(a, "شاهد لاحقًا", v);
        Store.addHistory(a, v);
        Uri u = file(a, "backup.json", "");
        // Robolectric's resolver can't open a file for writing on this JVM: hand it the file's stream.
        shadowOf(a.getContentResolver()).registerOutputStreamSupplier(u, () -> { try { return new java.io.FileOutputStream(u.getPath()); } catch (Exception e) { throw new RuntimeException(e); } });
        // Request 12 writes a backup to u. Clearing everything behind Store.p then means request
        // 13 must restore the subscription, the playlist with its item's duration, and the history
        // from the file alone.
        a.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(u));
        assertEquals("تم حفظ النسخة الاحتياطية", ShadowToast.getTextOfLatestToast());
        Store.p(a).edit().clear().commit();
        a.onActivityResult(13, Activity.RESULT_OK, new Intent().setData(u));
        assertEquals("تم الاسترجاع", ShadowToast.getTextOfLatestToast());
        assertEquals("Football Today", Store.subs(a).optJSONObject(0).optString("name"));
        org.json.JSONObject pl = Store.playlists(a).optJSONObject(0);
        assertEquals("شاهد لاحقًا", pl.optString("name"));
        assertEquals("8:05", pl.optJSONArray("items").optJSONObject(0).optString("duration"));
        assertEquals("kosharyRec1", Store.history(a).optJSONObject(0).optString("id"));
        // An unparsable file is expected to restore nothing and show a toast that starts with the
        // not-understood prefix followed by the error text.
        a.onActivityResult(13, Activity.RESULT_OK, new Intent().setData(file(a, "bad.json", "{not json")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("الملف مش مفهوم: "));
        // A cancelled result must show no toast, which is checked by the toast count staying at
        // the value taken just before.
        int n = ShadowToast.shownToastCount();
        a.onActivityResult(13, Activity.RESULT_CANCELED, new Intent().setData(u));
        assertEquals(n, ShadowToast.shownToastCount());
    }

    @Test public void statsCountStatKeys() {
        SettingsActivity a = open();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US); Calendar c = Calendar.getInstance();
        // Stat keys are stat_ plus the yyyyMMdd date, with values in milliseconds. Today gets 5
        // minutes through addWatch, 3 days back gets 10, and 23 days back gets 100. The last 7
        // days therefore give 5 + 10 = 15 and the total gives 5 + 10 + 100 = 115. The history
        // count is 0 because nothing was added to it.
        S.addWatch(a, 5 * 60000);
        c.add(Calendar.DAY_OF_YEAR, -3); S.p(a).edit().putLong("stat_" + f.format(c.getTime()), 10 * 60000L).commit();
        c.add(Calendar.DAY_OF_YEAR, -20); S.p(a).edit().putLong("stat_" + f.format(c.getTime()), 100 * 60000L).commit();
        page(a, "data");
        row(a.box, "إحصائيات المشاهدة").performClick();
        String m = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("النهاردة: 5 دقيقة\nآخر ٧ أيام: 15 دقيقة\nالإجمالي: 115 دقيقة\nفيديوهات في السجل: 0", m);
        // The account page summary is expected to show the same figures in short form: 5 today, 0
        // yesterday, 15 over 7 days.
        a.onBackPressed(); page(a, "acct");
        assertTrue(has(a.box, "5 د  |  امبارح: 0 د  |  آخر 7 أيام: 15 د"));
    }
}
