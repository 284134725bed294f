/*
 * The app's own lists in one private SharedPreferences file, each a JSON array under its key:
 * subs [{id,name}], history [{id,title,channel,channelId,duration,ts}] newest first, playlists
 * [{name,items:[{id,title,channel,channelId,duration}]}] and downloads [{id,title,path,ts}].
 * Readers get a fresh array parsed from the stored text; writers store the whole array again.
 */
package com.galrarix.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** الاشتراكات والسجل والقوائم والتنزيلات */
public final class Store {
    private Store() {}

    static SharedPreferences p(Context c) { return c.getSharedPreferences("galrarix_store", Context.MODE_PRIVATE); }
    static JSONArray get(Context c, String k) {
        try { return new JSONArray(p(c).getString(k, "[]")); } catch (Exception e) { return new JSONArray(); }
    }
    static void put(Context c, String k, JSONArray a) { p(c).edit().putString(k, a.toString()).apply(); }
    static JSONObject item(VideoItem v) throws Exception {
        return new JSONObject().put("id", v.id).put("title", v.title).put("channel", v.channel)
                .put("channelId", v.channelId).put("duration", v.duration);
    }
    /** The video an item holds; what it lacks stays null. */
    static VideoItem video(JSONObject o) {
        VideoItem v = new VideoItem();
        v.id = o.optString("id"); v.title = o.optString("title"); v.channel = o.optString("channel", null);
        v.channelId = o.optString("channelId", null); v.duration = o.optString("duration", null);
        return v;
    }

    public static JSONArray subs(Context c) { return get(c, "subs"); }
    public static boolean isSub(Context c, String id) {
        JSONArray a = subs(c);
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString("id").equals(id)) return true;
        return false;
    }
    /** Adds the channel, or removes it when it is there already. */
    public static void toggleSub(Context c, String id, String name) {
        JSONArray a = subs(c), o = new JSONArray(); boolean had = false;
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i).optString("id").equals(id)) had = true; else o.put(a.opt(i));
        }
        try { if (!had) o.put(new JSONObject().put("id", id).put("name", name)); } catch (Exception ig) {}
        put(c, "subs", o);
    }

    public static JSONArray history(Context c) { return get(c, "history"); }
    /** Puts the video first in the history, dropping its older entry. */
    public static void addHistory(Context c, VideoItem v) {
        try {
            JSONArray a = history(c), o = new JSONArray().put(item(v).put("ts", System.currentTimeMillis()));
            for (int i = 0; i < a.length(); i++) if (!a.optJSONObject(i).optString("id").equals(v.id)) o.put(a.opt(i));
            put(c, "history", o);
        } catch (Exception e) { U.logCrash(c, "hist", e); }
    }
    /** Adds the restored entries the history lacks, keeping their times and the list newest first. */
    public static void mergeHistory(Context c, JSONArray in) {
        List<JSONObject> l = new ArrayList<>(); Set<String> ids = new HashSet<>();
        for (JSONArray a : new JSONArray[]{history(c), in})
            for (int i = 0; a != null && i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null && ids.add(o.optString("id"))) l.add(o); }
        l.sort((x, y) -> Long.compare(y.optLong("ts"), x.optLong("ts")));
        put(c, "history", new JSONArray(l));
    }
    /** Drops history entries older than the given days. */
    public static void pruneHistory(Context c, int days) {
        long min = System.currentTimeMillis() - days * 86400000L;
        JSONArray a = history(c), o = new JSONArray();
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optLong("ts") >= min) o.put(a.opt(i));
        put(c, "history", o);
    }
    public static void clearHistory(Context c) { put(c, "history", new JSONArray()); }

    public static JSONArray playlists(Context c) { return get(c, "playlists"); }
    /** Adds the video to the named list, creating the list; a video already in it is skipped. */
    public static void addToPlaylist(Context c, String name, VideoItem v) {
        try {
            JSONArray a = playlists(c); JSONObject pl = null;
            for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString("name").equals(name)) pl = a.optJSONObject(i);
            if (pl == null) { pl = new JSONObject().put("name", name).put("items", new JSONArray()); a.put(pl); }
            JSONArray it = pl.getJSONArray("items");
            for (int i = 0; i < it.length(); i++) if (it.optJSONObject(i).optString("id").equals(v.id)) return;
            it.put(item(v));
            put(c, "playlists", a);
        } catch (Exception e) { U.logCrash(c, "pl", e); }
    }

    public static JSONArray downloads(Context c) { return get(c, "downloads"); }
    public static void addDownload(Context c, String path, String title, String id) {
        try {
            JSONArray a = downloads(c), o = new JSONArray();
            for (int i = 0; i < a.length(); i++) if (!a.optJSONObject(i).optString("path").equals(path)) o.put(a.opt(i));
            o.put(new JSONObject().put("id", id).put("title", title).put("path", path).put("ts", System.currentTimeMillis()));
            put(c, "downloads", o);
        } catch (Exception e) { U.logCrash(c, "dl-add", e); }
    }
    /** Deletes the file, its .jpg/.srt/.meta neighbours and its entry. */
    public static void removeDownload(Context c, String path) {
        new File(path).delete();
        String base = path.contains(".") ? path.substring(0, path.lastIndexOf('.')) : path;
        for (String x : new String[]{".jpg", ".srt"}) new File(base + x).delete();
        new File(path + ".meta").delete();
        JSONArray a = downloads(c), o = new JSONArray();
        for (int i = 0; i < a.length(); i++) if (!a.optJSONObject(i).optString("path").equals(path)) o.put(a.opt(i));
        put(c, "downloads", o);
    }
}
