/*
 * Runs a foreground media-playback service so playback continues in the background, with a
 * notification drawn from the current player state. build wires the notification's play/pause and
 * close actions back to this service. refresh redraws it under the same id after start.
 * onStartCommand handles those two actions, and otherwise binds the media session and enters the
 * foreground.
 */
package com.galrarix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

/** Foreground service يُبقي العملية حيّة (وبالتالي البث يكمل بالخلفية). */
public class KeepService extends Service {
    /**
     * Set after startForeground and cleared in onDestroy; refresh does nothing while it is false.
     */
    static volatile boolean running;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() { running = false; super.onDestroy(); }

    /** إشعار يتبع حالة الصوت: يلعب ⇄ إيقاف مؤقت + ⏹ إغلاق + MediaStyle بدون صورة */
    static Notification build(Context c) {
        ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE))
            .createNotificationChannel(new NotificationChannel("bg",
                T.tr(c, "التشغيل في الخلفية"), NotificationManager.IMPORTANCE_LOW));
        // The "bg" channel is created just above, on every build, before the builder uses it.
        Notification.Builder b = new Notification.Builder(c, "bg");
        PendingIntent open = PendingIntent.getActivity(c, 0,
            new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent tog = PendingIntent.getService(c, 1,
            new Intent(c, KeepService.class).setAction("toggle"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent close = PendingIntent.getService(c, 2,
            new Intent(c, KeepService.class).setAction("close"), PendingIntent.FLAG_IMMUTABLE);
        boolean playing;
        // Any failure reading the player state counts as not playing, which shows the play icon.
        try { playing = MiniPlayer.player != null && MiniPlayer.player.isPlaying(); } catch (Throwable e) { playing = false; }
        b.addAction(new Notification.Action.Builder(
            Icon.createWithResource(c, playing ? R.drawable.ic_pause : R.drawable.ic_play),
            T.tr(c, playing ? "إيقاف مؤقت" : "تشغيل"), tog).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_close),
            T.tr(c, "إغلاق"), close).build());
        // Indexes 0 and 1 are the actions in the order added above, toggle then close; reordering
        // the addAction calls changes the compact view.
        Notification.MediaStyle ms = new Notification.MediaStyle().setShowActionsInCompactView(0, 1);
        try { if (MediaCtl.sess != null) ms.setMediaSession(MediaCtl.sess.getSessionToken()); } catch (Throwable ig) {}
        b.setStyle(ms);
        // setOnlyAlertOnce stops redraws through refresh from alerting again.
        b.setSmallIcon(R.drawable.ic_play)
            .setContentTitle(MiniPlayer.title == null ? "MD tube" : MiniPlayer.title)
            .setContentText(MiniPlayer.channel == null || MiniPlayer.channel.isEmpty()
                ? T.tr(c, "بيشغّل في الخلفية") : MiniPlayer.channel)
            .setContentIntent(open).setOnlyAlertOnce(true);
        return b.build();
    }

    /** أعد رسم الإشعار (مثلاً عند تغيّر حالة التشغيل) إن كان المشغّل يعمل */
    static void refresh(Context c) {
        if (!running || c == null) return;
        // Id 77 matches the startForeground id, so this replaces the foreground notification
        // instead of adding a second one.
        try { ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).notify(77, build(c)); }
        catch (Throwable ig) {}
    }

    @Override
    public int onStartCommand(Intent intent, int f, int id) {
        // إجراءات أزرار الإشعار
        if (intent != null && "toggle".equals(intent.getAction())) {
            // refresh follows the toggle in the same main-looper runnable, so the icon is redrawn
            // after the state has changed.
            new Handler(getMainLooper()).post(() -> {
                try { MediaCtl.toggle(); } catch (Throwable t) { U.logCrash(this, "kp-toggle", t); }
                refresh(this);
            });
            return START_NOT_STICKY;
        }
        if (intent != null && "close".equals(intent.getAction())) {
            // With an open player activity, closing finishes it; otherwise the mini player is
            // released on the main thread.
            PlayerActivity pa = PlayerActivity.current;
            if (pa != null) pa.runOnUiThread(pa::finish);
            else new Handler(getMainLooper()).post(MiniPlayer::release);
            stopSelf(); return START_NOT_STICKY;
        }
        // ربط الـ MediaSession
        try { MediaCtl.bind(this); } catch (Throwable ig) {}
        // MediaCtl.bind runs first so that build can attach the session token.
        Notification n = build(this);
        // نوع الخدمة: تشغيل وسائط
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(77, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(77, n);
        running = true;
        // On every path the service asks not to be recreated after the system kills it.
        return START_NOT_STICKY;
    }
}
