package com.galrarix.app;

import android.app.Activity;

public class MiniBar {
    public static void attach(Activity a) {
        if (MiniPlayer.player == null) return;
        throw new UnsupportedOperationException("MiniBar: the [player] issue");
    }
}
