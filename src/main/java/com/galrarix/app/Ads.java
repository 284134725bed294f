/*
 * The developer's house ads, read from res/raw/ads.json ({every, ads:[{id, tags, title, text,
 * url}]}); there is no ad server. feedEvery is the feed's spacing (0 with ads_on off). pick takes
 * the ads whose tags meet the interest profile, else the general ones (no tags), and of those the
 * least shown, counted per id under ad_shown. feedCard is a card that opens the ad's link.
 * contactDialog offers mail, the site and a copy of the address.
 */
package com.galrarix.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;

/** إعلانات المطوّر */
public final class Ads {
    private Ads() {}
    /**
     * Holds the parsed ads file for the life of the process once a read succeeds; it is read and
     * set only inside data(Context), under the class lock.
     */
    private static JSONObject data;

    static synchronized JSONObject data(Context c) {
        // A failed read or parse is logged and answered with an empty object that is not stored,
        // so the next call tries the file again; with that empty object, feedEvery gives 0 and
        // pick gives null.
        if (data == null) try { data = new JSONObject(Api.readAll(c.getResources().openRawResource(R.raw.ads))); }
        catch (Exception e) { U.logCrash(c, "ads", e); return new JSONObject(); }
        return data;
    }

    /**
     * The spacing comes from the file's every member only while the ads_on preference is on, which
     * is the default; a file without every also gives 0.
     */
    public static int feedEvery(Context c) { return S.p(c).getBoolean("ads_on", true) ? data(c).optInt("every", 0) : 0; }

    /**
     * Walks the ads once and keeps two candidates: the least shown ad with a tag in the interest
     * profile, and the least shown ad with no tags; the tagged one wins when there is one.
     * Example: A is tagged music and shown 3 times, B is tagged music and shown once, C is
     * untagged and shown 0 times, and the profile is {music}; best ends as B, gen as C, and B is
     * returned. An ad whose tags all miss the profile is never returned.
     */
    public static JSONObject pick(Context c, String slot, String exclude) {
        JSONArray a = data(c).optJSONArray("ads"); if (a == null) return null;
        Set<String> prof = Interests.profile(c);
        JSONObject seen = shownCounts(c), best = null, gen = null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject ad = a.optJSONObject(i); String id = ad.optString("id");
            // The ad given as exclude is skipped even when it is the only match.
            if (id.equals(exclude)) continue;
            JSONArray t = ad.optJSONArray("tags"); boolean meets = false;
            for (int k = 0; t != null && k < t.length(); k++) meets |= prof.contains(t.optString(k));
            // Strict less-than keeps the earlier ad on a tie, and ids absent from the counts read
            // as 0 shows.
            if (meets && (best == null || seen.optInt(id) < seen.optInt(best.optString("id")))) best = ad;
            if ((t == null || t.length() == 0) && (gen == null || seen.optInt(id) < seen.optInt(gen.optString("id")))) gen = ad;
        }
        return best != null ? best : gen;
    }

    public static View feedCard(Context c, JSONObject ad) {
        LinearLayout card = new LinearLayout(c); card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutDirection(U.dir());
        int p = U.dp(c, 14); card.setPadding(p, p, p, p);
        card.setBackground(U.rect(U.CHIP, U.dp(c, 12)));
        TextView tag = U.text(c, "إعلان", 11, Color.WHITE, true);
        tag.setBackground(U.rect(U.RED, U.dp(c, 4))); tag.setPadding(U.dp(c, 6), 0, U.dp(c, 6), 0);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); tl.bottomMargin = U.dp(c, 6);
        card.addView(tag, tl);
        card.addView(U.text(c, ad.optString("title"), 16, U.TEXT, true));
        card.addView(U.text(c, ad.optString("text"), 13, U.SUB, false));
        String url = ad.optString("url");
        card.setOnClickListener(v -> {
            // FLAG_ACTIVITY_NEW_TASK lets the link open when the view's context is not an
            // Activity; when no app takes the link, a short toast is shown instead.
            try { v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Exception e) { T.toast(v.getContext(), "مفيش تطبيق يفتح اللينك", Toast.LENGTH_SHORT).show(); }
        });
        LinearLayout box = new LinearLayout(c);
        int m = U.dp(c, 12); box.setPadding(m, U.dp(c, 4), m, U.dp(c, 16));
        box.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    static JSONObject shownCounts(Context c) {
        // A missing or unreadable ad_shown value reads as empty, so every count starts again from
        // 0.
        try { return new JSONObject(S.p(c).getString("ad_shown", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    public static void shown(Context c, JSONObject ad) {
        // Counts rise only here and never in pick, so pick's least-shown choice moves on only when
        // this is called each time a picked ad is shown.
        try { JSONObject o = shownCounts(c); String id = ad.optString("id"); o.put(id, o.optInt(id) + 1); S.setStr(c, "ad_shown", o.toString()); }
        catch (Exception e) { U.logCrash(c, "ad-shown", e); }
    }

    public static void contactDialog(Activity a, String title, String email, String url, String extra) {
        String[] items = {"ابعت إيميل: " + email, "افتح الموقع: " + url, "انسخ الإيميل"};
        // The item index w picks the action: 0 mails email with title as the subject and extra,
        // when non-null, as the body; 1 opens url; 2 copies email to the clipboard and confirms
        // with a toast. Any failing start ends in the one shared toast.
        U.dlg(a).setTitle(title).setItems(items, (d, w) -> {
            try {
                if (w == 0) { Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)).putExtra(Intent.EXTRA_SUBJECT, title);
                    if (extra != null) i.putExtra(Intent.EXTRA_TEXT, extra);
                    a.startActivity(i); }
                else if (w == 1) a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                else { ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("email", email));
                    T.toast(a, "اتنسخ: " + email, Toast.LENGTH_SHORT).show(); }
            } catch (Exception e) { T.toast(a, "مفيش تطبيق يفتحه", Toast.LENGTH_SHORT).show(); }
        }).setNegativeButton("إغلاق", null).show();
    }
}
