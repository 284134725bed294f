/*
 * The daily automatic backup: backup builds the JSON that the manual backup writes too (app marker,
 * subs, history, playlists); run writes it to files/backups in the app's external files folder and
 * keeps the newest 7; schedule
 * runs the job once a day; it does nothing once auto_backup is off, and batt_save skips it under 20%
 * battery while not charging.
 */
package com.galrarix.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** نسخة احتياطية تلقائية يومية */
public class AutoBackupJob extends JobService {
    static final int ID = 7102;

    public static void schedule(Context c) {
        c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(ID, new ComponentName(c, AutoBackupJob.class))
                .setPeriodic(24 * 3600000L).build());
    }

    public static File run(Context c) throws Exception {
        File d = new File(c.getExternalFilesDir(null), "backups"); d.mkdirs();
        JSONObject o = backup(c);
        File f = new File(d, "galrarix-backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date()) + ".json");
        try (OutputStream os = new FileOutputStream(f)) { os.write(o.toString(1).getBytes("UTF-8")); }
        File[] all = d.listFiles((x, n) -> n.startsWith("galrarix-backup-") && n.endsWith(".json"));
        Arrays.sort(all, (a, b) -> b.getName().compareTo(a.getName()));
        for (int i = 7; i < all.length; i++) all[i].delete();
        return f;
    }

    /** The backup's JSON: the app marker, then the subscription, history and playlist arrays from Store. */
    static JSONObject backup(Context c) throws Exception {
        return new JSONObject().put("app", "galrarix").put("subs", Store.subs(c))
                .put("history", Store.history(c)).put("playlists", Store.playlists(c));
    }

    @Override public boolean onStartJob(JobParameters p) {
        if (!S.p(this).getBoolean("auto_backup", false) || NewVideosJob.lowBattery(this)) return false;
        new Thread(() -> { try { run(this); } catch (Throwable t) { U.logCrash(this, "autobackup", t); } jobFinished(p, false); }).start();
        return true;
    }
    @Override public boolean onStopJob(JobParameters p) { return true; }
}
