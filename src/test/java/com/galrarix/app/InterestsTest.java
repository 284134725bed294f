/*
 * Tests Interests. fromHistory turns a JSON history into categories once enough entries match,
 * tagsOf tags a title with each category at most once, and profile is empty when personal ads are
 * off. hist builds n entries of which the first hits have a football title.
 */
package com.galrarix.app;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterestsTest {
    /** hits entries about football, the rest of the n about nothing. */
    static JSONArray hist(int n, int hits) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) a.put(new JSONObject().put("title", i < hits ? "Football highlights" : "يوم عادي").put("channel", "قناة"));
        return a;
    }

    @Test public void thresholdsFollowTheHistorySize() throws Exception {
        // The hits needed grow with the history. 1 of 4 and 2 of 10 pass, but 1 of 10 does not,
        // and at 80 entries 4 hits fail while 5 pass.
        assertTrue(Interests.fromHistory(hist(4, 1)).contains("sports"));
        assertFalse(Interests.fromHistory(hist(10, 1)).contains("sports"));
        assertTrue(Interests.fromHistory(hist(10, 2)).contains("sports"));
        assertFalse(Interests.fromHistory(hist(80, 4)).contains("sports"));
        assertTrue(Interests.fromHistory(hist(80, 5)).contains("sports"));
        // A null history gives an empty set rather than an error.
        assertTrue(Interests.fromHistory(null).isEmpty());
    }

    @Test public void tagsMatchArabicAndEnglishOncePerCategory() {
        // Two kitchen words in one title still give the cooking tag only once.
        assertEquals("[cooking]", Interests.tagsOf("وصفة كشري في المطبخ").toString());
        assertEquals("[tech]", Interests.tagsOf("AI tools").toString());
        // Mail holds the letters ai inside a word, yet no tech tag results.
        assertTrue(Interests.tagsOf("Mail order").isEmpty());
    }

    @Test public void profileIsEmptyWhenPersonalAdsAreOff() {
        Context c = RuntimeEnvironment.getApplication();
        VideoItem v = new VideoItem(); v.id = "x"; v.title = "iPhone review";
        Store.addHistory(c, v);
        // The switch is turned off after a history entry exists, so the empty profile comes from
        // the setting, not from an empty history.
        S.set(c, "ads_personal", false);
        assertTrue(Interests.profile(c).isEmpty());
    }
}
