/*
 * Smart download: starts DownloadService, at the download quality, for up to max videos of the play
 * queue and then of the "شاهد لاحقًا" list that are not watched, not downloaded (a stored file that
 * still exists) and not already tasks. Returns how many it started.
 */
package com.galrarix.app;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** تحميل ذكي من الطابور وشاهد لاحقًا. */
public class SmartDl {
    public static int run(Context c, int max) {
        JSONArray cand = new JSONArray(), q = Queue.items(c), pls = Store.playlists(c), dl = Store.downloads(c);
        for (int i = 0; i < q.length(); i++) cand.put(q.opt(i));
        for (int i = 0; i < pls.length(); i++) {
            JSONObject pl = pls.optJSONObject(i);
            if (pl == null || !"شاهد لاحقًا".equals(pl.optString("name"))) continue;
            JSONArray it = pl.optJSONArray("items");
            for (int j = 0; it != null && j < it.length(); j++) cand.put(it.opt(j));
        }
        Set<String> skip = new HashSet<>(Tasks.map.keySet());
        for (int i = 0; i < dl.length(); i++) {
            JSONObject o = dl.optJSONObject(i);
            if (o != null && new File(o.optString("path")).exists()) skip.add(o.optString("id"));
        }
        int n = 0;
        for (int i = 0; i < cand.length() && n < max; i++) {
            JSONObject o = cand.optJSONObject(i);
            String id = o == null ? "" : o.optString("id");
            if (id.isEmpty() || skip.contains(id) || Queue.watched(c, id)) continue;
            skip.add(id);
            try {
                c.startForegroundService(new Intent(c, DownloadService.class).putExtra("id", id)
                        .putExtra("title", o.optString("title", id)).putExtra("q", S.dlQuality(c)));
                n++;
            } catch (Exception e) { U.logCrash(c, "smartdl", e); }
        }
        return n;
    }
}
