/*
 * Watch-time figures from the stat_yyyyMMdd keys that S.addWatch writes, and the daily limit and
 * break reminder settings (minutes, 0 = off). check, run by the watch page as it plays, shows the
 * limit dialog once a day when the limit is reached and a break reminder every breakMin minutes
 * watched.
 */
package com.galrarix.app;

import android.app.Activity;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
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

    /** The day the limit dialog was last shown, and today's watch ms at the last break reminder. */
    private static String limDay;
    private static long mark = -1;

    public static void check(Activity a) {
        if (a.isFinishing()) return;
        long t = today(a);
        if (mark < 0 || t < mark) mark = t;
        String d = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (limitMin(a) > 0 && t >= limitMin(a) * 60000L && !d.equals(limDay)) {
            limDay = d;
            U.dlg(a).setTitle("وصلت للحد اليومي").setMessage("اتفرجت " + fmt(t) + " النهارده، وده الحد اللي حددته")
                .setPositiveButton("تمام", null).show();
        } else if (breakMin(a) > 0 && t - mark >= breakMin(a) * 60000L) {
            mark = t;
            U.dlg(a).setTitle("وقت راحة").setMessage("بقالك " + breakMin(a) + " دقيقة بتتفرج، ريّح عينك شوية")
                .setPositiveButton("تمام", null).show();
        }
    }
}
