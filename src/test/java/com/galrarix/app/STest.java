/*
 * Exercises the preference-driven lookups on S under Robolectric. Each test writes values through
 * S.set, then checks what S returns against the network type, audio outputs, clock or screen width
 * the test has set up. All tests share the application context c. Within a test, each step builds
 * on the settings left by earlier steps, so reordering lines changes what must be expected.
 */
package com.galrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class STest {
    Context c = RuntimeEnvironment.getApplication();
    /**
     * Makes the connectivity shadow report a connected, available network of the given
     * ConnectivityManager type as the active one, so later calls see Wi-Fi or mobile.
     */
    void net(int type) {
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test public void netQualityUsesThePerNetworkValueAndDataSaverCapsMetered() {
        S.set(c, "playQ", 720); S.set(c, "qWifi", 1080);
        net(ConnectivityManager.TYPE_WIFI); assertEquals(1080, S.netQuality(c));
        net(ConnectivityManager.TYPE_MOBILE); assertEquals(720, S.netQuality(c));
        S.set(c, "datasaver", true); assertEquals(360, S.netQuality(c));
        S.set(c, "qCell", 240); assertEquals(240, S.netQuality(c));
        S.set(c, "qCell", 0); assertEquals(360, S.netQuality(c));
        // Back on Wi-Fi, data saver is expected to have no effect, so the qWifi value 1080 returns
        // even though datasaver is still true.
        net(ConnectivityManager.TYPE_WIFI); assertEquals(1080, S.netQuality(c));
    }

    @Test public void backgroundModes() {
        assertTrue(S.background(c));
        S.set(c, "bg", false); assertFalse(S.background(c));
        S.set(c, "bgmode", 0); assertTrue(S.background(c));
        S.set(c, "bgmode", 2); assertFalse(S.background(c));
        // Adding a Bluetooth A2DP output turns the bgmode 2 answer from false to true. With the
        // same device still present, bgmode 1 is then expected to give false.
        shadowOf((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).addOutputDevice(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), false);
        assertTrue(S.background(c));
        S.set(c, "bgmode", 1); assertFalse(S.background(c));
    }

    @Test public void inWindowWrapsPastMidnight() {
        assertTrue(S.inWindow(c));
        S.set(c, "sched", true);
        // The window is set relative to the current hour h. For example, with h = 10, start 10 and
        // end 9 wraps past midnight and is expected to contain 10. Start 12 and end 11 also
        // contains 10. Start 11 and end 10 does not. Start 11 and end 11 (equal) is expected to
        // count as inside.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        S.set(c, "schedS", h); S.set(c, "schedE", (h + 23) % 24); assertTrue(S.inWindow(c));
        S.set(c, "schedS", (h + 2) % 24); S.set(c, "schedE", (h + 1) % 24); assertTrue(S.inWindow(c));
        S.set(c, "schedS", (h + 1) % 24); S.set(c, "schedE", h); assertFalse(S.inWindow(c));
        S.set(c, "schedE", (h + 1) % 24); assertTrue(S.inWindow(c));
    }

    @Test public void homeColsByWidthUnlessSet() {
        // Widths 400, 700 and 900 dp are expected to give 1, 2 and 3 columns. With auto_cols off
        // and no homeCols stored, the answer is 1. A stored 5 is expected to come back as 3, and a
        // stored 2 as 2.
        RuntimeEnvironment.setQualifiers("w400dp"); assertEquals(1, S.homeCols(c));
        RuntimeEnvironment.setQualifiers("w700dp"); assertEquals(2, S.homeCols(c));
        RuntimeEnvironment.setQualifiers("w900dp"); assertEquals(3, S.homeCols(c));
        S.set(c, "auto_cols", false); assertEquals(1, S.homeCols(c));
        S.set(c, "homeCols", 5); assertEquals(3, S.homeCols(c));
        S.set(c, "homeCols", 2); assertEquals(2, S.homeCols(c));
    }
}
