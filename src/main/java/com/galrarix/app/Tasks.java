/*
 * Keeps a process-wide registry of task records keyed by id, whose progress fields are volatile so
 * that other threads can update and read them. save writes only the paused and failed tasks to
 * private shared preferences as a JSON array. restore reads that array back. Both methods are
 * synchronized on the class, so they never interleave and the cached last-written text stays in
 * step with what was written.
 */
package com.galrarix.app;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shared task registry. Only paused and failed tasks are persisted, and a
 * save is skipped when nothing changed since the last write.
 */
public class Tasks {

  public static class T {
    public String id;
    public String title;
    public int q;

    /**
     * New records start as running, and save skips that state, so a task survives a restart only
     * once it is paused or failed.
     */
    public volatile String state = "running";
    public volatile int pct;
    public volatile long speed, done, total;
    public volatile long lastTs, lastBytes;
    public volatile String err;
    public volatile boolean cancel, pause;
    /**
     * Stamped when the record is created; restore overwrites it with the stored value, so a task's
     * original stamp carries across restarts.
     */
    public long seq = System.nanoTime();
  }

  public static final Map<String, T> map = new ConcurrentHashMap<>();

  /**
   * Starts empty, so the first save always writes, even when it is only the empty array "[]".
   */
  private static String lastSaved = "";

  /** Persists the paused and failed tasks. */
  public static synchronized void save(Context c) {
    try {
      JSONArray a = new JSONArray();
      for (T t : map.values()) {
        if (!"paused".equals(t.state) && !"failed".equals(t.state)) continue;
        a.put(new JSONObject().put("id", t.id).put("title", t.title).put("q", t.q)
            .put("state", t.state).put("pct", t.pct).put("err", t.err == null ? "" : t.err).put("seq", t.seq));
      }
      String s = a.toString();
      if (s.equals(lastSaved)) return; // nothing changed — skip the write
      lastSaved = s;
      // apply() commits in the background, and any exception in building or writing is swallowed,
      // so a failed save changes nothing.
      c.getApplicationContext().getSharedPreferences("galrarix_tasks", Context.MODE_PRIVATE)
          .edit().putString("l", s).apply();
    } catch (Throwable ignored) {}
  }

  /** Restores persisted tasks into the registry, leaving ids already present untouched. */
  public static synchronized void restore(Context c) {
    try {
      String l = c.getApplicationContext().getSharedPreferences("galrarix_tasks", Context.MODE_PRIVATE)
          .getString("l", "[]");
      JSONArray a = new JSONArray(l);
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.getJSONObject(i);
        String id = o.getString("id");
        // An id already in the map wins, so a live task is never replaced by its stored copy.
        if (!map.containsKey(id)) {
          T t = new T();
          t.id = id; t.title = o.optString("title"); t.q = o.optInt("q");
          // A missing state falls back to paused, and a missing err comes back as an empty string
          // rather than null.
          t.state = o.optString("state", "paused"); t.pct = o.optInt("pct");
          t.err = o.optString("err", ""); t.seq = o.optLong("seq", t.seq);
          map.put(id, t);
        }
      }
    } catch (Throwable ignored) {}
  }
}
