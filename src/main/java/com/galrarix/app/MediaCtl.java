/*
 * The media session that KeepService's notification carries: play and pause from the system
 * (headset, lock screen) reach MiniPlayer's player; toggle flips it for the notification's button.
 * state gives the session its play/pause actions and its playing or paused state, which a media key needs.
 */
package com.galrarix.app;

import android.content.Context;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

/** التحكم من الإشعار والسماعة */
public class MediaCtl {
    public static MediaSession sess;

    /** Creates the session once and makes it active. */
    public static void bind(Context c) {
        if (sess == null) {
            sess = new MediaSession(c.getApplicationContext(), "galrarix");
            sess.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { if (MiniPlayer.player != null) MiniPlayer.player.play(); state(); }
                @Override public void onPause() { if (MiniPlayer.player != null) MiniPlayer.player.pause(); state(); }
            });
        }
        state();
        sess.setActive(true);
    }

    static void state() {
        if (sess == null) return;
        boolean on = MiniPlayer.player != null && MiniPlayer.player.getPlayWhenReady();
        sess.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE)
            .setState(on ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1).build());
    }

    public static void toggle() {
        if (MiniPlayer.player != null) MiniPlayer.player.setPlayWhenReady(!MiniPlayer.player.getPlayWhenReady());
        state();
    }
}
