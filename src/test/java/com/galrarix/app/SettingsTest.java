package com.galrarix.app;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test public void hubOpens() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(a.getWindow().getDecorView());
    }
}
