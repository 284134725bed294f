package com.galrarix.app;

import android.content.Context;
import android.media.session.MediaSession;

public class MediaCtl {
    public static MediaSession sess;
    public static void bind(Context c) { throw new UnsupportedOperationException("MediaCtl: the [player] issue"); }
    public static void toggle() { throw new UnsupportedOperationException("MediaCtl: the [player] issue"); }
}
