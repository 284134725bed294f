/*
 * The media session that KeepService's notification carries: play and pause from the system
 * (headset, lock screen) reach MiniPlayer's player; toggle flips it for the notification's button.
 */
package com.galrarix.app;

import android.content.Context;
import android.media.session.MediaSession;

/** التحكم من الإشعار والسماعة */
public class MediaCtl {
    public static MediaSession sess;

    /** Creates the session once and makes it active. */
    public static void bind(Context c) {
        if (sess == null) {
            sess = new MediaSession(c.getApplicationContext(), "galrarix");
            sess.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { if (MiniPlayer.player != null) MiniPlayer.player.play(); }
                @Override public void onPause() { if (MiniPlayer.player != null) MiniPlayer.player.pause(); }
            });
        }
        sess.setActive(true);
    }

    public static void toggle() {
        if (MiniPlayer.player != null) MiniPlayer.player.setPlayWhenReady(!MiniPlayer.player.getPlayWhenReady());
    }
}
