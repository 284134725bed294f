/*
 * Covers the ad cards placed in the feed, NewVideosJob, AutoBackupJob and UpdateCheck. The static
 * helpers until and texts are also used by StartTest. until pumps the main looper while real time
 * passes so background work can finish, and texts flattens a view tree's texts one per line.
 * Before acting, tests reset the state they depend on: stored ad counts and history, plus the
 * static caches of Interests and FileProvider, cleared through reflection.
 */
package com.galrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    final Application app = RuntimeEnvironment.getApplication();

    static void until(BooleanSupplier ok) throws InterruptedException {
        // Each round idles the looper 50 ms and sleeps 20 ms for real, for up to 400 rounds, so
        // about 8 seconds of real waiting at most. The condition is checked once more after the
        // loop, so a success on the last round still passes.
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20); }
        assertTrue("timed out", ok.getAsBoolean());
    }

    static String texts(View v) {
        // Each TextView adds its text plus a newline, and the walk does not look inside TextViews.
        // Callers split on the newline to take the first line of a row.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** Text of the ad card the feed puts after the data file's number of videos. */
    String adAfterVideos() {
        // Builds every + 1 videos. The adapter is expected to insert one ad after the first every
        // videos, giving every + 2 rows. For example, with every = 4, videos sit at 0 to 3, the ad
        // at 4 and the last video at 5. Binding a VIEW holder at position every then yields the ad
        // card's texts.
        int every = Ads.feedEvery(app);
        FeedAdapter fa = new FeedAdapter(null);
        List<FeedAdapter.Row> rows = new ArrayList<>();
        for (int i = 0; i < every + 1; i++) { VideoItem v = new VideoItem(); v.id = "v" + i; rows.add(FeedAdapter.Row.video(v)); }
        fa.setRows(rows);
        assertEquals(every + 2, fa.rowCount());
        assertEquals(FeedAdapter.VIEW, fa.getItemViewType(every));
        RecyclerView.ViewHolder h = fa.onCreateViewHolder(new FrameLayout(app), FeedAdapter.VIEW);
        fa.onBindViewHolder(h, every);
        return texts(h.itemView);
    }

    @Test public void adCardsFollowTheInterestProfile() throws Exception {
        // Empty ad counts, empty history and a nulled Interests cache make the interest profile
        // rebuild from nothing, so the general ad is expected.
        S.setStr(app, "ad_shown", "{}");
        Store.put(app, "history", new org.json.JSONArray());
        java.lang.reflect.Field f = Interests.class.getDeclaredField("cache"); f.setAccessible(true); f.set(null, null);
        String general = adAfterVideos();
        assertTrue(general, general.contains("تطبيقات المطوّر"));
        for (int i = 0; i < 3; i++) { VideoItem v = new VideoItem(); v.id = "h" + i; v.title = "مراجعة موبايل سامسونج " + i; Store.addHistory(app, v); }
        // The cache is nulled again after three phone-review titles enter history, so Interests
        // reads the new history and a matching ad is expected.
        f.set(null, null);
        String tech = adAfterVideos();
        assertTrue(tech, tech.contains("كورس برمجة"));
        assertTrue(adAfterVideos().contains("نصايح تسرّع موبايلك")); // least shown of the matching ads next
        S.set(app, "ads_on", false);
        // Turning ads_on off is expected to make feedEvery return 0.
        assertEquals(0, Ads.feedEvery(app));
    }

    @Test public void newVideosAreNotifiedAfterTheFirstCheck() throws Exception {
        com.galrarix.stubs.YtStandIn.ensure();
        String ch = "UCtechSimple00000000000B";
        S.set(app, "ntf", true);
        S.setNotifyChannels(app, Collections.singleton(ch));
        // With ntf on and one channel selected, schedule is expected to leave a pending job under
        // NewVideosJob.ID.
        NewVideosJob.schedule(app);
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(NewVideosJob.ID));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(0, NewVideosJob.check(app));   // the first check only records
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // nv_seen holds a JSON array of seen ids per channel. Removing phoneRevw04 and storing it
        // back makes that video look new to the next check.
        JSONObject seen = new JSONObject(S.p(app).getString("nv_seen", "{}"));
        org.json.JSONArray a = seen.getJSONArray(ch);
        assertTrue(a.toString(), a.toString().contains("phoneRevw04"));
        for (int i = 0; i < a.length(); i++) if (a.getString(i).equals("phoneRevw04")) a.remove(i);
        S.setStr(app, "nv_seen", seen.toString());
        // With ntf off, a check is expected to report 0 despite the unseen video. Switched back
        // on, it reports 1 and posts one notification whose content intent carries the video id.
        S.set(app, "ntf", false);
        assertEquals(0, NewVideosJob.check(app));
        S.set(app, "ntf", true);
        assertEquals(1, NewVideosJob.check(app));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Intent i = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("phoneRevw04", i.getStringExtra("id"));
        // The previous check recorded the id again, so a repeat check is expected to find nothing
        // new.
        assertEquals(0, NewVideosJob.check(app));
        S.set(app, "ntf", false);
        // With ntf off, schedule is expected to cancel the pending job rather than leave it.
        NewVideosJob.schedule(app);
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(NewVideosJob.ID));
    }

    @Test public void autoBackupKeepsTheNewestSeven() throws Exception {
        Store.toggleSub(app, "UCsalmaKitchen000000000A", "مطبخ سلمى");
        File d = new File(app.getExternalFilesDir(null), "backups"); d.mkdirs();
        // Eight files named 20200100 through 20200107, plus the new backup, make nine. Keeping
        // seven means the two oldest names (…00 and …01) go, …02 sorts first and the new file is
        // expected to sort last.
        for (int i = 0; i < 8; i++) assertTrue(new File(d, "galrarix-backup-2020010" + i + "-000000-000.json").createNewFile());
        File f = AutoBackupJob.run(app);
        String[] left = d.list(); java.util.Arrays.sort(left);
        assertEquals(7, left.length);
        assertEquals("galrarix-backup-20200102-000000-000.json", left[0]);
        assertEquals(f.getName(), left[6]);
        // The new backup is read back as UTF-8 JSON, and its subs array is expected to hold the
        // channel subscribed above.
        JSONObject o = new JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
        assertEquals("مطبخ سلمى", o.getJSONArray("subs").getJSONObject(0).getString("name"));
    }

    @Test public void updateCheckOffersANewerVersionOnly() throws Exception {
        // FileProvider keeps the roots it read first; each Robolectric test has new storage folders.
        java.lang.reflect.Field fc = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        fc.setAccessible(true); ((java.util.Map<?, ?>) fc.get(null)).clear();
        // update_url points at update.json under the value YtStandIn.ensure() returns. check(a,
        // true) works off the main thread, so until waits for the dialog, whose message is
        // expected to name 13.6.
        S.setStr(app, "update_url", com.galrarix.stubs.YtStandIn.ensure() + "/update.json");
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        UpdateCheck.check(a, true);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("13.6"));
        // The positive button is expected to download into update.apk in the cache directory, then
        // start an ACTION_VIEW whose Uri uses the com.galrarix.app.fp authority.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("com.galrarix.app.fp", i.getData().getAuthority());
        assertTrue(new File(a.getCacheDir(), "update.apk").length() > 0);

        ShadowAlertDialog.reset();
        // reset() first, so an earlier dialog cannot remain as the latest one. With the installed
        // versionCode raised to 121, the same check is expected to show only the no-update toast
        // and no dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 121;
        UpdateCheck.check(a, true);
        until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("مفيش تحديث"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
