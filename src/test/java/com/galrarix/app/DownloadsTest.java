/*
 * Checks DownloadsActivity's paused and failed tabs and how Tasks saves and restores tasks. task
 * builds a Tasks.T at 720p and registers it in the static Tasks.map. find walks the view tree
 * depth first for the first TextView whose text starts with a prefix. Because Tasks.map is static
 * and outlives a test, clear empties it before each test.
 */
package com.galrarix.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    Context c = RuntimeEnvironment.getApplication();
    @Before public void clear() { Tasks.map.clear(); }

    static Tasks.T task(String id, String title, String state, int pct) {
        Tasks.T t = new Tasks.T(); t.id = id; t.title = title; t.state = state; t.pct = pct; t.q = 720;
        Tasks.map.put(id, t); return t;
    }
    static View find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return v;
        // The search is depth first in child order, so the earliest match wins. Matching on a
        // prefix lets a test find a label with or without trailing text.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), prefix); if (f != null) return f; }
        return null;
    }

    @Test public void opensWithRestoredPausedAndFailedTasksInTheirTabs() {
        task("phoneRevw04", "مراجعة الموبايل", "paused", 40);
        task("cairoWalk10", "Cairo walk", "failed", 10).err = "HTTP 404";
        // Saving and then clearing the map makes the activity rebuild its tasks from storage, as
        // after a restart.
        Tasks.save(c); Tasks.map.clear();
        DownloadsActivity a = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // Idling lets anything the activity posted finish before the views are read.
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView();
        assertNotNull(find(root, "متوقفة (1)"));
        assertNotNull(find(root, "فشلت (1)"));
        // Rows show only for the selected tab, so the paused title is absent until its tab is
        // tapped.
        assertNull(find(root, "مراجعة الموبايل"));
        ((View) find(root, "متوقفة (1)").getParent()).performClick();
        assertNotNull(find(root, "مراجعة الموبايل"));
        // The paused row shows its percent and the task's q of 720.
        assertNotNull(find(root, "متوقف مؤقتًا عند 40% • 720p"));
        ((View) find(root, "فشلت (1)").getParent()).performClick();
        assertNotNull(find(root, "فشل: HTTP 404"));
        assertNull(find(root, "مراجعة الموبايل"));
    }

    @Test public void tasksSaveOnlyPausedAndFailedAndRestoreKeepsLiveOnes() {
        task("a", "running one", "running", 5);
        // seq is set only here, to show that a saved field comes back.
        task("b", "paused one", "paused", 50).seq = 7;
        Tasks.save(c); Tasks.map.clear();
        // A live task with the saved id is already in the map before restore.
        Tasks.T live = task("b", "live", "running", 60);
        Tasks.restore(c);
        assertEquals(1, Tasks.map.size());
        // restore keeps the live object instead of the saved copy. The size of 1 shows the running
        // task was never saved.
        assertSame(live, Tasks.map.get("b"));
        Tasks.map.clear(); Tasks.restore(c);
        assertEquals("paused", Tasks.map.get("b").state);
        assertEquals(7, Tasks.map.get("b").seq);
        // A task saved without an error comes back with an empty err, not null.
        assertEquals("", Tasks.map.get("b").err);
        assertNull(Tasks.map.get("a"));
    }
}
