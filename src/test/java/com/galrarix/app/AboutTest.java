/*
 * Opens AboutActivity through Robolectric, with or without a "mode" extra, and checks which rows
 * end up in its box, using SettingsTest.row and SettingsTest.has to find rows by their text. In
 * app mode it lists screens and settings categories and has no mail row; with no extra it shows
 * contact rows whose taps start mail and browser intents.
 */
package com.galrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * A null mode leaves the extra out entirely, which is the case the second test covers; setup()
     * runs the activity through its start-up calls, so box is filled before it is returned.
     */
    static AboutActivity open(String mode) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class);
        if (mode != null) it.putExtra("mode", mode);
        return Robolectric.buildActivity(AboutActivity.class, it).setup().get();
    }

    @Test public void appModeListsScreensAndSettingsCategories() {
        AboutActivity a = open("app");
        SettingsTest.row(a.box, "مدير التحميلات");
        SettingsTest.row(a.box, "الخصوصية والمحتوى والإشعارات");
        SettingsTest.row(a.box, "سرعة، تشغيل تلقائي، صفحة المشغل");
        assertFalse(SettingsTest.has(a.box, AboutActivity.MAIL));
    }

    @Test public void noExtraShowsTheContactAndTapsOpenMailAndSite() {
        AboutActivity a = open(null);
        SettingsTest.row(a.box, "contact@galrarix.example").performClick();
        // getNextStartedActivity hands back started intents in order, so each one is read right
        // after its click.
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, it.getAction());
        assertEquals("mailto:contact@galrarix.example", it.getDataString());
        SettingsTest.row(a.box, "https://galrarix.example").performClick();
        it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://galrarix.example", it.getDataString());
        assertFalse(SettingsTest.has(a.box, "مدير التحميلات"));
    }
}
