/*
 * Builds the download choice sheet for a video: asks for notification permission on Android 13 and
 * up, fetches player data off the UI thread when none is supplied, then lists audio and video
 * options with estimated sizes. Each option carries a quality code passed to DownloadService as
 * "q": a height for video, -1 for M4A, -2 for Opus, -3 for MP3. Picking an option first checks
 * whether the video already has a downloaded file and asks before downloading again. If building
 * the sheet throws, a fixed four-item list is shown instead.
 */
package com.galrarix.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * نافذة اختيار جودة التحميل (فيديو أو صوت) مع الحجم المتوقع لكل اختيار.
 */
final class DownloadDialog {
    private DownloadDialog() {}

    /**
     * Uses binary units: 1,572,864 bytes gives "1.5 MB" and 2,147,483,648 gives 2048 MB, shown as
     * "2.00 GB"; zero or negative gives the unknown-size label.
     */
    static String fmt(long b) {
        if (b <= 0) return "الحجم مش معروف";
        double mb = b / 1048576.0;
        if (mb >= 1024) return String.format(Locale.US, "%.2f GB", mb / 1024);
        return String.format(Locale.US, "%.1f MB", mb);
    }

    static void show(Activity a, String id, String title, Api.PlayerData known) {
        // The request result is not awaited; the sheet is built whether or not permission is
        // granted.
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                a.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1); } catch (Throwable nt) { U.logCrash(a, "notif-perm", nt); }
        if (known != null) { build(a, id, title, known); return; }
        T.toast(a, "بجيب الجودات المتاحة...", Toast.LENGTH_SHORT).show();
        // The network fetch runs on a plain thread; the result is posted back and dropped if the
        // activity is finishing.
        new Thread(() -> {
            try {
                Api.PlayerData pd = Api.player(id);
                a.runOnUiThread(() -> { if (!a.isFinishing()) build(a, id, title, pd); });
            } catch (Exception e) {
                a.runOnUiThread(() -> T.toast(a, "معرفتش أجيب الجودات، جرب تاني", Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private static void build(Activity a, String id, String title, Api.PlayerData pd) {
        // Throwable is caught so any failure while laying out the sheet falls back to the fixed
        // list.
        try { buildSheet(a, id, title, pd); } catch (Throwable er) {
            U.logCrash(a, "download-dialog", er);
            try { T.toast(a, "مشكلة في قايمة التحميل: " + er.getClass().getSimpleName() + ". جربت طريقة بديلة", Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
            fallback(a, id, title); }
    }

    /** قايمة بسيطة بجودات ثابتة لو النافذة الأساسية فشلت. */
    private static void fallback(Activity a, String id, String title) {
        try {
            final String[] names = {"فيديو 720p", "فيديو 360p", "صوت M4A", "صوت MP3"};
            // Codes match names by index.
            final int[] qs = {720, 360, -1, -3};
            U.dlg(a).setTitle("تحميل").setItems(names, (d, w) -> { start(a, id, title, qs[w]); }).show();
        } catch (Throwable er) { U.logCrash(a, "download-fallback", er); }
    }

    private static void start(Activity a, String id, String title, int q) {
        // منع التحميل المزدوج: لو الفيديو ده متحمل فعلاً، اسأل قبل ما تكرره.
        try { JSONArray dl = Store.downloads(a);
            for (int i = 0; i < dl.length(); i++) { JSONObject x = dl.optJSONObject(i);
                // Counts as a duplicate only while the stored file still exists, so a deleted
                // download restarts without asking.
                if (x != null && id.equals(x.optString("id")) && new File(x.optString("path")).exists()) {
                    U.dlg(a).setTitle("متحمل قبل كده").setMessage("الفيديو ده موجود في التحميلات. تحمّله تاني؟")
                        .setPositiveButton("حمّله تاني", (d, w) -> startNow(a, id, title, q))
                        .setNegativeButton("لأ", null).show(); return; } }
        } catch (Throwable dup) { U.logCrash(a, "dup-check", dup); }
        startNow(a, id, title, q);
    }
    private static void startNow(Activity a, String id, String title, int q) {
        try { Intent it = new Intent(a, DownloadService.class).putExtra("id", id)
                    .putExtra("title", title == null ? id : title).putExtra("q", q);
                a.startForegroundService(it);
                T.toast(a, "بدأ التحميل. تابعه من الإشعارات، وهتلاقيه في المكتبة > التحميلات", Toast.LENGTH_LONG).show();
        } catch (Throwable e) { U.logCrash(a, "download-start", e);
              T.toast(a, "معرفتش أبدأ التحميل: " + e.getClass().getSimpleName() + " " + e.getMessage(), Toast.LENGTH_LONG).show(); }
    }

    private static void buildSheet(Activity a, String id, String title, Api.PlayerData pd) {
        List<String> names = new ArrayList<>();
        List<Integer> qs = new ArrayList<>();

        // An unparsable length leaves secs at 0, which hides the duration and makes the MP3
        // estimate show the unknown-size label.
        int secs = 0; try { secs = Integer.parseInt(pd.lengthSec); } catch (Exception ignored) {}
        // Hours appear only from an hour up: 3725 s gives "1:02:05", 125 s gives "02:05".
        String dur = secs > 0 ? ((secs >= 3600 ? (secs / 3600) + ":" : "")
                + String.format(Locale.US, "%02d:%02d", (secs % 3600) / 60, secs % 60)) : "";
        Api.Stream am = Api.bestAudio(pd);
        Api.Stream ao = Api.bestOpus(pd);

        // الفيديو: نجمع كل الدقات من المسارات المدمجة والمنفصلة، ومنعرض نفس الدقة مرة واحدة.
        List<Integer> hs = new ArrayList<>();
        // Collects distinct heights from both stream lists, then sorts them tallest first.
        for (Api.Stream s : pd.videoOnly) if (s.height > 0 && !hs.contains(s.height)) hs.add(s.height);
        for (Api.Stream s : pd.muxed) if (s.height > 0 && !hs.contains(s.height)) hs.add(s.height);
        Collections.sort(hs, Collections.reverseOrder());

        for (int hh : hs) {
            Api.Stream v = Api.bestVideo(pd, hh);
            Api.Stream mx = Api.bestMuxed(pd, hh);
            // لا تعرض دقة لا يملك المصدر ملف بها فعلاً.
            if (v != null && v.height != hh) v = null;
            if (mx != null && mx.height != hh) mx = null;
            if (v == null && mx == null) continue;
            // Both streams now have height hh, so merging happens only when there is no muxed
            // stream at this height, the video-only stream's mime contains "mp4", and an audio
            // stream exists.
            boolean merge = v != null && am != null && v.mime != null && v.mime.contains("mp4")
                    && (mx == null || v.height > mx.height);
            // A height with only a non-MP4 video-only stream, or no audio to pair with it, is
            // skipped.
            if (!merge && mx == null) continue;
            // A merged row's size is video plus audio; a size of 0 shows the unknown-size label.
            long size = merge ? (v.size + am.size) : (mx != null ? mx.size : 0);
            Api.Stream ref = merge ? v : mx;
            String m = ref.mime == null ? "" : ref.mime;
            String codec = m.contains("avc1") ? "H.264" : m.contains("av01") ? "AV1" : m.contains("vp9") ? "VP9" : "";
            StringBuilder line = new StringBuilder("فيديو MP4 " + hh + "p");
            line.append("\n").append(fmt(size));
            if (ref.fps > 30) line.append(" • ").append(ref.fps).append("fps");
            if (!codec.isEmpty()) line.append(" • ").append(codec);
            line.append(merge ? " • فيديو وصوت مدموجين" : " • ملف واحد");
            names.add(line.toString()); qs.add(hh);
        }

        // MP3 size assumes 190 kbps: 240 s gives 240 × 190,000 / 8 = 5,700,000 bytes, about 5.4
        // MB; the cast to long avoids int overflow on long videos.
        names.add(0, "صوت MP3 (تحويل على الجهاز)\n~" + fmt((long)secs * 190000 / 8) + " • حوالي 190kbps • تقدير");
        qs.add(0, -3);
        // Audio rows are inserted at the front in the order MP3, M4A, Opus, with names and qs
        // inserted at the same index so they stay aligned.
        if (am != null) { names.add(1, "صوت M4A (AAC)\n" + fmt(am.size) + " • " + (am.bitrate / 1000) + "kbps • يشتغل على أي جهاز");
                          qs.add(1, -1); }
        if (ao != null) { names.add(am != null ? 2 : 1, "صوت Opus WebM\n" + fmt(ao.size) + " • " + (ao.bitrate / 1000) + "kbps • جودة عالية لحجم صغير");
                          qs.add(am != null ? 2 : 1, -2); }

        Dialog dg = new Dialog(a); dg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(U.rect(U.BG, U.dp(a, 22))); int pad = U.dp(a, 18); root.setPadding(pad, pad, pad, U.dp(a, 8));
        root.addView(U.text(a, "تحميل", 20, U.TEXT, true));
        // العنوان الفرعي: اسم الفيديو ومدته
        String sub = (title == null ? "" : title) + (dur.isEmpty() ? "" : "  •  " + dur);
        TextView st = U.text(a, sub, 12, U.SUB, false); st.setMaxLines(2); st.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(st);

        ScrollView sv = new ScrollView(a);
        LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL); sv.addView(col);
        String lastSec = "";
        for (int i = 0; i < names.size(); i++) {
            final int idx = i;
            String[] part = names.get(i).split("\n", 2);
            // A section heading is added each time the first line's prefix changes, which relies
            // on all audio rows coming before the video rows.
            String sec = part[0].startsWith("صوت") ? "صوت فقط" : "فيديو";
            if (!sec.equals(lastSec)) { lastSec = sec;
                TextView h = U.text(a, sec, 13, U.RED, true);
                h.setPadding(0, U.dp(a, 14), 0, U.dp(a, 4)); col.addView(h); }
            LinearLayout row = new LinearLayout(a); row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(U.rect(U.CHIP, U.dp(a, 12)));
            row.setPadding(U.dp(a, 14), U.dp(a, 10), U.dp(a, 14), U.dp(a, 10));
            row.addView(U.text(a, part[0], 15, U.TEXT, true));
            if (part.length > 1) row.addView(U.text(a, part[1], 12, U.SUB, false));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.setMargins(0, U.dp(a, 4), 0, U.dp(a, 4));
            // The dialog closes before start runs, because start may open a confirmation dialog of
            // its own.
            row.setOnClickListener(v -> { dg.dismiss(); start(a, id, title, qs.get(idx)); });
            col.addView(row, rp);
        }
        // Zero height with weight 1 lets the list fill the space between the header and the cancel
        // button.
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView cancel = U.text(a, "إلغاء", 14, U.SUB, true);
        cancel.setGravity(Gravity.CENTER); cancel.setPadding(0, U.dp(a, 12), 0, U.dp(a, 8));
        cancel.setOnClickListener(v -> dg.dismiss());
        root.addView(cancel);

        dg.setContentView(root);
        Window w = dg.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int sw = a.getResources().getDisplayMetrics().widthPixels;
        int sh = a.getResources().getDisplayMetrics().heightPixels;
        w.setLayout((int)(sw * 0.92f), (int)(sh * 0.82f)); // حجم ثابت كنسبة من الشاشة
        w.setGravity(Gravity.BOTTOM);
        dg.show();
    }
}
