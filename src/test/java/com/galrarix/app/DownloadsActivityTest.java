/*
 * Drives DownloadsActivity's completed tab through Robolectric. put writes a 1 KB file into the
 * Movies or Music folder and records it with Store.addDownload. open launches the activity on tab
 * 2, and confirm presses the positive button of the latest AlertDialog and drains the main looper.
 * Each test seeds files, Store, queue and playlist before calling open, so the tab renders that
 * state when it starts. The three tests cover the open-with chooser and delete, the cleanup
 * suggestions for watched or old files, and the smart download.
 */
package com.galrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The downloads manager's completed tab and its actions. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest extends DlBase {
    /** A finished download as DownloadService leaves it: the file and its Store entry. */
    File put(String id, String ext, String title) throws Exception {
        // Only the .mp4 extension picks the Movies folder, and any other extension, such as .m4a,
        // lands in Music. The file name is the id plus the extension, which is the path the
        // chooser check later expects.
        File f = new File(dir(ext.equals(".mp4") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC), id + ext);
        // 1024 zero bytes give the file a size. Its content does not matter to these tests.
        Files.write(f.toPath(), new byte[1024]);
        // The returned File lets a test check whether a delete reached the disk, while the Store
        // entry is what the tab lists.
        Store.addDownload(app, f.getAbsolutePath(), title, id);
        return f;
    }
    View open() {
        // Tab extra 2 selects the completed tab. setup runs the activity through create, start and
        // resume, and the decor view is returned so find can search every row and button.
        return Robolectric.buildActivity(DownloadsActivity.class, new Intent(app, DownloadsActivity.class).putExtra("tab", 2))
            .setup().get().getWindow().getDecorView();
    }
    /**
     * A VideoItem with only an id and a title built from it, which is enough for history, queue
     * and playlist entries.
     */
    static VideoItem item(String id) { VideoItem v = new VideoItem(); v.id = id; v.title = "t " + id; return v; }
    static void confirm() {
        // This acts on the most recent dialog, so it must be called right after the click that
        // shows it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets anything the click posted to the main thread finish before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test public void completedTabOpensWithAnotherAppAndDeletes() throws Exception {
        // FileProvider keeps the roots it read first; each Robolectric test has new storage folders.
        java.lang.reflect.Field fc = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so setAccessible is needed and get(null) reads it.
        fc.setAccessible(true); ((java.util.Map<?, ?>) fc.get(null)).clear();
        // One video and one audio download, so the header counts 2 and delete can be shown to
        // remove only one of them.
        File v = put("kosharyRec1", ".mp4", "كشري"), a = put("phoneRevw04", ".m4a", "موبايل");
        View root = open();
        assertNotNull(find(root, "2 ملف"));
        assertNotNull(find(root, "كشري"));
        assertNotNull(find(root, "موبايل"));
        // Rows run newest first, so the last buttons are the video's.
        find(root, "فتح بتطبيق تاني").performClick();
        // The click starts a chooser rather than a viewer, and the actual VIEW intent travels
        // inside it as EXTRA_INTENT.
        Intent ch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
        Intent view = ch.getParcelableExtra(Intent.EXTRA_INTENT);
        // The data is a content URI under the app's FileProvider authority, with read permission
        // granted, so the chosen app can open it without access to the file path.
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.galrarix.app.fp", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/Movies/kosharyRec1.mp4"));
        assertEquals("video/*", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Delete opens a confirmation, and confirm accepts it.
        find(root, "حذف").performClick();
        confirm();
        assertFalse(v.exists());
        assertTrue(a.exists());
        // The Store entry goes with the file, leaving only the audio's entry, and the row
        // disappears without reopening the activity.
        assertEquals(1, Store.downloads(app).length());
        assertNull(find(root, "كشري"));
    }

    @Test public void cleanupOffersWatchedAndOldFiles() throws Exception {
        // Whichever end Store adds to, the middle of three entries is the audio file, the one made
        // old below.
        File seen = put("kosharyRec1", ".mp4", "اتشاف"), old = put("phoneRevw04", ".m4a", "قديم"), fresh = put("cairoWalk10", ".mp4", "جديد");
        // A history entry marks the first video as watched, one reason for a suggestion.
        Store.addHistory(app, item("kosharyRec1"));
        JSONArray d = Store.downloads(app);
        // 31 × 86,400,000 = 2,678,400,000 ms, which is above Integer.MAX_VALUE, so the L on 31
        // keeps the product in long arithmetic.
        d.getJSONObject(1).put("ts", System.currentTimeMillis() - 31L * 86400000);
        // The changed array is written back under the downloads key before the activity opens.
        Store.put(app, "downloads", d);
        find(open(), "اقتراحات تنظيف").performClick();
        AlertDialog dg = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter l = dg.getListView().getAdapter();
        // The fresh, unwatched video is not offered. The old file is listed before the watched
        // one, and each item starts with its title.
        assertEquals(2, l.getCount());
        assertTrue(l.getItem(0).toString().startsWith("قديم"));
        assertTrue(l.getItem(1).toString().startsWith("اتشاف"));
        // Accepting removes both suggested files and leaves the fresh one.
        confirm();
        assertFalse(seen.exists() || old.exists());
        assertTrue(fresh.exists());
    }

    @Test public void smartDownloadStartsUnwatchedUndownloadedPicks() throws Exception {
        // Already downloaded, so it is skipped.
        put("kosharyRec1", ".mp4", "كشري");
        // In history, so it counts as watched.
        Store.addHistory(app, item("phoneRevw04"));
        // A paused task in Tasks.map counts as a download already under way.
        Tasks.T t = new Tasks.T(); t.id = "aswanNile12"; t.state = "paused"; Tasks.map.put(t.id, t);
        for (String id : new String[]{"kosharyRec1", "phoneRevw04", "aswanNile12", "cairoWalk10"}) Queue.add(app, item(id));
        // cairoWalk10 is in both the queue and the playlist, yet it starts only once. Of the four
        // new ids, only the first three in queue-then-playlist order start, and basbousa003 does
        // not.
        for (String id : new String[]{"cairoWalk10", "alexBeach11", "molokhia002", "basbousa003"}) Store.addToPlaylist(app, "شاهد لاحقًا", item(id));
        // dlQ is the quality each started download carries as its q extra.
        S.set(app, "dlQ", 480);
        find(open(), "تحميل ذكي الآن").performClick();
        assertEquals("بدأ تحميل 3 من الطابور وشاهد لاحقًا", ShadowToast.getTextOfLatestToast());
        for (String id : new String[]{"cairoWalk10", "alexBeach11", "molokhia002"}) {
            // Starts arrive as service intents in pick order, and nextService gives null once none
            // are left.
            Intent it = nextService();
            assertEquals(id, it.getStringExtra("id"));
            assertEquals(480, it.getIntExtra("q", 0));
        }
        assertNull(nextService());
    }
}
