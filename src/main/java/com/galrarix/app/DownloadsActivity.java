/*
 * Shows a downloads manager with four tabs: active (running plus queued), paused, completed and
 * failed. Active, paused and failed tasks come from the in-memory Tasks.map, split by their state
 * string. Completed files come from Store.downloads, filtered to files that still exist. A Handler
 * tick rebuilds every view and saves the tasks about every 900 ms while the activity is resumed.
 * Buttons only set flags on a task, change the map or Store, or hand the task to DownloadService;
 * the next render reflects the change.
 */
package com.galrarix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class DownloadsActivity extends Activity {
    /**
     * Tab labels in index order; the index is also the number bucket() returns for a state, and
     * index 2 is filled from done() instead.
     */
    static final String[] NAMES = {"بيحمّل", "متوقفة", "اكتملت", "فشلت"};
    /**
     * tabs holds the tab strip, topActs the per-tab bulk actions and summary, and box the list;
     * all three are cleared and refilled on each render.
     */
    private LinearLayout tabs, topActs, box;
    /**
     * Selected tab index; render() picks the branch by it, and any value other than 0, 1 or 3
     * falls through to the completed-files branch.
     */
    private int tab = 0;
    private final Handler ui = new Handler();
    /**
     * Re-posts itself after each render, so refreshing continues until onPause removes it; the
     * onResume/onPause pair keeps ticks from running while the screen is hidden.
     */
    private final Runnable tick = new Runnable() { public void run() { safeRender(); ui.postDelayed(this, 900); } };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(U.BG); root.setLayoutDirection(U.dir());
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = new ImageView(this); back.setImageResource(R.drawable.ic_back); back.setColorFilter(U.TEXT);
        back.setPadding(U.dp(this, 12), U.dp(this, 12), U.dp(this, 12), U.dp(this, 12));
        back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(U.dp(this, 48), U.dp(this, 48)));
        bar.addView(U.text(this, "مدير التحميلات", 20, U.TEXT, true));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(this, 56)));
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(this); hs.addView(tabs); root.addView(hs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(this, 44)));
        topActs = new LinearLayout(this); topActs.setPadding(U.dp(this, 12), U.dp(this, 6), U.dp(this, 12), U.dp(this, 6));
        root.addView(topActs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView sv = new ScrollView(this); box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); sv.addView(box);
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root); U.chrome(this);
        // Restores persisted tasks before the first tick renders, so the counts and lists are
        // filled on first display.
        Tasks.restore(this);
        // An optional "tab" extra selects the starting tab; -1 (absent) or any negative value
        // keeps tab 0.
        int st = getIntent().getIntExtra("tab", -1); if (st >= 0) tab = st;
    }
    /**
     * post rather than postDelayed makes the first render happen right away on resume.
     */
    @Override protected void onResume() { super.onResume(); ui.post(tick); MiniBar.attach(this); }
    @Override protected void onPause() { super.onPause(); ui.removeCallbacks(tick); }

    /**
     * Builds a pill-shaped action button with an end margin so consecutive buttons in a row are
     * spaced 8dp apart.
     */
    private TextView btn(String t, View.OnClickListener c) {
        TextView b = U.text(this, t, 13, U.TEXT, true);
        b.setBackground(U.rect(U.CHIP, U.dp(this, 16))); b.setGravity(Gravity.CENTER);
        b.setPadding(U.dp(this, 14), 0, U.dp(this, 14), 0); b.setOnClickListener(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, U.dp(this, 32));
        lp.setMarginEnd(U.dp(this, 8)); b.setLayoutParams(lp); return b;
    }

    /**
     * Formats bytes in binary units: 1572864 gives 1.5 MB, and 1610612736 is 1536 MB, which
     * reaches the 1024 threshold and gives 1.50 GB. Zero or negative gives a dash. Locale.US keeps
     * the decimal point a dot regardless of device locale.
     */
    static String sz(long b) { if (b <= 0) return "—"; double mb = b / 1048576.0; return mb >= 1024 ? String.format(java.util.Locale.US, "%.2f GB", mb / 1024) : String.format(java.util.Locale.US, "%.1f MB", mb); }
    /**
     * Formats seconds as hours+minutes, minutes+seconds, or seconds alone; 3725 gives 1 hour 2
     * minutes (seconds dropped), 125 gives 2 minutes 5 seconds. Zero or negative gives a dash.
     */
    static String eta(long s) { if (s <= 0) return "—"; return s >= 3600 ? (s / 3600) + "س " + ((s % 3600) / 60) + "د" : s >= 60 ? (s / 60) + "د " + (s % 60) + "ث" : s + "ث"; }
    /**
     * Negative quality codes name audio formats (-1 M4A, -2 Opus, -3 MP3); any other value is
     * shown as a video height such as 720p.
     */
    static String qn(int q) { return q == -1 ? "صوت M4A" : q == -3 ? "صوت MP3" : q == -2 ? "صوت Opus" : q + "p"; }

    /** Resets the task's state and hands it to the foreground download service. */
    private void start(Tasks.T t) {
        // Clears the stop flags and the previous error, and zeroes speed and lastTs so the speed
        // reading starts fresh for the new run.
        t.pause = false; t.cancel = false; t.err = null; t.speed = 0; t.lastTs = 0;
        try {
            Intent it = new Intent(this, DownloadService.class).putExtra("id", t.id).putExtra("title", t.title).putExtra("q", t.q);
            startForegroundService(it);
        } catch (Throwable x) { U.logCrash(this, "mgr-start", x); T.toast(this, "معرفتش أكمل: " + x.getClass().getSimpleName(), Toast.LENGTH_LONG).show(); }
    }

    /** Renders the screen and saves the tasks; failures are logged instead of crashing. */
    private void safeRender() { try { render(); Tasks.save(this); } catch (Throwable x) { U.logCrash(this, "downloads-render", x); } }

    /**
     * Maps each task's state to a tab number: running/queued to 0, paused to 1, failed to 3; any
     * other state gets -1 and appears in no tab.
     */
    private List<Tasks.T> bucket(int wanted) {
        java.util.ArrayList<Tasks.T> out = new java.util.ArrayList<>();
        // queued+running share the queue order so ↑↓ can reshuffle them
        for (Tasks.T t : Tasks.map.values()) {
            int b = "running".equals(t.state) || "queued".equals(t.state) ? 0 : "paused".equals(t.state) ? 1 : "failed".equals(t.state) ? 3 : -1;
            if (b == wanted) out.add(t);
        }
        // Sorting by seq gives the queue order; moveTask changes this order by swapping seq
        // values.
        Collections.sort(out, (x, y) -> Long.compare(x.seq, y.seq));
        return out;
    }
    /**
     * Walks the stored download list from its last entry to its first, so completed files show in
     * reverse stored order.
     */
    private List<JSONObject> done() {
        java.util.ArrayList<JSONObject> out = new java.util.ArrayList<>();
        org.json.JSONArray dl = Store.downloads(this);
        // Entries whose file is gone from disk are skipped, which also keeps them out of the tab
        // count and the size total.
        for (int i = dl.length() - 1; i >= 0; i--) { JSONObject o = dl.optJSONObject(i); if (o != null && new File(o.optString("path")).exists()) out.add(o); }
        return out;
    }

    /** Rebuilds the tab strip, the top actions and the list for the current tab; runs on every tick. */
    private void render() {
        // Counts are computed before the list is drawn so every tab label can show its count; zero
        // counts are left off the label.
        int[] counts = {bucket(0).size(), bucket(1).size(), done().size(), bucket(3).size()};
        tabs.removeAllViews();
        for (int i = 0; i < NAMES.length; i++) {
            final int idx = i;
            TextView t = U.text(this, NAMES[i] + (counts[i] > 0 ? " (" + counts[i] + ")" : ""), 14, i == tab ? U.TEXT : U.SUB, i == tab);
            t.setGravity(Gravity.CENTER); t.setPadding(U.dp(this, 16), 0, U.dp(this, 16), 0);
            FrameLayout cell = new FrameLayout(this); cell.addView(t, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The selected tab gets a 3dp red underline pinned to the bottom of its cell.
            if (i == tab) { View ul = new View(this); ul.setBackgroundColor(U.RED); cell.addView(ul, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(this, 3), Gravity.BOTTOM)); }
            // Tab clicks re-render immediately rather than waiting up to 900 ms for the next tick.
            cell.setOnClickListener(v -> { tab = idx; safeRender(); });
            tabs.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        topActs.removeAllViews(); box.removeAllViews();
        if (tab == 0) {
            List<Tasks.T> list = bucket(0);
            // total speed across the running tasks
            long totalSpd = 0; for (Tasks.T t : list) if ("running".equals(t.state)) totalSpd += t.speed;
            if (!list.isEmpty()) {
                // The bulk actions call bucket(0) again at click time, so they act on the tasks
                // present then, not on the list from this render.
                topActs.addView(btn("إيقاف الكل", v -> { for (Tasks.T t : bucket(0)) t.pause = true; }));
                // Cancel-all only sets each task's cancel flag, after a confirmation dialog; tasks
                // stay in the map until something else removes them.
                topActs.addView(btn("إلغاء الكل", v -> U.dlg(this).setMessage("إلغاء كل التحميلات الشغالة؟").setPositiveButton("إلغاء الكل", (d, w) -> { for (Tasks.T t : bucket(0)) t.cancel = true; }).setNegativeButton("لأ", null).show()));
                topActs.addView(U.text(this, "السرعة الكلية " + sz(totalSpd) + "/ث", 12.5f, U.SUB, false));
            }
            // Returning on an empty list leaves topActs empty, because the action buttons above
            // are only added for a non-empty list.
            if (list.isEmpty()) { box.addView(U.centered(this, "مفيش تحميلات شغالة دلوقتي.\nافتح فيديو واضغط «تحميل».")); return; }
            int i = 0; for (Tasks.T t : list) { i++; box.addView(card(t, i)); }
        } else if (tab == 1) {
            List<Tasks.T> list = bucket(1);
            // Resume-all sends every paused task back through start(), which resets its flags and
            // restarts the service.
            if (!list.isEmpty()) topActs.addView(btn("استئناف الكل", v -> { for (Tasks.T t : bucket(1)) start(t); }));
            // Paused tasks are not transferring, so cancelling them removes them from the map
            // directly instead of setting a flag.
            if (!list.isEmpty()) topActs.addView(btn("إلغاء الكل", v -> { for (Tasks.T t : bucket(1)) Tasks.map.remove(t.id); }));
            if (list.isEmpty()) { box.addView(U.centered(this, "مفيش تحميلات متوقفة.")); return; }
            int i = 0; for (Tasks.T t : list) { i++; box.addView(card(t, i)); }
        } else if (tab == 3) {
            List<Tasks.T> list = bucket(3);
            // Retry-all restarts every failed task through start(); clear-all on the next line
            // removes them from the map.
            if (!list.isEmpty()) topActs.addView(btn("إعادة محاولة الكل", v -> { for (Tasks.T t : bucket(3)) start(t); }));
            if (!list.isEmpty()) topActs.addView(btn("مسح الكل", v -> { for (Tasks.T t : bucket(3)) Tasks.map.remove(t.id); }));
            if (list.isEmpty()) { box.addView(U.centered(this, "مفيش تحميلات فاشلة 👍")); return; }
            int i = 0; for (Tasks.T t : list) { i++; box.addView(card(t, i)); }
        } else {
            List<JSONObject> list = done();
            // Sums the current on-disk sizes of the listed files for the summary line.
            long total = 0; for (JSONObject o : list) total += new File(o.optString("path")).length();
            if (list.isEmpty()) { box.addView(U.centered(this, "مفيش تحميلات مكتملة لسه.")); return; }
            topActs.addView(U.text(this, list.size() + " ملف • المساحة المستخدمة " + sz(total), 13, U.SUB, false));
            topActs.addView(btn("تحميل ذكي الآن", v -> {
                try {
                    // Asks SmartDl to start up to 3 downloads; the returned count picks between
                    // the started message and the nothing-new message.
                    int started = SmartDl.run(this, 3);
                    T.toast(this, started > 0 ? "بدأ تحميل " + started + " من الطابور وشاهد لاحقًا" : "مفيش حاجة جديدة في الطابور أو شاهد لاحقًا", Toast.LENGTH_LONG).show();
                    safeRender();
                } catch (Throwable x) { U.logCrash(this, "smartdl-btn", x); }
            }));
            topActs.addView(btn("اقتراحات تنظيف", v -> { try { cleanup(list); } catch (Throwable x) { U.logCrash(this, "cleanup", x); } }));
            // Date format for the saved ts, e.g. 3/7 14:05, formatted with an Arabic locale.
            SimpleDateFormat sdf = new SimpleDateFormat("d/M HH:mm", new java.util.Locale("ar"));
            for (JSONObject o : list) {
                String path = o.optString("path");
                LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
                TextView title = U.text(this, o.optString("title"), 15, U.TEXT, true);
                title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); row.addView(title);
                // A .mp4 path is labelled as video and any other extension as audio; the date part
                // is added only when ts is positive.
                row.addView(U.text(this, (path.endsWith(".mp4") ? "فيديو" : "صوت") + " • " + sz(new File(path).length()) + (o.optLong("ts") > 0 ? " • " + sdf.format(new java.util.Date(o.optLong("ts"))) : ""), 12.5f, U.SUB, false));
                LinearLayout acts = new LinearLayout(this); acts.setPadding(0, U.dp(this, 8), 0, 0);
                acts.addView(btn("تشغيل", v -> { try { startActivity(new Intent(this, PlayerActivity.class).putExtra("id", o.optString("id")).putExtra("title", o.optString("title")).putExtra("localPath", path)); } catch (Throwable x) { U.logCrash(this, "mgr-play", x); } }));
                acts.addView(btn("فتح بتطبيق تاني", v -> { try {
                    // The authority string must match a FileProvider declared for this app, or
                    // getUriForFile throws and the catch shows the failure toast.
                    Uri u = androidx.core.content.FileProvider.getUriForFile(this, "com.galrarix.app.fp", new File(path));
                    // The read-permission flag lets the chosen external app open the content URI.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW).setDataAndType(u, path.endsWith(".mp4") ? "video/*" : "audio/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), T.tr(this, "فتح بـ")));
                } catch (Throwable x) { U.logCrash(this, "open-ext", x); T.toast(this, "معرفتش أفتح الملف بتطبيق تاني", Toast.LENGTH_SHORT).show(); } }));
                // Deletion goes through Store.removeDownload by path and then re-renders so the
                // row and counts update at once.
                acts.addView(btn("حذف", v -> U.dlg(this).setMessage("حذف الملف من الجهاز؟").setPositiveButton("حذف", (d, w) -> { Store.removeDownload(this, path); safeRender(); }).setNegativeButton("لأ", null).show()));
                row.addView(acts); box.addView(withThumb(o.optString("id"), row, !path.endsWith(".mp4")));
            }
        }
    }

    /** Offers to delete completed downloads that were watched or are older than 30 days. */
    private void cleanup(List<JSONObject> list) {
        List<JSONObject> cand = new java.util.ArrayList<>(); long reclaim = 0; long now = System.currentTimeMillis();
        for (JSONObject o : list) {
            File f = new File(o.optString("path"));
            // A file counts as old when ts is set and more than 30 days have passed; the L suffix
            // keeps 30 × 86400000 = 2592000000 from overflowing int.
            boolean old = o.optLong("ts") > 0 && now - o.optLong("ts") > 30L * 86400000;
            boolean seen = Queue.watched(this, o.optString("id"));
            // Only files that still exist and are old or watched become candidates, and their
            // sizes add up to the reclaimable total shown in the title.
            if (f.exists() && (old || seen)) { cand.add(o); reclaim += f.length(); }
        }
        if (cand.isEmpty()) { T.toast(this, "مفيش حاجة مقترحة للتنظيف (مفيش ملفات اتشافت أو أقدم من 30 يوم)", Toast.LENGTH_LONG).show(); return; }
        String[] labels = new String[cand.size()]; boolean[] chk = new boolean[cand.size()];
        // Each label shows title and size, and every candidate starts checked.
        for (int i = 0; i < labels.length; i++) { labels[i] = cand.get(i).optString("title") + " • " + sz(new File(cand.get(i).optString("path")).length()); chk[i] = true; }
        U.dlg(this).setTitle("ممكن توفر " + sz(reclaim) + " (اتشافت أو أقدم من 30 يوم)")
            .setMultiChoiceItems(labels, chk, (d, w, ch) -> chk[w] = ch)
            .setPositiveButton("احذف المحدد", (d, w) -> {
                // The checklist listener keeps chk in sync with the dialog, so only items still
                // checked when confirming are deleted.
                for (int i = 0; i < chk.length; i++) if (chk[i]) Store.removeDownload(this, cand.get(i).optString("path"));
                safeRender();
            }).setNegativeButton("إلغاء", null).show();
    }
    /** Swaps the queue order of a task with its neighbour in the active list. */
    private void moveTask(Tasks.T t, int dir) {
        try {
            List<Tasks.T> list = bucket(0);
            // Works on the combined running+queued order, so a queued task can swap seq with a
            // running neighbour. Moves past either end are ignored.
            int i = list.indexOf(t), j = i + dir; if (i < 0 || j < 0 || j >= list.size()) return;
            // Swapping seq values reorders the pair on the next sort; e.g. seqs 5, 7, 9 with the
            // last moved up become 5, 9, 7 by position, so the former third item sorts second.
            Tasks.T o = list.get(j); long tmp = t.seq; t.seq = o.seq; o.seq = tmp;
            safeRender();
        } catch (Throwable x) { U.logCrash(this, "moveTask", x); }
    }

    /**
     * Wraps a row of text and buttons in a rounded card with a 128×72dp thumbnail on the start
     * side; content gets weight 1 to fill the remaining width.
     */
    private View withThumb(String vid, LinearLayout content, boolean isAudio) {
        LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL);
        h.setBackground(U.rect(U.CHIP, U.dp(this, 14))); h.setPadding(U.dp(this, 10), U.dp(this, 10), U.dp(this, 10), U.dp(this, 10));
        FrameLayout fl = new FrameLayout(this); ImageView th = new ImageView(this); th.setScaleType(ImageView.ScaleType.CENTER_CROP);
        th.setBackgroundColor(0xFF222222); U.round(fl, U.dp(this, 10));
        fl.addView(th, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The thumbnail URL is built from the video id; a load failure is logged and leaves the
        // dark placeholder background.
        try { ImgLoader.load(th, Api.IMG + "/vi/" + vid + "/mqdefault.jpg"); } catch (Throwable x) { U.logCrash(this, "dl-thumb", x); }
        // Audio entries get a small badge in the thumbnail's bottom end corner.
        if (isAudio) { TextView m = U.text(this, "♪ صوت", 10, Color.WHITE, true); m.setBackground(U.rect(0xAA000000, U.dp(this, 6))); m.setPadding(U.dp(this, 5), U.dp(this, 1), U.dp(this, 5), U.dp(this, 1)); FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM); p.setMargins(0, 0, U.dp(this, 4), U.dp(this, 4)); fl.addView(m, p); }
        h.addView(fl, new LinearLayout.LayoutParams(U.dp(this, 128), U.dp(this, 72)));
        content.setPadding(U.dp(this, 12), 0, 0, 0); h.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout out = new LinearLayout(this); out.setPadding(U.dp(this, 12), U.dp(this, 5), U.dp(this, 12), U.dp(this, 5));
        out.addView(h, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return out;
    }

    private View card(Tasks.T t, int idx) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
        // The position number is prefixed only on the active tab, where it reflects queue order.
        TextView title = U.text(this, (tab == 0 ? idx + ". " : "") + t.title, 15, U.TEXT, true);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); row.addView(title);
        String info;
        if ("running".equals(t.state)) {
            // Remaining time is the bytes left divided by the current speed; 100 MB total, 40 MB
            // done at 2 MB/s gives 30 s. When speed is zero or nothing remains it is 0, which
            // eta() shows as a dash.
            long eta = t.speed > 0 && t.total > t.done ? (t.total - t.done) / t.speed : 0;
            info = "بيحمّل " + t.pct + "% • " + sz(t.speed) + "/ث • " + sz(t.done) + " من " + sz(t.total) + " • باقي " + eta(eta);
        } else if ("queued".equals(t.state)) info = "في الانتظار (رقم " + idx + " في الطابور)";
        else if ("paused".equals(t.state)) info = "متوقف مؤقتًا عند " + t.pct + "%";
        else if ("failed".equals(t.state)) info = "فشل: " + t.err; else info = t.state;
        row.addView(U.text(this, info + " • " + qn(t.q), 12.5f, U.SUB, false));
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); pb.setMax(100); pb.setProgress(t.pct);
        // Failed tasks get a gray progress bar; all others use the red accent.
        pb.setProgressTintList(ColorStateList.valueOf("failed".equals(t.state) ? Color.GRAY : U.RED));
        row.addView(pb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(this, 10)));
        LinearLayout acts = new LinearLayout(this); acts.setPadding(0, U.dp(this, 8), 0, 0);
        // Reorder arrows appear only on queued tasks, although moveTask swaps within the
        // running-plus-queued list.
        if ("queued".equals(t.state)) {
            acts.addView(btn("⬆", v -> moveTask(t, -1)));
            acts.addView(btn("⬇", v -> moveTask(t, 1)));
        }
        if ("running".equals(t.state) || "queued".equals(t.state)) acts.addView(btn("إيقاف مؤقت", v -> t.pause = true));
        else if ("failed".equals(t.state)) acts.addView(btn("إعادة محاولة", v -> start(t)));
        else acts.addView(btn("استئناف", v -> start(t)));
        // Cancel always sets the flag. Tasks that are not running or queued are also removed from
        // the map at once, since nothing else would act on the flag.
        acts.addView(btn("إلغاء", v -> { t.cancel = true; if (!"running".equals(t.state) && !"queued".equals(t.state)) Tasks.map.remove(t.id); }));
        // A negative quality code marks an audio download and adds the audio badge to the
        // thumbnail.
        row.addView(acts); return withThumb(t.id, row, t.q < 0);
    }
}
