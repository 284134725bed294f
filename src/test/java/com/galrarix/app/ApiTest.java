/*
 * Calls Api's fetch and parse methods and checks the results: stream choice, search paging, home
 * and channel lockups, and playlist links. It also checks the download sheet, the feed's
 * translation line, Avatars, ImgLoader and ChunkedDataSource. It holds the helpers await, texts,
 * click and ids, which other test classes reuse; await is the polling wait the asynchronous checks
 * rely on.
 */
package com.galrarix.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrarix.stubs.YtStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    @Before public void up() { YtStandIn.ensure(); }

    /**
     * Polls up to 200 times, 25 ms apart, and idles the main looper each round so posted callbacks
     * run. After about five seconds the final check fails with "timed out".
     */
    static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) { Thread.sleep(25); ShadowLooper.idleMainLooper(); }
        assertTrue("timed out", ok.getAsBoolean());
    }

    /**
     * Pre-order walk that appends the text of every TextView under v to out and returns the same
     * list.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test public void downloadDialogListsTheStreamsOfThePlayerAnswer() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadDialog.show(a, "kosharyRec1", "كشري", null);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String all = String.join("|", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()));
        // The expected sizes come from the media files themselves, so the labels follow whatever
        // those files are.
        long m4a = new File("stubs/data/media/audio.m4a").length(), v720 = new File("stubs/data/media/video720.mp4").length();
        assertTrue(all, all.contains("فيديو MP4 1080p") && all.contains("فيديو MP4 720p") && all.contains("فيديو MP4 360p"));
        // The 720p row is labelled with the video-only and M4A sizes added together, because the
        // two are merged into one file.
        assertTrue(all, all.contains(DownloadDialog.fmt(v720 + m4a) + " • H.264 • فيديو وصوت مدموجين"));
        assertTrue(all, all.contains("ملف واحد") && all.contains("صوت M4A (AAC)|" + DownloadDialog.fmt(m4a)) && all.contains("صوت Opus WebM"));
        assertTrue(all, all.contains("كشري  •  12:34"));
    }

    @Test public void bestStreamsFollowTheQualityRules() throws Exception {
        Api.PlayerData pd = Api.player("phoneRevw04");
        // bestVideo picks the tallest video-only stream at or under the cap: 720 gives 720, and 0
        // means no cap, so 1080 is picked.
        assertEquals(720, Api.bestVideo(pd, 720).height);
        assertEquals(1080, Api.bestVideo(pd, 0).height);
        assertEquals(720, Api.bestVideo(pd, 240).height);   // nothing at or under 240: the shortest there is
        // The muxed choice stays at 360 even when 1080 is allowed.
        assertEquals(360, Api.bestMuxed(pd, 1080).height);
        assertTrue(Api.bestAudio(pd).mime.startsWith("audio/mp4"));
        assertTrue(Api.bestOpus(pd).mime.startsWith("audio/webm"));
        // player returns its cached object for a repeated id, while prefetchForce builds a new
        // one.
        assertSame(pd, Api.player("phoneRevw04"));
        assertNotSame(pd, Api.prefetchForce("phoneRevw04"));
        // With the audio list emptied, bestAudio has nothing to choose and returns null.
        pd.audio.clear();
        assertNull(Api.bestAudio(pd));
        try { Api.player("nosuchvideo"); fail(); } catch (java.io.IOException expected) {}
    }

    @Test public void searchPagesOnAndShortsOnlyKeepsTheShortOnes() throws Exception {
        Api.Page p = Api.search("شورتس مصر #shorts");
        assertNotNull(p.token);
        List<VideoItem> s = Api.shortsOnly(p.items);
        // Of the first page's items, four are kept as Shorts; the page's token is what searchMore
        // continues from.
        assertEquals(4, s.size());
        Api.Page more = Api.searchMore(p.token);
        List<String> ids = new ArrayList<>();
        for (VideoItem v : more.items) ids.add(v.id);
        assertTrue(ids.toString(), ids.contains("shortCake05") && ids.contains("kosharyRec1"));
        assertEquals(Arrays.asList("shortCake05"), ids(Api.shortsOnly(more.items)));
        VideoItem k = more.items.get(ids.indexOf("kosharyRec1"));
        assertEquals("مطبخ سلمى", k.channel);
        assertEquals("12:34", k.duration);
    }

    /**
     * For the first matching TextView in depth-first order, it walks up from that view to the
     * nearest view with a click listener and returns its performClick result; a match with no such
     * ancestor lets the search go on.
     */
    static boolean click(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            for (View p = v; p != null; p = (View) p.getParent()) if (p.hasOnClickListeners()) return p.performClick();
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static List<String> ids(List<VideoItem> l) { List<String> o = new ArrayList<>(); for (VideoItem v : l) o.add(v.id); return o; }

    @Test public void homeAndChannelReadLockups() throws Exception {
        Api.Page h = Api.home();
        // The home page parses to four items, and the first item's avatar URL is built from its
        // channel id.
        assertEquals(4, h.items.size());
        VideoItem v = h.items.get(0);
        assertEquals("kosharyRec1", v.id);
        assertEquals("UCsalmaKitchen000000000A", v.channelId);
        assertTrue(v.avatar.endsWith("/av/UCsalmaKitchen000000000A.jpg"));
        Api.Channel c = Api.channel("UCfootballToday00000000C");
        assertEquals("كورة النهاردة", c.name);
        assertTrue(c.videos.get(2).live);
        assertEquals(Arrays.asList("matchSum007", "goalsTop008", "liveStud009"), ids(c.videos.subList(0, 3)));
    }

    @Test public void playlistLinkImportFillsALocalPlaylist() throws Exception {
        // playlistId pulls the id out of a full link with other query parameters and also takes a
        // bare id, trimming the spaces around it; text with no id gives null.
        assertEquals("PLegyptFood00000000000000000000000", Api.playlistId("https://youtube.com/playlist?list=PLegyptFood00000000000000000000000&si=x"));
        assertEquals("PLegyptFood00000000000000000000000", Api.playlistId(" PLegyptFood00000000000000000000000 "));
        assertNull(Api.playlistId("hello"));
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Setting cur and calling render shows the data section directly, without going through
        // the menu.
        a.cur = "data"; a.render();
        click(a.box, "استيراد قائمة تشغيل يوتيوب");
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        StartTest.find(d.getWindow().getDecorView(), android.widget.EditText.class).setText("https://www.youtube.com/playlist?list=PLegyptFood00000000000000000000000");
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // the import adds the videos one at a time
        await(() -> Store.playlists(a).length() == 1 && Store.playlists(a).optJSONObject(0).optJSONArray("items").length() == 3);
        assertEquals("قائمة مستوردة 00000", Store.playlists(a).optJSONObject(0).optString("name"));
    }

    @Test public void foreignTitleGetsItsTranslationLine() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        S.set(a, "autotr", true);
        VideoItem v = new VideoItem(); v.id = "cairoWalk10"; v.title = "A walk through old Cairo"; v.channel = "World Travel";
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new LinearLayoutManager(a));
        FeedAdapter fa = new FeedAdapter(null);
        rv.setAdapter(fa);
        a.setContentView(rv, new FrameLayout.LayoutParams(1080, 1920));
        fa.setRows(new ArrayList<>(Arrays.asList(FeedAdapter.Row.video(v))));
        // A measure and layout pass each round turns the adapter's row into child views. The title
        // text only matches after the translation line has been added under it with a newline.
        await(() -> { rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            return texts(rv, new ArrayList<>()).contains("A walk through old Cairo\nمشي في القاهرة القديمة"); });
    }

    @Test public void avatarsResolveThenCache() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(Avatars.cached(a, "UCtravelWorld0000000000D"));
        boolean[] ran = {false};
        Avatars.resolve(a, "UCtravelWorld0000000000D", () -> ran[0] = true);
        await(() -> ran[0]);
        // The cached URL is built on the base that YtStandIn.ensure() returns.
        assertEquals(YtStandIn.ensure() + "/av/UCtravelWorld0000000000D.jpg", Avatars.cached(a, "UCtravelWorld0000000000D"));
    }

    @Test public void imgLoaderPutsABitmapIntoTheView() throws Exception {
        ImageView iv = new ImageView(RuntimeEnvironment.getApplication());
        ImgLoader.load(iv, Api.IMG + "/vi/kosharyRec1/hqdefault.jpg");
        await(() -> iv.getDrawable() instanceof BitmapDrawable);
        // A width of 320 shows the image was decoded into a bitmap and not just that a drawable
        // was set.
        assertEquals(320, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
    }

    @Test public void chunkedSourceReadsALargeStreamWholeAndInOrder() throws Exception {
        byte[] want = Files.readAllBytes(new File("stubs/data/media/video1080.mp4").toPath());
        // The file must be larger than CHUNK, so the read has to cross at least one chunk
        // boundary.
        assertTrue(want.length > ChunkedDataSource.CHUNK);
        DataSource ds = ChunkedDataSource.factory(new DefaultHttpDataSource.Factory()).createDataSource();
        // open reports the full length of the stream, not the length of a single chunk.
        long n = ds.open(new DataSpec(Uri.parse(Api.player("wifiFix0006").videoOnly.get(0).url)));
        assertEquals(want.length, n);
        ByteArrayOutputStream got = new ByteArrayOutputStream(); byte[] b = new byte[100000]; int k;
        while ((k = ds.read(b, 0, b.length)) != C.RESULT_END_OF_INPUT) got.write(b, 0, k);
        ds.close();
        assertArrayEquals(want, got.toByteArray());
    }
}
