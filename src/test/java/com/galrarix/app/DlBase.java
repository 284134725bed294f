/*
 * Shared base for the download tests. Before each test it clears the static Tasks.map, and after
 * each test it cancels what is left and waits for the workers to stop. It provides helpers that
 * build DownloadService intents and start the service directly, a polling wait, and lookups of
 * task state, notification text, output files and Store entries.
 */
package com.galrarix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the download tests: the stand-in, the service as the system starts it, bounded waits. */
abstract class DlBase {
    /**
     * Computed once when the class loads, so every subclass shares the same base URL.
     */
    static final String BASE = com.galrarix.stubs.YtStandIn.ensure();
    Application app;

    /**
     * Tasks.map is static, so clearing it keeps one test's tasks from being seen by the next.
     */
    @Before public void reset() { app = RuntimeEnvironment.getApplication(); Tasks.map.clear(); }
    /** Ends the workers a test left waiting, so the next test starts with free slots. */
    @After public void end() {
        for (Tasks.T t : Tasks.map.values()) t.cancel = true;
        // Waits up to 20 seconds for every task to leave the running and queued states.
        until(() -> Tasks.map.values().stream().noneMatch(t -> "running".equals(t.state) || "queued".equals(t.state)), 20000);
    }

    /**
     * The title is derived from the id, and q is the requested video height.
     */
    static Intent dl(String id, int q) {
        return new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).putExtra("id", id).putExtra("title", "t " + id).putExtra("q", q);
    }
    /** Starts the service with this intent as the system would. */
    static void run(Intent it) { Robolectric.buildService(DownloadService.class, it).create().startCommand(0, 1); }
    /**
     * Returns null when no service start is pending, which is how a test checks that nothing has
     * started yet.
     */
    static Intent nextService() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); }

    /**
     * The deadline is checked before each 40 ms sleep, and a last idle after success lets
     * callbacks queued by the finished work run.
     */
    static void until(BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(40); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        ShadowLooper.idleMainLooper();
    }
    static Tasks.T task(String id) { return Tasks.map.get(id); }
    static String state(String id) { Tasks.T t = Tasks.map.get(id); return t == null ? "" : t.state; }
    /** The text of the download's notification (ids as DownloadService makes them). */
    static String note(String id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The low 12 bits of the hash plus 100 give notification ids from 100 to 4195.
        Notification n = shadowOf(nm).getNotification((id.hashCode() & 0xFFF) + 100);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    static File dir(String type) { return RuntimeEnvironment.getApplication().getExternalFilesDir(type); }
    static File movie(String id) { return new File(dir(Environment.DIRECTORY_MOVIES), id + ".mp4"); }
    static byte[] media(String name) throws Exception { return Files.readAllBytes(new File("stubs/data/media/" + name).toPath()); }
    static byte[] bytes(File f) throws Exception { return Files.readAllBytes(f.toPath()); }
    /**
     * Looks for a Store.downloads entry whose "path" equals the file's absolute path.
     */
    static boolean stored(File f) {
        org.json.JSONArray a = Store.downloads(RuntimeEnvironment.getApplication());
        for (int i = 0; i < a.length(); i++) if (f.getAbsolutePath().equals(a.optJSONObject(i).optString("path"))) return true;
        return false;
    }

    /** The last view under v whose text starts with s (a card's own button comes after the bulk ones). */
    static TextView find(View v, String s) {
        // Later matches overwrite r, so the last match in pre-order is returned.
        TextView r = v instanceof TextView && ((TextView) v).getText().toString().startsWith(s) ? (TextView) v : null;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView x = find(((ViewGroup) v).getChildAt(i), s); if (x != null) r = x;
        }
        return r;
    }
}
