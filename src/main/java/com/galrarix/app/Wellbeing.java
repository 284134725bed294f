/*
 * Watch-time figures from the stat_yyyyMMdd keys that S.addWatch writes, and the daily limit and
 * break reminder settings (minutes, 0 = off).
 */
package com.galrarix.app;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** وقت المشاهدة */
public final class Wellbeing {
    private Wellbeing() {}

    /** Watched ms n days back (0 = today). */
    public static long day(Context c, int n) {
        Calendar cal = Calendar.getInstance(); cal.add(Calendar.DAY_OF_YEAR, -n);
        return S.p(c).getLong("stat_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(cal.getTime()), 0);
    }
    public static long today(Context c) { return day(c, 0); }
    public static String fmt(long ms) {
        long m = ms / 60000;
        return m >= 60 ? (m / 60) + " س " + (m % 60) + " د" : m + " د";
    }
    public static int limitMin(Context c) { return S.p(c).getInt("wb_limit", 0); }
    public static int breakMin(Context c) { return S.p(c).getInt("wb_break", 0); }
}
