/*
 * New-video notifications: schedule runs the job about every 30 minutes while ntf is on and
 * channels are chosen, else cancels it. check looks at each chosen channel through Api.channel and
 * keeps the ids it saw under nv_seen; the first look at a channel only records. A new video is
 * notified (a tap opens the player) unless ntf_quiet holds from 23 to 7, and with auto_dl_new it
 * is downloaded at 720 (auto_dl_wifi: unmetered networks only). The check does nothing once ntf is
 * off, and batt_save skips it under 20% battery while not charging.
 */
package com.galrarix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/** إشعارات الفيديوهات الجديدة */
public class NewVideosJob extends JobService {
    static final int ID = 7101;

    public static void schedule(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (S.notifyOn(c) && !S.notifyChannels(c).isEmpty())
            js.schedule(new JobInfo.Builder(ID, new ComponentName(c, NewVideosJob.class))
                    .setPeriodic(30 * 60000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        else js.cancel(ID);
    }

    @Override public boolean onStartJob(JobParameters p) {
        new Thread(() -> { try { check(this); } catch (Throwable t) { U.logCrash(this, "newvids", t); } jobFinished(p, false); }).start();
        return true;
    }
    @Override public boolean onStopJob(JobParameters p) { return true; }

    /** Under 20% and not charging, with batt_save on. */
    static boolean lowBattery(Context c) {
        BatteryManager b = c.getSystemService(BatteryManager.class);
        return S.p(c).getBoolean("batt_save", false) && b != null && !b.isCharging()
                && b.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) < 20;
    }
    static boolean unmetered(Context c) {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        return cm.getActiveNetwork() != null && !cm.isActiveNetworkMetered();
    }

    /** Returns how many new videos it found. */
    static int check(Context c) throws Exception {
        if (!S.notifyOn(c) || lowBattery(c)) return 0;
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        boolean quiet = S.p(c).getBoolean("ntf_quiet", false) && (h >= 23 || h < 7);
        boolean dl = S.p(c).getBoolean("auto_dl_new", false) && (!S.p(c).getBoolean("auto_dl_wifi", true) || unmetered(c));
        JSONObject seen = new JSONObject(S.p(c).getString("nv_seen", "{}"));
        int n = 0;
        for (String id : S.notifyChannels(c)) {
            Api.Channel ch;
            try { ch = Api.channel(id); } catch (Exception e) { U.diag(c, "newvids", id + ": " + e.getMessage()); continue; }
            JSONArray old = seen.optJSONArray(id), now = new JSONArray();
            Set<String> known = new HashSet<>();
            for (int i = 0; old != null && i < old.length(); i++) known.add(old.optString(i));
            for (VideoItem v : ch.videos) {
                now.put(v.id);
                if (old == null || known.contains(v.id) || v.live) continue;
                n++;
                if (v.channel == null) v.channel = ch.name;
                if (v.channelId == null) v.channelId = id;
                if (!quiet) notify(c, v);
                if (dl) c.startForegroundService(new Intent(c, DownloadService.class).putExtra("id", v.id)
                        .putExtra("title", v.title == null ? v.id : v.title).putExtra("q", 720));
            }
            seen.put(id, now);
        }
        S.setStr(c, "nv_seen", seen.toString());
        return n;
    }

    static void notify(Context c, VideoItem v) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("new_videos", T.tr(c, "فيديوهات جديدة"), NotificationManager.IMPORTANCE_DEFAULT));
        Intent i = PlayerActivity.watch(c, v).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nm.notify(v.id.hashCode(), new Notification.Builder(c, "new_videos").setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(T.tr(c, "فيديو جديد من ") + v.channel).setContentText(v.title).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, v.id.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
