/*
 * The play queue ("الطابور"): videos the user lined up, kept as a JSON array in the Store file.
 * next takes the head off; watched tells whether an id is in the local history.
 */
package com.galrarix.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** الطابور */
public final class Queue {
    private Queue() {}

    public static JSONArray items(Context c) { return Store.get(c, "queue"); }
    public static void add(Context c, VideoItem v) {
        try { JSONArray a = items(c); a.put(Store.item(v)); Store.put(c, "queue", a); } catch (Exception e) { U.logCrash(c, "queue", e); }
    }
    /** Removes and returns the first queued video, or null when the queue is empty. */
    public static VideoItem next(Context c) {
        JSONArray a = items(c);
        if (a.length() == 0) return null;
        JSONObject o = a.optJSONObject(0); a.remove(0); Store.put(c, "queue", a);
        return Store.video(o);
    }
    public static boolean watched(Context c, String id) {
        JSONArray h = Store.history(c);
        for (int i = 0; i < h.length(); i++) if (h.optJSONObject(i).optString("id").equals(id)) return true;
        return false;
    }
}
