/*
 * The feed filter of home, search and subscriptions. configure reads the settings into static
 * state; keep says whether a video may show: not with a blocked word in its title or channel
 * (words and fl_words, comma separated, any case; with safe on also a short built-in list), not
 * shorter than fl_min or longer than fl_max minutes (0 = no bound, unknown durations pass), not
 * watched with fl_hide_watched, and not marked "not interested" (ni_vid ids, ni_ch channels).
 */
package com.galrarix.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** فلتر الرئيسية والبحث */
public final class Filter {
    private Filter() {}

    static final String[] EXPLICIT = {"sex", "porn", "nude", "xxx", "جنس", "إباحي", "عري"};
    static List<String> words = new ArrayList<>();
    static int minSec, maxSec;
    static boolean hideWatched;
    static Set<String> vids = new HashSet<>(), chans = new HashSet<>();
    static Context ctx;

    public static void configure(Context c) {
        ctx = c.getApplicationContext();
        List<String> w = new ArrayList<>();
        for (String s : (S.blockWords(c) + "," + S.p(c).getString("fl_words", "")).split(","))
            if (!s.trim().isEmpty()) w.add(s.trim().toLowerCase(Locale.ROOT));
        if (S.safe(c)) for (String s : EXPLICIT) w.add(s);
        words = w;
        minSec = S.p(c).getInt("fl_min", 0) * 60; maxSec = S.p(c).getInt("fl_max", 0) * 60;
        hideWatched = S.p(c).getBoolean("fl_hide_watched", false);
        vids = new HashSet<>(S.p(c).getStringSet("ni_vid", new HashSet<>()));
        chans = new HashSet<>(S.p(c).getStringSet("ni_ch", new HashSet<>()));
    }

    public static boolean keep(VideoItem v) {
        if (vids.contains(v.id) || (v.channelId != null && chans.contains(v.channelId))) return false;
        String t = ((v.title == null ? "" : v.title) + " " + (v.channel == null ? "" : v.channel)).toLowerCase(Locale.ROOT);
        for (String w : words) if (t.contains(w)) return false;
        int d = U.parseDur(v.duration);
        if (d > 0 && (minSec > 0 && d < minSec || maxSec > 0 && d > maxSec)) return false;
        return !(hideWatched && ctx != null && Queue.watched(ctx, v.id));
    }
}
