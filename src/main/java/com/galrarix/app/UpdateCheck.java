/*
 * The update check: reads the JSON at update_url ({versionCode, versionName, apk}), and when its
 * versionCode is above the installed one offers to download the apk into the cache and hands it
 * to the installer through the FileProvider. Manual checks also say "no update" or the failure.
 */
package com.galrarix.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** فحص التحديث */
public final class UpdateCheck {
    private UpdateCheck() {}
    /**
     * Used when no "update_url" is stored; a stored empty string turns the check off instead.
     */
    static final String DEF = "https://updates.galrarix.example/update.json";

    public static void check(Activity a, boolean manual) {
        String u = S.p(a).getString("update_url", DEF);
        if (u.isEmpty()) { if (manual) T.toast(a, "رابط ملف التحديث لسه مش متحدد", Toast.LENGTH_SHORT).show(); return; }
        // The network read runs off the UI thread, and everything that touches the activity is
        // posted back through runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject o;
                try (InputStream in = new URL(u).openStream()) { o = new JSONObject(Api.readAll(in)); }
                // getInt throws when versionCode is missing, so such a file counts as a failed
                // check.
                int vc = o.getInt("versionCode"); String apk = o.optString("apk");
                a.runOnUiThread(() -> {
                    // The activity may have closed while the request ran, and a dialog on it would
                    // fail.
                    if (a.isFinishing()) return;
                    // For example, installed 12 and file 13 with an apk link offers the update;
                    // 12, or an empty link, only tells a manual check there is none.
                    if (vc > U.versionCode(a) && !apk.isEmpty())
                        U.dlg(a).setTitle("فيه تحديث جديد").setMessage("الإصدار " + o.optString("versionName") + " متاح. تحمّله وتثبّته؟")
                                .setPositiveButton("حمّل وثبّت", (d, w) -> install(a, apk)).setNegativeButton("بعدين", null).show();
                    else if (manual) T.toast(a, "مفيش تحديث، إنت على آخر إصدار", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                if (manual) a.runOnUiThread(() -> T.toast(a, "فشل فحص التحديث: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    static void install(Activity a, String apk) {
        T.toast(a, "بيحمّل التحديث...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                // There is one fixed cache name, overwritten each time, so repeated updates leave
                // a single file.
                File f = new File(a.getCacheDir(), "update.apk");
                try (InputStream in = new URL(apk).openStream()) { Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING); }
                // getUriForFile throws unless the authority names a configured FileProvider; that
                // error lands in the failure toast below.
                Intent i = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(FileProvider.getUriForFile(a, "com.galrarix.app.fp", f), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                a.runOnUiThread(() -> a.startActivity(i));
            } catch (Exception e) {
                // Unlike check, failures here are always shown, since the user chose to install.
                a.runOnUiThread(() -> T.toast(a, "فشل تحميل التحديث: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
