/*
 * Reads and writes the app's settings in one private SharedPreferences file, and each getter
 * supplies its own default when its key is absent. Most getters are single key lookups. A few
 * combine several keys with live device state to give an effective value: network metering,
 * connected audio outputs, screen width or the clock. Every method opens the file through p, and
 * writers commit with apply. The in-memory values therefore change at once, and later reads in the
 * same process see them even before the disk write finishes.
 */
package com.galrarix.app;

import android.content.Context;
import android.content.SharedPreferences;

/** App settings stored in shared preferences. */
public final class S {
    private S() {}

    /**
     * Every caller gets the same named file; ShortsActivity also reads it directly for a key that
     * has no getter here.
     */
    static SharedPreferences p(Context c) {
        return c.getSharedPreferences("galrarix_settings", Context.MODE_PRIVATE);
    }

    public static int playQuality(Context c) { return p(c).getInt("playQ", 0); }
    public static int dlQuality(Context c) { return p(c).getInt("dlQ", 720); }
    public static boolean sponsor(Context c) { return p(c).getBoolean("sb", true); }
    public static boolean dearrow(Context c) { return p(c).getBoolean("da", true); }
    public static boolean dislikes(Context c) { return p(c).getBoolean("rd", true); }
    public static boolean hideComments(Context c) { return p(c).getBoolean("hcm", false); }
    public static boolean hideRelated(Context c) { return p(c).getBoolean("hrel", false); }
    public static boolean hideDesc(Context c) { return p(c).getBoolean("hdesc", false); }
    /** Extra SponsorBlock categories as "&category=" query parameters. */
    public static String sbExtra(Context c) {
        // Each enabled toggle appends one parameter. With music and filler on, the result is
        // "&category=music_offtopic&category=filler". With none on, it is empty, so callers can
        // append it to a request without checks.
        String s = "";
        if (p(c).getBoolean("sb_music", false)) s += "&category=music_offtopic";
        if (p(c).getBoolean("sb_preview", false)) s += "&category=preview";
        if (p(c).getBoolean("sb_filler", false)) s += "&category=filler";
        return s;
    }
    public static boolean autoplay(Context c) {
        return p(c).getBoolean("ap", true);
    }
    public static boolean autoPip(Context c) { return p(c).getBoolean("pip", true); }
    public static boolean publicCopy(Context c) { return p(c).getBoolean("pub", true); }

    /** Remembered default playback speed. */
    public static float speed(Context c) { return p(c).getFloat("spd", 1f); }

    /**
     * Background playback mode: 0 = always, 1 = off, 2 = only while
     * headphones are connected.
     */
    public static boolean background(Context c) {
        // When bgmode has never been written, the boolean bg key picks the mode: true gives 0 and
        // false gives 1. Any stored value other than 1 or 2 behaves like 0. Mode 2 is checked live
        // on each call.
        int m = p(c).getInt("bgmode", p(c).getBoolean("bg", true) ? 0 : 1);
        if (m == 1) return false;
        if (m == 2) return headphones(c);
        return true;
    }

