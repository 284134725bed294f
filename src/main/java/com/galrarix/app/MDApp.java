/*
 * The application: keeps itself in app for code without a Context, reads the stored language,
 * fills U's palette and the feed filter, and runs the start-up duties that need no screen: the
 * job schedules, the history prune (hist_days) and the removal of downloads older than
 * dl_expire_days. MainActivity runs the rest. Leaving the app from another screen while the mini
 * player plays does what the watch page does: KeepService, or a pause (S.background).
 */
package com.galrarix.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.json.JSONArray;

public class MDApp extends Application {
    public static MDApp app;

    @Override public void onCreate() {
        super.onCreate();
        app = this;
        T.EN = "en".equals(S.p(this).getString("lang", "ar"));
        U.apply(this);
        Filter.configure(this);
        try {
            NewVideosJob.schedule(this);
            if (S.p(this).getBoolean("auto_backup", false)) AutoBackupJob.schedule(this);
            int hd = S.p(this).getInt("hist_days", 0), ed = S.p(this).getInt("dl_expire_days", 0);
            if (hd > 0) Store.pruneHistory(this, hd);
            JSONArray d = Store.downloads(this);
            for (int i = 0; ed > 0 && i < d.length(); i++)
                if (d.optJSONObject(i).optLong("ts") < System.currentTimeMillis() - ed * 86400000L)
                    Store.removeDownload(this, d.optJSONObject(i).optString("path"));
        } catch (Throwable t) { U.logCrash(this, "start", t); }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            int started;
            @Override public void onActivityStarted(Activity a) { started++; }
            @Override public void onActivityStopped(Activity a) {
                if (--started > 0 || PlayerActivity.current != null || MiniPlayer.player == null || !MiniPlayer.player.getPlayWhenReady()) return;
                MiniPlayer.leave(a);
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }
}
