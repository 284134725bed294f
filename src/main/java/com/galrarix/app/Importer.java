/*
 * Turns pasted subscription exports into ordered, de-duplicated pairs of channel id and name, then
 * adds the ones not yet subscribed. parseSubs tries three readings in turn: a JSON document, one
 * JSON object per line, then a plain line scan. Each later reading runs only when the earlier ones
 * found nothing. Both JSON readings use walk, which fills the same insertion-ordered map.
 */
package com.galrarix.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** استيراد الاشتراكات من نص JSON أو CSV/OPML ملصق. يخرج [channelId,name][]. */
public class Importer {
    /**
     * find() is used with this pattern, so the id may sit anywhere inside a longer string such as
     * a URL.
     */
    static final Pattern UC = Pattern.compile("(UC[A-Za-z0-9_-]{22})");

    public static List<String[]> parseSubs(String text) {
        // Keyed by channel id: the first sighting fixes an entry's position, and a later one
        // replaces its name.
        LinkedHashMap<String,String> out = new LinkedHashMap<>();
        String t = text == null ? "" : text.trim();
        // حاوية JSON أو مصفوفة
        if (t.startsWith("{") || t.startsWith("[")) {
            // Parse failures are swallowed so that malformed JSON falls through to the line-based
            // readings. Text left after the first value (one object per line) is not one document.
            try { org.json.JSONTokener tk = new org.json.JSONTokener(t); Object o = tk.nextValue(); if (!tk.more()) walk(o, out); } catch (Exception ignored) {}
        }
        // JSON لكل سطر (NDJSON)
        if (out.isEmpty()) {
            for (String ln : t.split("\n")) {
                ln = ln.trim(); if (!ln.startsWith("{")) continue;
                try { walk(new JSONObject(ln), out); } catch (Exception ignored) {}
            }
        }
        // OPML / CSV: ابحث عن UC واسم على نفس السطر
        if (out.isEmpty()) {
            for (String ln : t.split("\n")) {
                Matcher m = UC.matcher(ln);
                if (!m.find()) continue;
                String id = m.group(1);
                String name = id;
                String[] cols = ln.split(",", -1);
                // Only rows with three or more comma columns take a name, from the last column
                // with one surrounding quote pair removed. For example, UC…,url,"My Channel" gives
                // My Channel; other lines keep the id as the name.
                if (cols.length >= 3) name = cols[cols.length-1].trim().replaceAll("^\"|\"$","");
                out.put(id, name.isEmpty() ? id : name);
            }
        }
        List<String[]> r = new ArrayList<>();
        for (Map.Entry<String,String> e : out.entrySet()) r.add(new String[]{e.getKey(), e.getValue()});
        return r;
    }

    private static void walk(Object o, Map<String,String> out) {
        if (o instanceof JSONArray) { JSONArray a = (JSONArray) o; for (int i=0;i<a.length();i++) walk(a.opt(i), out); }
        else if (o instanceof JSONObject) {
            JSONObject obj = (JSONObject) o; String uid = null;
            for (String k : new String[]{"id","channelId","channel_id","url","service_url"}) {
                // Keys are tried in this order and the first value containing an id wins.
                String v = obj.optString(k, ""); Matcher m = UC.matcher(v);
                if (m.find()) { uid = m.group(1); break; }
            }
            if (uid != null) {
                // The name comes from name, then title, then channelName, then the id itself; an
                // empty name is also replaced by the id.
                String name = obj.optString("name", obj.optString("title", obj.optString("channelName", uid)));
                out.put(uid, name.isEmpty() ? uid : name);
            }
            // Nested objects and arrays are searched too, so one object's children can add further
            // channels.
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                Object ch = obj.opt(it.next());
                if (ch instanceof JSONObject || ch instanceof JSONArray) walk(ch, out);
            }
        }
    }

    /** يضيف المستوردة للاشتراكات؛ يرجّع عدد الجديدة */
    public static int mergeSubs(Context c, List<String[]> subs) {
        int n = 0;
        for (String[] s : subs) {
            // toggleSub is called only when isSub is false for the id, and n counts those calls.
            if (!Store.isSub(c, s[0])) { Store.toggleSub(c, s[0], s[1]); n++; }
        }
        return n;
    }
}
