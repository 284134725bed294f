package com.galrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The download queue's rules in DownloadService, Downloader and DlQueue. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest extends DlBase {
    @Test public void parallelLimitHoldsTheNextOne() throws Exception {
        S.set(app, "par", 1); S.set(app, "dl_limit_kb", 16);
        run(dl("kosharyRec1", 360));
        until(() -> "running".equals(state("kosharyRec1")), 10000);
        run(dl("phoneRevw04", 360));
        Thread.sleep(1500);
        assertEquals("queued", state("phoneRevw04"));
        S.set(app, "dl_limit_kb", 0);
        task("kosharyRec1").cancel = true;
        until(() -> stored(movie("phoneRevw04")) && task("phoneRevw04") == null, 20000);
        assertNull(task("kosharyRec1"));
        assertFalse(movie("kosharyRec1").exists());
    }

    @Test public void scheduleWindowWaitsThenStarts() {
        int h = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        S.p(app).edit().putBoolean("sched", true).putInt("schedS", h).putInt("schedE", (h + 1) % 24).apply();
        run(dl("molokhia002", -1));
        until(() -> ("مجدول: هيبدأ الساعة " + h + ":00").equals(note("molokhia002")), 10000);
        assertEquals("queued", state("molokhia002"));
        S.p(app).edit().putBoolean("sched", false).apply();
        until(() -> stored(new File(dir(Environment.DIRECTORY_MUSIC), "molokhia002.m4a")), 20000);
    }

    @Test public void wifiOnlyWaitsForAnUnmeteredNetwork() throws Exception {
        S.p(app).edit().putBoolean("wifi", true).apply();
        run(dl("basbousa003", 360));
        Thread.sleep(1500);
        // Robolectric's default network is mobile data, which is metered.
        assertEquals("queued", state("basbousa003"));
        wifi();
        until(() -> stored(movie("basbousa003")), 20000);
    }

    /** Past the daily cap on mobile data, fetching waits until an unmetered network comes. */
    @Test public void dailyCapOnMeteredWaitsForWifi() throws Exception {
        S.set(app, "dl_cap_mb", 1);
        run(dl("goalsTop008", 1080));
        until(() -> task("goalsTop008").done >= 1048576, 20000);
        Thread.sleep(1500);
        assertTrue(task("goalsTop008").done < media("video1080.mp4").length);
        assertEquals("running", state("goalsTop008"));
        // The count is stored at the cap, so a restart keeps it.
        assertTrue(S.p(app).getLong("dl_used", 0) >= 1048576);
        wifi();
        until(() -> stored(movie("goalsTop008")), 20000);
    }

    static void wifi() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Taps the manager's tab (its label carries a count when it has items), which renders it at once. */
    static void tab(DownloadsActivity m, String name) {
        View root = m.getWindow().getDecorView(), t = find(root, name + " (");
        ((View) (t != null ? t : find(root, name)).getParent()).performClick();
    }

    /** Pause and cancel from the manager; a resumed download fetches only what the pause left. */
    @Test public void pauseResumeAndCancelFromTheManager() throws Exception {
        S.set(app, "dl_limit_kb", 4);
        String id = "cairoWalk10";
        DownloadsActivity m = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        run(dl(id, -1));
        until(() -> "running".equals(state(id)) && task(id).done > 0, 10000);
        tab(m, "بيحمّل");
        find(m.getWindow().getDecorView(), "إيقاف مؤقت").performClick();
        until(() -> "متوقف مؤقتًا".equals(note(id)), 10000);
        assertEquals("paused", state(id));
        File f = new File(dir(Environment.DIRECTORY_MUSIC), id + ".m4a"), meta = new File(f + ".meta");
        long at = new JSONObject(new String(bytes(meta))).getJSONArray("p").getJSONArray(0).getLong(0);
        assertTrue(at > 0 && at < f.length());
        // Mark what was fetched: a resume that fetched it again would overwrite the marks.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.write(new byte[(int) at]); }
        S.set(app, "dl_limit_kb", 0);
        tab(m, "متوقفة");
        find(m.getWindow().getDecorView(), "استئناف").performClick();
        run(nextService());
        until(() -> stored(f) && task(id) == null, 20000);
        byte[] got = bytes(f), src = media("audio.m4a");
        for (int i = 0; i < src.length; i++) assertEquals(i < at ? 0 : src[i], got[i]);
        assertFalse(meta.exists());

        S.set(app, "dl_limit_kb", 16);
        run(dl("alexBeach11", -1));
        until(() -> "running".equals(state("alexBeach11")), 10000);
        tab(m, "بيحمّل");
        find(m.getWindow().getDecorView(), "إلغاء").performClick();
        until(() -> task("alexBeach11") == null, 10000);
        File c = new File(dir(Environment.DIRECTORY_MUSIC), "alexBeach11.m4a");
        assertFalse(c.exists() || new File(c + ".meta").exists());
        assertNull(note("alexBeach11"));
    }

    /** Size and status errors carry the messages the retry rules read; the speed limit holds. */
    @Test public void downloaderErrorsAndSpeedLimit() throws Exception {
        Tasks.T t = new Tasks.T();
        File f = new File(app.getCacheDir(), "x");
        try { Downloader.fetch(BASE + "/videoplayback?id=kosharyRec1&itag=999", f, 4, (d, n) -> {}, t); fail(); }
        catch (IOException e) { assertEquals("HTTP 404", e.getMessage()); }
        try { Downloader.fetch(BASE + "/api/timedtext?v=kosharyRec1&lang=ar&fmt=vtt", f, 4, (d, n) -> {}, t); fail(); }
        catch (IOException e) { assertEquals("unknown size", e.getMessage()); }
        S.set(app, "dl_limit_kb", 128);
        Downloader.configure(app);
        long[] got = new long[1]; long t0 = System.currentTimeMillis();
        // 12 parts of 3.3 MB, paused past 700 KB (over 5 s, past a 3 s window): no more than 10% above 128 KB/s.
        try { Downloader.fetch(BASE + "/videoplayback?id=goalsTop008&itag=137", f, 16, (d, n) -> { got[0] = d; t.pause = d > 700_000; }, t); fail(); }
        catch (Downloader.Paused e) { assertTrue(got[0] / 1.024 / (System.currentTimeMillis() - t0) <= 128 * 1.1); }
    }

    /** An HTTP error is retried as a network fault; an error of another kind fails after two retries. */
    @Test public void retriesThenFails() throws Exception {
        run(dl("noSuchVideo", 360));
        until(() -> "فشل: Video unavailable".equals(note("noSuchVideo")), 20000);
        assertEquals("failed", state("noSuchVideo"));
        assertEquals("Video unavailable", task("noSuchVideo").err);
        Api.player("aswanNile12").muxed.get(0).url = BASE + "/videoplayback?id=aswanNile12&itag=999";
        run(dl("aswanNile12", 360));
        until(() -> "انقطع التحميل، بيحاول يكمل تلقائي (1)".equals(note("aswanNile12")), 10000);
        assertEquals("queued", state("aswanNile12"));
    }

    @Test public void queueJobRestartsPendingEntries() {
        DlQueue.add(app, "wifiFix0006", "wifi", 720);
        DlQueue.add(app, "laptopTip05", "laptop", -1);
        Tasks.T live = new Tasks.T(); live.id = "laptopTip05"; Tasks.map.put(live.id, live);
        assertFalse(Robolectric.buildService(DlQueue.class).create().get().onStartJob(null));
        android.content.Intent it = nextService();
        assertEquals("wifiFix0006", it.getStringExtra("id"));
        assertEquals(720, it.getIntExtra("q", 0));
        assertNull("a running entry is left alone", nextService());
        Tasks.map.clear();
        // A start the system refuses (the app in the background) ends the job asking to run again.
        DlQueue refused = Robolectric.buildService(Refused.class).create().get();
        assertTrue(refused.onStartJob(null));
        assertTrue(shadowOf(refused).getIsRescheduleNeeded());
    }
    static class Refused extends DlQueue {
        @Override public android.content.ComponentName startForegroundService(android.content.Intent i) { throw new IllegalStateException("not allowed"); }
    }
}
