/*
 * The one ExoPlayer of the watch page, kept here so that it outlives PlayerActivity: after back
 * (mini_bar) MiniBar shows it on other screens and KeepService plays it in the background.
 */
package com.galrarix.app;

import android.content.Intent;

import androidx.media3.exoplayer.ExoPlayer;

/** المشغّل الصغير */
public class MiniPlayer {
    public static ExoPlayer player;
    public static String id, title, channel;

    /** Leaving the app while it plays: KeepService keeps it going, or it pauses (S.background). */
    static void leave(android.content.Context c) {
        if (!S.background(c)) { player.pause(); return; }
        try { c.startForegroundService(new Intent(c, KeepService.class)); } catch (Throwable t) { U.logCrash(c, "keep", t); }
    }

    /** Releases the player, forgets the video and stops KeepService. */
    public static void release() {
        if (player != null) player.release();
        player = null; id = title = channel = null;
        if (MDApp.app != null) MDApp.app.stopService(new Intent(MDApp.app, KeepService.class));
    }
}
