package com.galrarix.app;

import androidx.media3.exoplayer.ExoPlayer;

public class MiniPlayer {
    public static ExoPlayer player;
    public static String id, title, channel;
    public static void release() { throw new UnsupportedOperationException("MiniPlayer: the [player] issue"); }
}