    /** Any headphone/headset audio output device connected right now. */
    public static boolean headphones(Context c) {
        // Any failure, such as a missing audio service, counts as no headphones, so mode 2 then
        // refuses background play.
        try {
            for (android.media.AudioDeviceInfo d : ((android.media.AudioManager) c.getSystemService(Context.AUDIO_SERVICE))
                    .getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || t == android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || t == android.media.AudioDeviceInfo.TYPE_USB_HEADSET
                        || t == android.media.AudioDeviceInfo.TYPE_USB_DEVICE
                        || t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
    public static boolean hideShorts(Context c) { return p(c).getBoolean("hs", false); }
    public static boolean lock(Context c) { return p(c).getBoolean("lock", false); }
    public static boolean notifyOn(Context c) { return p(c).getBoolean("ntf", false); }
    /** Channels chosen for new-video notifications. */
    public static java.util.Set<String> notifyChannels(Context c) {
        // Returns a fresh copy because the set handed out by SharedPreferences must not be
        // modified; callers can edit the copy and save it through setNotifyChannels.
        return new java.util.HashSet<>(p(c).getStringSet("ntfCh", new java.util.HashSet<String>()));
    }
    public static void setNotifyChannels(Context c, java.util.Set<String> s) {
        p(c).edit().putStringSet("ntfCh", s).apply();
    }
    /**
     * Playback quality for the current network: its own quality for metered
     * or Wi-Fi networks, else the normal playback quality.
     * Data-saving mode clamps metered playback to <=360p.
     */
    public static int netQuality(Context c) {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A metered network reads qCell and any other network reads qWifi; -1 means no
            // per-network value is stored, so playQuality is used.
            int q = p(c).getInt(cm.isActiveNetworkMetered() ? "qCell" : "qWifi", -1);
            boolean metered = cm.isActiveNetworkMetered();
            if (q < 0) q = playQuality(c);
            // With data saver on a metered network, 0 or anything above 360 becomes 360: a stored
            // 720 returns 360 and a stored 240 stays 240. Any exception returns playQuality.
            if (metered && p(c).getBoolean("datasaver", false)
                    && (q == 0 || q > 360)) return 360;
            return q;
        } catch (Exception e) { return playQuality(c); }
    }
    /** Per-video speed, else the default speed. */
    public static float videoSpeed(Context c, String id) {
        return p(c).getFloat("spd_" + id, speed(c));
    }
    /** Per-video speed, else the per-channel one, else the default. */
    public static float videoSpeed(Context c, String id, String ch) {
        // The contains checks make a per-video value win over the channel one, so the 1f fallbacks
        // are never reached; a null or empty channel goes straight to the default speed.
        if (p(c).contains("spd_" + id)) return p(c).getFloat("spd_" + id, 1f);
        if (ch != null && !ch.isEmpty() && p(c).contains("spdc_" + ch))
            return p(c).getFloat("spdc_" + ch, 1f);
        return speed(c);
    }
    /** Adds watched milliseconds to today's total (key stat_yyyyMMdd). */
    public static void addWatch(Context c, long ms) {
        // The key uses the device's current local date, so adding 90000 ms twice on one day stores
        // 180000 under that day's key.
        String k = "stat_" + new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
                .format(new java.util.Date());
        p(c).edit().putLong(k, p(c).getLong(k, 0) + ms).apply();
    }

    /** Home grid columns. 0 = auto by width. */
    public static int homeCols(Context c) {
        // Auto mode gives 3 columns at 840 dp or wider, 2 from 600, and 1 below; with auto_cols
        // off it gives 1. A stored homeCols above 0 overrides this but is capped at 3, so 5
        // returns 3, while a 700 dp screen with no override returns 2.
        int auto = p(c).getBoolean("auto_cols", true)
                ? (c.getResources().getConfiguration().screenWidthDp >= 840 ? 3
                   : c.getResources().getConfiguration().screenWidthDp >= 600 ? 2 : 1)
                : 1;
        int v = p(c).getInt("homeCols", 0);
        return v > 0 ? Math.min(v, 3) : auto;
    }
    public static int theme(Context c) { return p(c).getInt("theme", 0); }
    public static boolean dark(Context c) { return theme(c) >= 1; }
    public static int accent(Context c) { return p(c).getInt("accent", 0xffff0000); }
    /** Blur thumbnails classified as NSFW. */
    public static boolean nsfwBlur(Context c) { return p(c).getBoolean("nsfwblur", true); }
    /** NSFW threshold, stored as a percentage (default 60). */
    public static float nsfwThreshold(Context c) { return p(c).getInt("nsfwthr", 60) / 100f; }

    /** Scheduled browsing window (hours of the day). */
    public static boolean schedOn(Context c) { return p(c).getBoolean("sched", false); }
    public static int schedStart(Context c) { return p(c).getInt("schedS", 2); }
    public static int schedEnd(Context c) { return p(c).getInt("schedE", 7); }
    public static boolean inWindow(Context c) {
        // With scheduling off, or with start equal to end, every hour counts as inside the window.
        if (!schedOn(c)) return true;
        int h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        int a = schedStart(c), b = schedEnd(c);
        if (a == b) return true;
        // The start hour is included and the end hour is not: the defaults 2 and 7 accept hours 2
        // through 6. When start is after end the window wraps past midnight, so 22 to 6 accepts 23
        // and 3 but not 12.
        return a < b ? (h >= a && h < b) : (h >= a || h < b);
    }
    public static boolean safe(Context c) { return p(c).getBoolean("safe", false); }
    /** Blocked words filter. */
    public static String blockWords(Context c) { return p(c).getString("words", ""); }
    public static int parallel(Context c) { return p(c).getInt("par", 3); }
    public static int pubMode(Context c) { return p(c).getInt("pubMode", 0); }
    public static String treeUri(Context c) { return p(c).getString("tree", ""); }
    public static int buffer(Context c) { return p(c).getInt("buf", 1); }
    public static boolean resume(Context c) { return p(c).getBoolean("resume", true); }
    public static boolean skipSilence(Context c) { return p(c).getBoolean("silence", false); }
    public static int threads(Context c) { return p(c).getInt("thr", 8); }
    public static boolean wifiOnly(Context c) { return p(c).getBoolean("wifi", false); }

    public static void setStr(Context c, String k, String v) { p(c).edit().putString(k, v).apply(); }

    public static void set(Context c, String k, int v) { p(c).edit().putInt(k, v).apply(); }

    public static void set(Context c, String k, boolean v) { p(c).edit().putBoolean(k, v).apply(); }
}
