/*
 * Switches the app to English with T.setLang under an ar device locale. It checks that settings
 * pages, dialogs, toasts and T.tr's translation of built messages come out in English and laid out
 * left to right. texts collects every non-empty text and hint in a view tree and records in bad
 * those holding a character from the Arabic block. english fails if any Arabic is left and returns
 * all texts for membership checks. The closing switch back to ar shows tr returning the message
 * unchanged.
 */
package com.galrarix.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Under an Arabic device locale, so that left to right has to come from the app's choice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ar")
public class EnglishTest {
    /**
     * U+0600 to U+06FF is the main Arabic block, and a single match marks a text as untranslated.
     */
    static final Pattern AR = Pattern.compile("[\u0600-\u06FF]");

    /** Every text and hint under v; the ones still holding Arabic go to bad. */
    static List<String> texts(View v, List<String> bad) {
        List<String> all = new ArrayList<>();
        // The hint is checked as well as the text, since a placeholder is also shown to the user.
        if (v instanceof TextView) for (CharSequence s : new CharSequence[]{((TextView) v).getText(), ((TextView) v).getHint()})
            if (s != null && s.length() > 0) { all.add(s.toString()); if (AR.matcher(s).find()) bad.add(s.toString()); }
        // The recursion shares one bad list, filled in place, while each call returns its own
        // texts for the caller to merge.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(texts(((ViewGroup) v).getChildAt(i), bad));
        return all;
    }
    static List<String> english(SettingsActivity a) {
        List<String> bad = new ArrayList<>(), all = texts(a.getWindow().getDecorView(), bad);
        assertTrue("Arabic left: " + bad, bad.isEmpty());
        return all;
    }

    @Test public void settingsDialogsToastsAndBuiltTextsInEnglish() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        T.setLang(a, "en");
        // The first activity only supplies a context for setLang. This second one is created after
        // the choice is saved, and it is the one checked.
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.LAYOUT_DIRECTION_LTR, U.dir());
        // Both the static U.dir and the laid-out container report LTR.
        assertEquals(View.LAYOUT_DIRECTION_LTR, ((View) a.box.getParent().getParent()).getLayoutDirection());
        List<String> hub = english(a);
        assertTrue(hub.toString(), hub.contains("Settings") && hub.contains("Appearance") && hub.contains("Theme, color, home layout"));

        // The subpage opens inside the same box, so the next english call checks the page now
        // shown.
        SettingsTest.row(a.box, "Appearance").performClick();
        List<String> look = english(a);
        // The notes in parentheses show that built strings are translated as a whole, not only
        // fixed labels.
        assertTrue(look.toString(), look.contains("Accent color") && look.contains("0 hidden items, tap to clear")
                && look.contains("Classic (light) (reopen the app after changing)") && look.contains("Normal (100%) (reopen screens after changing)"));

        SettingsTest.row(a.box, "Accent color").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Red", d.getListView().getAdapter().getItem(0).toString());
        // The dialog's direction is read only after idling lets the dialog lay out.
        ShadowLooper.idleMainLooper();
        assertEquals(View.LAYOUT_DIRECTION_LTR, d.getWindow().getDecorView().getLayoutDirection());
        d.dismiss();
        SettingsTest.row(a.box, "Clear the «Not interested» list").performClick();
        assertEquals("List cleared", ShadowToast.getTextOfLatestToast());

        // Back returns from the subpage to the hub, where Your data is a row.
        a.onBackPressed();
        SettingsTest.row(a.box, "Your data").performClick();
        SettingsTest.row(a.box, "Watch statistics").performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        // Each statistics line keeps its number, all 0 on fresh storage, while its words are
        // translated.
        assertEquals("Today: 0 min\nLast 7 days: 0 min\nTotal: 0 min\nVideos in history: 0",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // Pieces with a name or a message between them; entries inside a word ("لا") or among the
        // words of a name ("دقيقة") stay.
        assertEquals("Saved to Watch later", T.tr(a, "اتحفظ في " + "شاهد لاحقًا"));
        assertEquals("Saved to لاعبين في دقيقة", T.tr(a, "اتحفظ في " + "لاعبين في دقيقة"));
        // Numbers, MB and the bullets pass through, each word around them is translated, and the
        // Arabic time units become m and s.
        assertEquals("Downloading 5% • 1.0 MB/s • 2.0 MB of 4.0 MB • ETA 1m 5s", T.tr(a, "بيحمّل 5% • 1.0 MB/ث • 2.0 MB من 4.0 MB • باقي 1د 5ث"));
        assertEquals("Failed: This format isn't available for this video", T.tr(a, "فشل: " + "الصيغة دي مش متاحة للفيديو ده"));
        // Wellbeing.fmt(65 × 60000 ms) gives a duration that reads 1 h 5 m once translated inside
        // the longer sentence.
        assertEquals("You watched 1 h 5 m today, which is the limit you set", T.tr(a, "اتفرجت " + Wellbeing.fmt(65 * 60000L) + " النهارده، وده الحد اللي حددته"));
        // The count stays in place, and the noun after it becomes plural in English.
        assertEquals("Added 3 subscriptions", T.tr(a, "اتضاف " + 3 + " اشتراك"));
        T.setLang(a, "ar");
        assertEquals("اتضاف 3 اشتراك", T.tr(a, "اتضاف " + 3 + " اشتراك"));
    }
}
