/*
 * Runs PlayerActivity against fixture videos and checks playback, the shared MiniPlayer,
 * background play, the mini bar and the player's menus. MiniPlayer.player, PlayerActivity.current
 * and MediaCtl.sess are static, so down clears them after each test to keep one test's player out
 * of the next. until, borrowed from StartJobsTest, waits for the player's asynchronous work. find
 * returns the parent of a TextView with the exact text, because the clickable row wraps its label.
 * watch builds a launch intent with only an id, so the titles checked later come from the video's
 * data.
 */
package com.galrarix.app;

import static com.galrarix.app.StartJobsTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.session.MediaSession;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.galrarix.stubs.YtStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    Application app;

    @Before public void up() { YtStandIn.ensure(); app = RuntimeEnvironment.getApplication(); }

    @After public void down() { MiniPlayer.release(); PlayerActivity.current = null; MediaCtl.sess = null; }

    /** The clickable parent of the view showing this text. */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (View) v.getParent();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static ActivityController<PlayerActivity> open(Intent in) { return Robolectric.buildActivity(PlayerActivity.class, in).setup(); }

    static Intent watch(String id) { return new Intent().putExtra("id", id).putExtra("title", "").putExtra("channel", ""); }

    /**
     * The itag parameter at the end of the playing item's URI tells which stream was chosen.
     */
    static String uri() { return MiniPlayer.player.getCurrentMediaItem().localConfiguration.uri.toString(); }

    @Test public void linkOpensPlayerAtItsTimeAndTextToasts() throws Exception {
        // LinkActivity does not play the link itself; it starts PlayerActivity with an intent
        // carrying the t=90 time.
        Robolectric.buildActivity(LinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/molokhia002?t=90"))).setup();
        Intent in = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), in.getComponent().getClassName());
        // Only create runs here, so the listener is attached before start and resume can load the
        // first item.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, in).create();
        long[] at = {-1};
        MiniPlayer.player.addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem m, int r) { at[0] = MiniPlayer.player.getCurrentPosition(); }
        });
        c.start().resume();
        until(() -> at[0] >= 0);
        // The position at the first item transition is already 90 s, that is 90000 ms.
        assertEquals(90000, at[0]);
        Robolectric.buildActivity(LinkActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "مساء الخير")).setup();
        // Shared text with no video link starts nothing and shows a toast instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("مش لينك فيديو يوتيوب", ShadowToast.getTextOfLatestToast());
    }

    @Test public void watchRecordsHistoryTimeAndPlaysInBackground() throws Exception {
        // The per-video key spd_ plus the id sets speed 1.5. bgmode 1 makes leaving pause
        // playback, as the checks after stop show.
        S.p(app).edit().putFloat("spd_kosharyRec1", 1.5f).putInt("bgmode", 1).apply();
        ActivityController<PlayerActivity> c = open(watch("kosharyRec1"));
        until(() -> MiniPlayer.player.isPlaying());
        // 1080p video-only is taller than the 360p muxed stream: merged with the audio
        assertTrue(uri().endsWith("itag=137"));
        // The speed is applied, and the merged source still carries an audio track.
        assertEquals(1.5f, MiniPlayer.player.getPlaybackParameters().speed, 0.001);
        assertTrue(MiniPlayer.player.getCurrentTracks().containsType(C.TRACK_TYPE_AUDIO));
        // The title and channel id in history come from the video's data, since the intent's title
        // and channel were empty.
        assertEquals("طريقة عمل الكشري المصري في البيت", Store.history(app).getJSONObject(0).getString("title"));
        assertEquals("UCsalmaKitchen000000000A", Store.history(app).getJSONObject(0).getString("channelId"));
        // One simulated second of playback, which after pause and stop counts at least 1000 ms
        // toward today.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        c.pause().stop();
        assertTrue(Wellbeing.today(app) >= 1000);
        assertFalse(MiniPlayer.player.getPlayWhenReady());
        // With bgmode 1, leaving starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // bgmode 0 keeps playing after leaving and starts KeepService.
        S.set(app, "bgmode", 0);
        c.restart().resume();
        // play is needed because the previous stop paused the player.
        MiniPlayer.player.play();
        c.pause().stop();
        assertTrue(MiniPlayer.player.getPlayWhenReady());
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(KeepService.class.getName(), svc.getComponent().getClassName());

        // the notification's buttons: play/pause, then close
        KeepService ks = Robolectric.buildService(KeepService.class, svc).create().startCommand(0, 1).get();
        assertEquals(2, shadowOf(ks).getLastForegroundNotification().actions.length);
        // a headset's pause key reaches the player through the session, the notification's button plays on
        MediaSession.Callback cb = ReflectionHelpers.getField(ReflectionHelpers.getField(MediaCtl.sess, "mCallback"), "mCallback");
        assertTrue(cb.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))));
        ShadowLooper.idleMainLooper();
        assertFalse(MiniPlayer.player.getPlayWhenReady());
        // toggle flips playback, here from paused back to playing.
        Robolectric.buildService(KeepService.class, new Intent(app, KeepService.class).setAction("toggle")).create().startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(MiniPlayer.player.getPlayWhenReady());
        // close finishes the activity, and destroying it releases the shared player.
        Robolectric.buildService(KeepService.class, new Intent(app, KeepService.class).setAction("close")).create().startCommand(0, 3);
        assertTrue(c.get().isFinishing());
        c.destroy();
        assertNull(MiniPlayer.player);
    }

    @Test public void backKeepsTheMiniPlayerForTheBar() throws Exception {
        // Incognito keeps the video out of history.
        S.set(app, "incog", true);
        ActivityController<PlayerActivity> c = open(watch("phoneRevw04"));
        until(() -> MiniPlayer.player.getCurrentMediaItem() != null);
        assertEquals(0, Store.history(app).length());
        c.get().onBackPressed();
        c.pause().stop().destroy();
        // Back followed by destroy leaves the player alive for the mini bar.
        assertNotNull(MiniPlayer.player);
        // on the launcher screen the tabs stay above the bar and take a tap
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = mc.get();
        ShadowLooper.idleMainLooper();
        // find gives the tab's row, and its third child is the label whose colour shows selection.
        TextView lib = (TextView) ((ViewGroup) find(m.findViewById(android.R.id.content), "المكتبة")).getChildAt(2);
        int[] at = new int[2];
        lib.getLocationInWindow(at);
        float x = at[0] + lib.getWidth() / 2f, y = at[1] + lib.getHeight() / 2f;
        // The tap goes to the decor view at the label's centre in window coordinates, so a view
        // lying on top there would take it instead.
        m.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        m.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(U.RED, lib.getCurrentTextColor());
        mc.pause().stop();
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = sc.get();
        // The bar is found by its minibar tag and outlives pause and resume.
        View bar = s.findViewById(android.R.id.content).findViewWithTag("minibar");
        // leaving the app from this screen: background play set to never pauses the mini player
        S.set(app, "bgmode", 1);
        MiniPlayer.player.play();
        sc.pause().stop();
        assertFalse(MiniPlayer.player.getPlayWhenReady());
        sc.restart().resume();
        // After resume the bar shows the title of the video left in the player.
        assertNotNull(find(bar, "مراجعة أرخص موبايل في السوق"));
        bar.performClick();
        Intent in = shadowOf(app).getNextStartedActivity();
        // A tap on the bar starts the player again for the same id.
        assertEquals("phoneRevw04", in.getStringExtra("id"));
        // reopening plays on with the same player
        Player p = MiniPlayer.player;
        open(in);
        // Opening that intent reuses the existing player instead of building another.
        assertSame(p, MiniPlayer.player);
        ((ViewGroup) bar).getChildAt(2).performClick();
        // Tapping the bar's third child releases the player and detaches the bar from its parent.
        assertNull(MiniPlayer.player);
        assertNull(bar.getParent());
    }

    @Test public void summaryAskAndSubscribe() throws Exception {
        PlayerActivity a = open(watch("kosharyRec1")).get();
        until(() -> MiniPlayer.player.getCurrentMediaItem() != null);
        View root = a.findViewById(android.R.id.content);
        find(root, "اشتراك").performClick();
        // The channel is stored as a subscription, and the button's label changes to subscribed.
        assertTrue(Store.isSub(app, "UCsalmaKitchen000000000A"));
        assertNotNull(find(root, "مشترك"));

        find(root, "المزيد").performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        find(menu.getWindow().getDecorView(), "ملخص الفيديو").performClick();
        // The summary arrives later in a new dialog, so the wait ends once the latest dialog is no
        // longer the menu.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        CharSequence[] sum = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertTrue(sum[0].toString().startsWith("00:00  أهلا بيكم في مطبخ سلمى"));
        long[] at = {-1};
        MiniPlayer.player.addListener(new Player.Listener() {
            @Override public void onPositionDiscontinuity(Player.PositionInfo o, Player.PositionInfo n, int r) { at[0] = n.positionMs; }
        });
        // Playback has to pass 500 ms so that choosing the 00:00 item is a real jump back and
        // fires a discontinuity.
        until(() -> MiniPlayer.player.getCurrentPosition() > 500);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, at[0]);

        find(root, "المزيد").performClick();
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "اسأل الفيديو").performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("البصل");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        ShadowAlertDialog ans = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("00:21  وفي الآخر نحمّر البصل لحد ما يبقى دهبي", ans.getItems()[0].toString());

        // 360p: no video-only stream fits, so the muxed 360p one plays
        find(root, "المزيد").performClick();
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "الجودة").performClick();
        // Index 3 in the quality list is the 360p choice, and the playing URI switches to itag 18.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertTrue(uri().endsWith("itag=18"));
    }

    @Test public void atTheEndTheDownloadGoesAndTheQueueGoesOn() throws Exception {
        File f = new File(app.getFilesDir(), "k.mp4");
        // A real media file is needed so local playback can run to its end.
        Files.copy(new File("stubs/data/media/muxed360.mp4").toPath(), f.toPath());
        Store.addDownload(app, f.getPath(), "كشري", "kosharyRec1");
        S.set(app, "autodel", true);
        VideoItem n = new VideoItem(); n.id = "cairoWalk10"; n.title = "A walk through old Cairo";
        Queue.add(app, n);
        // localPath and startSec 1 start local playback one second in, which the position check
        // confirms right after opening.
        ActivityController<PlayerActivity> c = open(watch("kosharyRec1").putExtra("localPath", f.getPath()).putExtra("startSec", 1));
        assertTrue(MiniPlayer.player.getCurrentPosition() >= 1000);
        // Once the local file ends, the queued id takes over and streams from Api.YT.
        until(() -> "cairoWalk10".equals(MiniPlayer.id) && MiniPlayer.player.getCurrentMediaItem() != null
            && uri().startsWith(Api.YT));
        // autodel has removed the watched file and its Store entry, and the played item has left
        // the queue.
        assertFalse(f.exists());
        assertEquals(0, Store.downloads(app).length());
        assertEquals(0, Queue.items(app).length());
        // The queued video is recorded in history once it starts.
        until(() -> Store.history(app).optJSONObject(0).optString("id").equals("cairoWalk10"));
        c.destroy();
    }

    @Test public void theDailyLimitShowsOnce() throws Exception {
        // A limit of 1 with 60000 ms, one minute, already counted puts today at the limit when the
        // first player opens.
        S.set(app, "wb_limit", 1);
        S.addWatch(app, 60000);
        open(watch("kosharyRec1"));
        assertEquals("وصلت للحد اليومي", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // reset clears the record of shown dialogs, so a null below proves the second player
        // showed none.
        ShadowAlertDialog.reset();
        open(watch("phoneRevw04"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void theBreakReminderComesAfterBreakMinOfWatching() throws Exception {
        // Nothing has been watched yet, so no reminder appears on open.
        S.set(app, "wb_break", 1);
        open(watch("kosharyRec1"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        S.addWatch(app, 60000);
        // A minute is added to the watch total and the looper runs 60 s ahead, after which the
        // break dialog is shown.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("وقت راحة", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
