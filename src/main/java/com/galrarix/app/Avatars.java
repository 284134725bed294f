package com.galrarix.app;

import android.content.Context;

public class Avatars {
    public static String cached(Context c, String channelId) { throw new UnsupportedOperationException("Avatars: the [api] issue"); }
    public static void resolve(Context c, String channelId, Runnable done) { throw new UnsupportedOperationException("Avatars: the [api] issue"); }
}
