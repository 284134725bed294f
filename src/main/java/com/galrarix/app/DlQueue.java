/*
 * Keeps a persisted list of pending downloads as a JSON array in preferences under "dlq", plus a
 * JobScheduler job that runs once any network is available and restarts every entry that is not
 * already active. add and remove rewrite the whole array; add also schedules the job, and remove
 * cancels it once the list is empty. The job hands each entry to DownloadService as a
 * foreground-service start and then finishes at once, or asks to run again when a start was
 * refused.
 */
package com.galrarix.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * قايمة انتظار التحميلات المتقطعة. بنجدول job بيشتغل لما الشبكة تكون متاحة،
 * ووقتها بنكمّل كل اللي في القايمة ومش شغال.
 */
public class DlQueue extends JobService {
    /**
     * Fixed id, so scheduling again replaces the pending job instead of adding another.
     */
    static final int JOB_ID = 8;

    /* ========== القايمة ========== */

    /** بترجع كل عناصر القايمة المحفوظة. */
    static synchronized JSONArray all(Context c) {
        // Missing or unreadable stored text yields an empty list.
        try { return new JSONArray(S.p(c).getString("dlq", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    static synchronized void add(Context c, String id, String title, int q) {
        JSONArray a = all(c), nx = new JSONArray();
        try {
            for (int i = 0; i < a.length(); i++)
                if (!id.equals(a.getJSONObject(i).optString("id")) || a.getJSONObject(i).optInt("q") != q) nx.put(a.getJSONObject(i));
            nx.put(new JSONObject().put("id", id).put("title", title).put("q", q));
        } catch (Exception ignored) {}
        S.p(c).edit().putString("dlq", nx.toString()).apply();
        schedule(c);
    }

    static synchronized void remove(Context c, String id) {
        JSONArray a = all(c), nx = new JSONArray();
        // Removes every entry with this id, whatever its quality.
        for (int i = 0; i < a.length(); i++) if (!id.equals(a.optJSONObject(i).optString("id"))) nx.put(a.optJSONObject(i));
        S.p(c).edit().putString("dlq", nx.toString()).apply();
        if (nx.length() == 0) {
            try { ((JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE)).cancel(JOB_ID); } catch (Exception ignored) {}
        }
    }

    /* ========== الجدولة ========== */

    static void schedule(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
            // Persisted so the pending job survives a device restart.
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, DlQueue.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true).build());
        } catch (Exception ignored) {}
    }

    /** كمّل كل عنصر في القايمة مش شغال أو مستني حاليًا. False when the system refused a start. */
    static boolean resumeAll(Context c) {
        JSONArray a = all(c); boolean ok = true;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id");
            Tasks.T d = Tasks.map.get(id);
            // Entries whose task is running or queued are left alone; any other state, or no task
            // at all, gets restarted.
            if (d != null && ("running".equals(d.state) || "queued".equals(d.state))) continue; // لسه شغال
            Intent it = new Intent(c, DownloadService.class)
                    .putExtra("id", id).putExtra("title", o.optString("title"))
                    .putExtra("q", o.optInt("q", 720));
            try { c.startForegroundService(it); } catch (Exception e) { ok = false; }
        }
        return ok;
    }

    /**
     * All work is started synchronously, so false tells the system the job is already done; a
     * refused start finishes it asking for a reschedule, as onStopJob returning true does.
     */
    @Override public boolean onStartJob(JobParameters p) {
        if (resumeAll(this)) return false;
        jobFinished(p, true); return true;
    }
    @Override public boolean onStopJob(JobParameters p)  { return true; }
}
