/*
 * Robolectric tests of Store's subscription, playlist, download and history lists and of Filter's
 * keep rules. Each test writes through Store or the S settings helpers and checks what Store's
 * getters or Filter.keep return afterwards.
 */
package com.galrarix.app;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    Context c = RuntimeEnvironment.getApplication();
    static VideoItem v(String id, String title, String channel, String channelId, String dur) {
        VideoItem v = new VideoItem(); v.id = id; v.title = title; v.channel = channel; v.channelId = channelId; v.duration = dur; return v;
    }

    /**
     * After UCa is toggled off, B is the only subscription left, so it sits at index 0.
     */
    @Test public void toggleSubAddsThenRemoves() {
        Store.toggleSub(c, "UCa", "A"); Store.toggleSub(c, "UCb", "B");
        assertTrue(Store.isSub(c, "UCa"));
        Store.toggleSub(c, "UCa", "A");
        assertFalse(Store.isSub(c, "UCa"));
        assertEquals(1, Store.subs(c).length());
        assertEquals("B", Store.subs(c).optJSONObject(0).optString("name"));
    }

    /**
     * The second add of kosharyRec1 to the same list is skipped. The first list created stays at
     * index 0 with 2 items, and phoneRevw04 is its second item.
     */
    @Test public void addToPlaylistCreatesTheListAndSkipsADuplicate() {
        Store.addToPlaylist(c, "شاهد لاحقًا", v("kosharyRec1", "كشري", "مطبخ سلمى", "UCs", "8:05"));
        Store.addToPlaylist(c, "شاهد لاحقًا", v("kosharyRec1", "كشري", "مطبخ سلمى", "UCs", "8:05"));
        Store.addToPlaylist(c, "شاهد لاحقًا", v("phoneRevw04", "موبايل", "Tech", "UCt", "12:00"));
        Store.addToPlaylist(c, "رحلات", v("cairoWalk10", "Cairo", "Travel", "UCw", "20:00"));
        JSONArray p = Store.playlists(c);
        assertEquals(2, p.length());
        assertEquals(2, p.optJSONObject(0).optJSONArray("items").length());
        assertEquals("phoneRevw04", p.optJSONObject(0).optJSONArray("items").optJSONObject(1).optString("id"));
    }

    /**
     * Removing v.mp4 also deletes v.jpg, v.srt and v.mp4.meta, which sit beside it. Both w files
     * stay, so each file exists exactly when its name starts with w, and only the w1 entry
     * remains.
     */
    @Test public void removeDownloadDeletesTheFileItsNeighboursAndTheEntry() throws Exception {
        File d = c.getFilesDir();
        String[] names = {"v.mp4", "v.jpg", "v.srt", "v.mp4.meta", "w.mp4", "w.jpg"};
        for (String n : names) assertTrue(new File(d, n).createNewFile());
        Store.addDownload(c, new File(d, "v.mp4").getPath(), "V", "v1");
        Store.addDownload(c, new File(d, "w.mp4").getPath(), "W", "w1");
        Store.removeDownload(c, new File(d, "v.mp4").getPath());
        for (String n : names) assertEquals(n, n.startsWith("w"), new File(d, n).exists());
        assertEquals(1, Store.downloads(c).length());
        assertEquals("w1", Store.downloads(c).optJSONObject(0).optString("id"));
    }

    /**
     * Re-adding b, which was 40 days old, leaves one b entry and moves it behind the new c, before
     * a. Three entries then survive the 30-day prune, while a lone entry 31 days old does not.
     */
    @Test public void historyIsNewestFirstAndPrunedByAge() throws Exception {
        long now = System.currentTimeMillis();
        Store.put(c, "history", new JSONArray().put(new JSONObject().put("id", "a").put("ts", now - 10 * 86400000L))
            .put(new JSONObject().put("id", "b").put("ts", now - 40 * 86400000L)));
        Store.addHistory(c, v("b", "B", "ch", "UCc", "1:00"));
        Store.addHistory(c, v("c", "C", "ch", "UCc", "1:00"));
        Store.pruneHistory(c, 30);
        JSONArray h = Store.history(c);
        assertEquals(3, h.length());
        assertEquals("c", h.optJSONObject(0).optString("id"));
        assertEquals("b", h.optJSONObject(1).optString("id"));
        Store.put(c, "history", new JSONArray().put(new JSONObject().put("id", "a").put("ts", now - 31 * 86400000L)));
        Store.pruneHistory(c, 30);
        assertEquals(0, Store.history(c).length());
    }

    /**
     * Blocked words match regardless of case: Spoiler hides "Big SPOILER ahead", and the trimmed
     * koshary hides the channel "Koshary House". The limits are whole minutes and include their
     * ends: with min 2 and max 10, 1:59 and 10:01 are hidden, 10:00 stays, and a null duration is
     * kept.
     */
    @Test public void filterKeepsByWordsDurationsWatchedAndNotInterested() {
        S.setStr(c, "words", "Spoiler"); S.setStr(c, "fl_words", " koshary ,,UCfoo");
        S.set(c, "fl_min", 2); S.set(c, "fl_max", 10);
        S.p(c).edit().putStringSet("ni_vid", Set.of("bad01")).putStringSet("ni_ch", Set.of("UCbad")).commit();
        Filter.configure(c);
        assertTrue(Filter.keep(v("ok", "Cairo walk", "Travel", "UCw", "5:00")));
        assertFalse(Filter.keep(v("x", "Big SPOILER ahead", "Travel", "UCw", "5:00")));
        assertFalse(Filter.keep(v("x", "Lunch", "Koshary House", "UCw", "5:00")));
        assertFalse(Filter.keep(v("x", "Lunch", "Travel", "UCw", "1:59")));
        assertFalse(Filter.keep(v("x", "Lunch", "Travel", "UCw", "10:01")));
        assertTrue(Filter.keep(v("x", "Lunch", "Travel", "UCw", "10:00")));
        assertTrue(Filter.keep(v("x", "Lunch", "Travel", "UCw", null)));
        assertFalse(Filter.keep(v("bad01", "Lunch", "Travel", "UCw", "5:00")));
        assertFalse(Filter.keep(v("x", "Lunch", "Travel", "UCbad", "5:00")));
        // With safe mode off, "xxx clip" passes, and a watched video passes until hiding watched
        // videos is turned on.
        assertTrue(Filter.keep(v("x", "xxx clip", "Travel", "UCw", "5:00")));
        Store.addHistory(c, v("seen", "Lunch", "Travel", "UCw", "5:00"));
        assertTrue(Filter.keep(v("seen", "Lunch", "Travel", "UCw", "5:00")));
        // The changed settings are read again through configure. With both limits at 0, a
        // three-hour video passes.
        S.set(c, "safe", true); S.set(c, "fl_hide_watched", true); S.set(c, "fl_min", 0); S.set(c, "fl_max", 0);
        Filter.configure(c);
        assertFalse(Filter.keep(v("x", "xxx clip", "Travel", "UCw", "5:00")));
        assertFalse(Filter.keep(v("seen", "Lunch", "Travel", "UCw", "5:00")));
        assertTrue(Filter.keep(v("x", "Lunch", "Travel", "UCw", "3:00:00")));
    }
}
