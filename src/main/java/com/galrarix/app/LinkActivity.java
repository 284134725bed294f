/*
 * Receives shared text or tapped links, extracts an 11-character video id and an optional start
 * time, and opens the player with them. The activity never shows a screen and always finishes.
 */
package com.galrarix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** استقبال روابط يوتيوب من أي تطبيق (مشاركة/ضغط على رابط) وفتحها في مشغّلنا */
public class LinkActivity extends Activity {
    /**
     * The id is the 11 characters after youtu.be/, a v= parameter, or /shorts/, /live/ or /embed/;
     * youtu.be/abcdefghijk?t=90 gives abcdefghijk.
     */
    static final Pattern ID = Pattern.compile("(?:youtu\\.be/|[?&]v=|/shorts/|/live/|/embed/)([A-Za-z0-9_-]{11})");

    static String extractId(String s) {
        if (s == null) return null;
        Matcher m = ID.matcher(s);
        return m.find() ? m.group(1) : null;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            String txt = null; Intent i = getIntent();
            // A share carries the link in EXTRA_TEXT; a tapped link arrives as the data URI.
            if (Intent.ACTION_SEND.equals(i.getAction())) txt = i.getStringExtra(Intent.EXTRA_TEXT);
            else if (i.getData() != null) txt = i.getData().toString();
            String id = extractId(txt);
            if (id == null) { T.toast(this, "مش لينك فيديو يوتيوب", Toast.LENGTH_SHORT).show(); }
            else {
                // توقيت اختياري ?t=90
                int sec = 0;
                try {
                    // Text not starting with http is wrapped as the query of a dummy URL so that a
                    // t parameter in it can still be read.
                    String q = txt.startsWith("http") ? Uri.parse(txt).getQueryParameter("t")
                                                     : Uri.parse("https://x/?" + txt).getQueryParameter("t");
                    // Each number counts in its unit, so "90", "90s" and "1m30s" give 90. An int
                    // overflow throws and is caught.
                    Matcher u = Pattern.compile("(\\d+)([hms]?)").matcher(q == null ? "" : q);
                    while (u.find()) sec += Integer.parseInt(u.group(1))
                            * ("h".equals(u.group(2)) ? 3600 : "m".equals(u.group(2)) ? 60 : 1);
                } catch (Throwable ig) {}
                Intent in = new Intent(this, PlayerActivity.class)
                    .putExtra("id", id).putExtra("title", "").putExtra("channel", "");
                if (sec > 0) in.putExtra("startSec", sec);
                startActivity(in);
            }
        } catch (Throwable t) { U.logCrash(this, "link", t); }
        finish();
    }
}
