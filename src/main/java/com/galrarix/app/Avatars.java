/*
 * Channel avatar URLs by channel id, stored in their own preferences file. resolve looks a missing
 * one up through Api.channel on a background thread, one lookup per id at a time, stores it and
 * runs the callback on the main thread.
 */
package com.galrarix.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/** صور القنوات */
public final class Avatars {
    private Avatars() {}
    static final Set<String> pending = new HashSet<>();

    public static String cached(Context c, String channelId) {
        return c.getSharedPreferences("galrarix_avatars", Context.MODE_PRIVATE).getString(channelId, null);
    }

    public static void resolve(Context c, String channelId, Runnable done) {
        if (channelId == null || channelId.isEmpty()) return;
        synchronized (pending) { if (!pending.add(channelId)) return; }
        final Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                String a = Api.channel(channelId).avatar;
                if (a != null && !a.isEmpty()) {
                    app.getSharedPreferences("galrarix_avatars", Context.MODE_PRIVATE).edit().putString(channelId, a).apply();
                    if (done != null) new Handler(Looper.getMainLooper()).post(done);
                }
            } catch (Exception e) { U.diag(app, "avatar", String.valueOf(e)); }
            finally { synchronized (pending) { pending.remove(channelId); } }
        }).start();
    }
}
