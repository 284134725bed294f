/*
 * Drives MainActivity end to end: home feed, search paging, word filters, the long-press menu,
 * shorts playback and the search widget. YtStandIn.ensure() runs before each test. start builds
 * the activity from an intent, finds its RecyclerView and FeedAdapter, and waits for rows. rows
 * binds every position into a new holder to read its text whether or not it is on screen. shown
 * scrolls so that a laid-out holder exists to receive clicks. until and texts come from
 * StartJobsTest.
 */
package com.galrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.galrarix.app.StartJobsTest.texts;
import static com.galrarix.app.StartJobsTest.until;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity a; RecyclerView list; FeedAdapter ad;

    @Before public void standIn() { com.galrarix.stubs.YtStandIn.ensure(); }

    /**
     * Returns v itself or the first match depth first, or null if the tree holds no view of class
     * k.
     */
    static <T extends View> T find(View v, Class<T> k) {
        if (k.isInstance(v)) return k.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), k); if (t != null) return t;
        }
        return null;
    }

    void start(Intent i) throws Exception {
        a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        list = find(a.getWindow().getDecorView(), RecyclerView.class);
        ad = (FeedAdapter) list.getAdapter();
        // Waits until rows exist and getItemCount agrees with rowCount. Both checks are needed
        // before positions can be read or bound.
        until(() -> ad.rowCount() > 0 && ad.getItemCount() == ad.rowCount());
    }

    /** Each row's texts, bound as the list binds it. */
    List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int p = 0; p < ad.rowCount(); p++) {
            // Creating and binding a holder for every position, with list as the parent, reads
            // off-screen rows too. Each row's texts are joined with newlines.
            RecyclerView.ViewHolder h = ad.onCreateViewHolder(list, ad.getItemViewType(p));
            ad.onBindViewHolder(h, p); out.add(texts(h.itemView));
        }
        return out;
    }

    /**
     * Returns the first position whose view type equals type, or -1 if there is none.
     */
    int pos(int type) { for (int p = 0; p < ad.rowCount(); p++) if (ad.getItemViewType(p) == type) return p; return -1; }

    RecyclerView.ViewHolder shown(int p) throws Exception {
        // A holder exists only after RecyclerView lays that position out, so until keeps idling
        // the looper after the scroll.
        list.scrollToPosition(p);
        until(() -> list.findViewHolderForAdapterPosition(p) != null);
        return list.findViewHolderForAdapterPosition(p);
    }

    @Test public void homeShowsVideosAndShorts() throws Exception {
        start(new Intent(app, MainActivity.class));
        assertTrue(rows().toString(), rows().toString().contains("طريقة عمل الكشري المصري في البيت"));
        assertTrue(pos(FeedAdapter.SHORTS) >= 0);
        // Clicking the first video row is expected to start PlayerActivity with a non-empty id
        // extra.
        shown(pos(FeedAdapter.VIDEO)).itemView.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(i.getStringExtra("id").isEmpty());
        // Reaching the last row is expected to load a further page, whose rows include the laptop
        // title.
        list.scrollToPosition(ad.rowCount() - 1);
        until(() -> rows().toString().contains("اللابتوب"));
    }

    @Test public void searchPagesOn() throws Exception {
        // The sc extra search is expected to open with the query box already visible.
        start(new Intent(app, MainActivity.class).putExtra("sc", "search"));
        EditText q = find(a.getWindow().getDecorView(), EditText.class);
        assertTrue(q.isShown());
        q.setText("مصر");
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> ad.rowCount() > 0 && ad.getItemCount() == ad.rowCount());
        list.scrollToPosition(ad.rowCount() - 1);
        until(() -> rows().toString().contains("كيكة في المج"));
        shown(pos(FeedAdapter.VIDEO)).itemView.performLongClick();
        // After item index 4 of the long-press dialog is chosen, the repeated search is expected
        // to return no row containing that title.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> ad.rowCount() > 0 && ad.getItemCount() == ad.rowCount());
        assertFalse(rows().toString().contains("الكشري"));
    }

    @Test public void filterWordsHideVideos() throws Exception {
        // The words are comma separated. configure runs before start so the home feed loads
        // already filtered. Words are expected to match inside longer words, as the check on the
        // longer form shows.
        S.setStr(app, "fl_words", "كشري, لابتوب");
        Filter.configure(app);
        start(new Intent(app, MainActivity.class));
        String r = rows().toString();
        assertFalse(r, r.contains("الكشري") || r.contains("اللابتوب"));
        assertTrue(r, r.contains("ملوخية"));
    }

    @Test public void notInterestedHidesTheVideo() throws Exception {
        start(new Intent(app, MainActivity.class));
        int p = pos(FeedAdapter.VIDEO);
        // The row's first text line is taken as its title. Item index 3 of the long-press dialog
        // is expected to remove every row with that title while other videos stay.
        String t = rows().get(p).split("\n")[0];
        shown(p).itemView.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertFalse(rows().toString().contains(t));
        assertTrue(rows().toString().contains("ملوخية"));
    }

    @Test public void shortsRowOpensShortsThatPlayAndPageOn() throws Exception {
        start(new Intent(app, MainActivity.class));
        RecyclerView inner = find(shown(pos(FeedAdapter.SHORTS)).itemView, RecyclerView.class);
        // Waits until the shorts row lays out at least two children. Tapping child 1 is expected
        // to start an intent whose index extra is 1.
        until(() -> inner.getChildCount() > 1);
        inner.getChildAt(1).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(1, i.getIntExtra("index", -1));
        String id = Shorts.list.get(1).id;
        ShortsActivity s = Robolectric.buildActivity(ShortsActivity.class, i).setup().get();
        java.lang.reflect.Field f = ShortsActivity.class.getDeclaredField("player"); f.setAccessible(true);
        // The player is read through reflection. Its current media item's Uri is expected to carry
        // the short's id and itag=18.
        ExoPlayer pl = (ExoPlayer) f.get(s);
        until(() -> pl.getCurrentMediaItem() != null);
        String url = pl.getCurrentMediaItem().localConfiguration.uri.toString();
        assertTrue(url, url.contains("id=" + id) && url.contains("itag=18"));
        RecyclerView pager = find(s.getWindow().getDecorView(), RecyclerView.class);
        // The pager is expected to grow beyond Shorts.list.size(), which shows a further page was
        // appended.
        until(() -> pager.getAdapter().getItemCount() > Shorts.list.size());
        // A tap on the playing short reaches its card through the player view and pauses it.
        View card = pager.getChildAt(0); int[] at = new int[2]; card.getLocationInWindow(at);
        // The touch lands at the card's centre in window coordinates, with down and up 50 ms apart
        // so it reads as a tap.
        float x = at[0] + card.getWidth() / 2f, y = at[1] + card.getHeight() / 2f; long t = SystemClock.uptimeMillis();
        s.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        s.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        assertFalse(pl.getPlayWhenReady());
        // Back before the first short settles: the late settle finds the screen gone.
        Robolectric.buildActivity(ShortsActivity.class, i).setup().pause().stop().destroy();
        // Idling a second lets delayed work run after destroy. The test passes only if nothing
        // throws.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test public void widgetOpensSearchAndDownloads() throws Exception {
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        // Two widgets come from md_widget, and each search view is expected to carry a click
        // listener. Clicking w_dl on the second widget starts an intent with sc downloads, which
        // MainActivity is expected to pass on to DownloadsActivity.
        int[] ids = shadowOf(m).createWidgets(SearchWidget.class, R.layout.md_widget, 2);
        for (int id : ids) assertTrue(shadowOf(m).getViewFor(id).findViewById(R.id.w_search).hasOnClickListeners());
        shadowOf(m).getViewFor(ids[1]).findViewById(R.id.w_dl).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("downloads", i.getStringExtra("sc"));
        a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertEquals(DownloadsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
