/*
 * Shared static UI helpers: a mutable color palette that apply() fills from the stored theme and
 * accent, and factory methods that build text views, tinted icons, rounded or circular outlines,
 * chips and badges from that palette. The palette fields are static and are read when a view is
 * built, so apply() has to run before views are created, and views made earlier keep the old
 * colors. Menu label strings are mapped to emoji or drawable icons by the first table entry that
 * the label contains. It also holds small non-UI utilities: duration parsing, version and
 * first-run lookup, and a preference-backed diagnostics log with a crash file writer.
 */
package com.galrarix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Low-level UI primitives: dp, rounded shapes, text and icon helpers. */
public final class U {

    /**
     * The defaults equal the light branch of apply(). The fields are public and non-final, so
     * every reader sees whatever apply() last wrote.
     */
    public static int BG = 0xFFFFFFFF, TEXT = 0xFF0F0F0F, SUB = 0xFF606060, CHIP = 0xFFF2F2F2, LINE = 0xFFE5E5E5,
            RED = 0xFFFF0000;
    /** Apply the current theme + accent into the palette fields. */
    public static void apply(Context c) {
        // The accent is read apart from the theme branch, so it applies in all three palettes.
        RED = S.accent(c);
        int t = S.theme(c);
        // Theme value 2 is tested before S.dark, so it wins even when dark mode is also on.
        if (t == 2) { // AMOLED: pure black
            BG = 0xFF000000; TEXT = 0xFFF1F1F1; SUB = 0xFFAAAAAA;
            CHIP = 0xFF1A1A1A; LINE = 0xFF262626;
        } else if (S.dark(c)) {
            BG = 0xFF0F0F0F; TEXT = 0xFFF1F1F1; SUB = 0xFFAAAAAA;
            CHIP = 0xFF272727; LINE = 0xFF303030;
        } else {
            BG = 0xFFFFFFFF; TEXT = 0xFF0F0F0F; SUB = 0xFF606060;
            CHIP = 0xFFF2F2F2; LINE = 0xFFE5E5E5;
        }
    }


    /** Layout direction by active language: left to right for English, else right to left. */
    public static int dir() { return T.EN ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL; }

    /** Standard themed dialog builder. */
    public static AlertDialog.Builder dlg(Context c) {
        // The dark dialog style is chosen for dark mode or theme 2, the same two cases that give a
        // non-light palette in apply().
        return new T.B(new android.view.ContextThemeWrapper(c,
                S.dark(c) || S.theme(c)==2 ? R.style.MdDlgDark : R.style.MdDlgLight));
    }
    private U() {
    }

    /**
     * Scales by display density and rounds to the nearest pixel; for example 24 at density 2.75
     * gives 66.
     */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** Rounds a view's corners (for thumbnails). */
    public static void round(View v, final float r) {
        // The outline reads the view's size each time it is asked for, so the rounding follows
        // later resizes. The radius r is in pixels, not dp.
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline o) {
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
        // Without clipping, the outline would only shape the shadow and would not clip the drawn
        // content.
        v.setClipToOutline(true);
    }

    public static void circle(View v) {
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline o) {
                // The oval fills the view's bounds, so it is a true circle only when the view is
                // square.
                o.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        v.setClipToOutline(true);
    }

    public static GradientDrawable rect(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // The radius is in pixels; callers pass values already converted with dp().
        d.setCornerRadius(radius);
        return d;
    }

    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(T.tr(c, s));
        float scale = 1f;
        // The font scale preference is stored as a percent with default 100; for example 120 turns
        // 15sp into 18sp. Any failure reading it keeps a scale of 1.
        try { scale = S.p(c).getInt("fscale", 100) / 100f; } catch (Throwable ig) {}
        t.setTextSize(sp * scale);
        t.setTextColor(color);
        if (bold) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return t;
    }

    /** Icon from a drawable resource, tinted with the given color. */
    public static ImageView icon(Context c, int res, int color, int sizeDp) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setColorFilter(color);
        // A11y: set the icon's accessible name from its resource name
        try {
            // The accessible name is looked up by resource entry name. Names missing from the
            // table get no content description, and a failed lookup is ignored.
            String n = c.getResources().getResourceEntryName(res);
            String[][] A = { {"ic_search","بحث"},{"ic_settings","الإعدادات"},{"ic_download","تحميل"},{"ic_like","إعجاب"},
                {"ic_dislike","عدم إعجاب"},{"ic_comment","التعليقات"},{"ic_bookmark","حفظ"},{"ic_share","مشاركة"},
                {"ic_more_h","المزيد"},{"ic_close","إغلاق"},{"ic_back","رجوع"},{"ic_bell","الإشعارات"},
                {"ic_playlist_add","إضافة لقائمة"},{"ic_pip","نافذة عائمة"},{"ic_speed","السرعة"},{"ic_timer","مؤقت النوم"},
                {"ic_lock","قفل"},{"ic_captions","الترجمة"},{"ic_chevron_down","تصغير"},{"ic_fullscreen","ملء الشاشة"} };
            for (String[] e : A) if (e[0].equals(n)) { v.setContentDescription(T.tr(c, e[1])); break; }
        } catch (Throwable ig) {}
        // The size in dp becomes a square of pixels. The params are LinearLayout ones, so they
        // match a LinearLayout parent.
        int s = dp(c, sizeDp);
        v.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return v;
    }

    /** A screen's root: vertical, in the palette's background and direction, under a bar of a back arrow (finish) and the title. */
    static LinearLayout screen(Activity a, String title) {
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG); root.setLayoutDirection(dir());
        LinearLayout bar = new LinearLayout(a); bar.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = icon(a, R.drawable.ic_back, TEXT, 48);
        back.setPadding(dp(a, 12), dp(a, 12), dp(a, 12), dp(a, 12));
        back.setOnClickListener(v -> a.finish());
        bar.addView(back, new LinearLayout.LayoutParams(dp(a, 48), dp(a, 48)));
        bar.addView(text(a, title, 20, TEXT, true));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 56)));
        return root;
    }

    /** Colored circle used as a placeholder background for the avatar. */
    public static GradientDrawable avatarBg(String name) {
        // The same name always gives the same color because its hash picks the index, and null
        // uses the first color. For example, a hash of 10 gives 10 % 7 = 3, the fourth color.
        int h = name == null ? 0 : name.hashCode();
        int[] colors = {0xFFE53935, 0xFF8E24AA, 0xFF3949AB, 0xFF00897B, 0xFFF4511E, 0xFF6D4C41, 0xFF039BE5};
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(colors[Math.abs(h % colors.length)]);
        return d;
    }

    /** Channel initial letter. */
    public static String initial(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "?";
        }
        String t = name.trim();
        // Takes one whole code point, so a character made of a surrogate pair is not split in
        // half.
        int len = t.offsetByCodePoints(0, 1);
        return (t.substring(0, len)).toUpperCase();
    }

    /** Centered secondary message. */
    public static TextView centered(Context c, String s) {
        TextView t = text(c, s, 15, SUB, false);
        t.setGravity(Gravity.CENTER);
        int p = dp(c, 24);
        // The top padding is twice the side and bottom padding, which pushes the message down from
        // the top edge.
        t.setPadding(p, p * 2, p, p);
        return t;
    }

    public static void chrome(Activity a) {
        boolean light = !S.dark(a);
        // The bars take the current BG, so apply() should run before this.
        a.getWindow().setStatusBarColor(BG);
        a.getWindow().setNavigationBarColor(BG);
        View dv = a.getWindow().getDecorView();
        int f = dv.getSystemUiVisibility();
        // Setting the flags gives dark bar icons on a light background; clearing them restores
        // light icons.
        if (light) f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        else f &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        dv.setSystemUiVisibility(f);
    }

    /** Parses a video duration string (h:mm:ss or m:ss) into seconds. */
    static int parseDur(String s) {
        if (s == null || s.isEmpty()) return 0;
        try {
            int total = 0;
            // Each colon-separated part multiplies the running total by 60 before adding;
            // "1:02:03" gives 1, then 62, then 3723. A part that is not a number makes the whole
            // result 0.
            for (String part : s.trim().split(":")) {
                total = total * 60 + Integer.parseInt(part.trim());
            }
            return total;
        } catch (Exception e) {
            return 0;
        }
    }

    static int versionCode(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Throwable t) { return 0; }
    }

    /** Stored first-run time; otherwise the APK install time (or now), saved once. */
    static long firstRun(Context c) {
        android.content.SharedPreferences p = S.p(c);
        long fr = p.getLong("first_run", 0);
        // Once a value is saved, later calls return it unchanged.
        if (fr > 0) return fr;
        long ts = 0;
        try { ts = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).firstInstallTime; } catch (Throwable t) {}
        // The current time is used when the install time can't be read.
        if (ts <= 0) ts = System.currentTimeMillis();
        p.edit().putLong("first_run", ts).apply();
        return ts;
    }

    /** Appends a timestamped event to the size-capped internal diagnostics log. */
    static synchronized void diag(Context c, String kind, String msg) {
        if (c == null) {
            // A null context falls back to MDApp.app. The method is synchronized so that two
            // appends in this process don't read the same old log and lose a line.
            try { c = MDApp.app; } catch (Throwable t) { return; }
        }
        if (c == null) return;
        try {
            String old = S.p(c).getString("diaglog", "");
            String line = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " [" + kind + "] " + msg + "\n";
            String n = old + line;
            // Past 12000 characters, only the last 10000 are kept, so the log stays in that range.
            // The cut can fall in the middle of a line.
            if (n.length() > 12000) n = n.substring(n.length() - 10000);
            S.p(c).edit().putString("diaglog", n).apply();
        } catch (Throwable t) {}
    }

    /** Logs an error to the diagnostics log and writes its stack trace to crash.txt. */
    static void logCrash(Context c, String where, Throwable e) {
        try {
            // The two steps are in separate try blocks, so a failure writing the log does not stop
            // the crash file, and the other way round.
            diag(c, "error", where + ": " + e.getClass().getSimpleName() + " " + e.getMessage());
        } catch (Throwable t) {}
        try {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String s = where + " @ " + new Date() + "\n" + sw;
            // Keeps the first 3000 characters, which hold the header and the top stack frames.
            if (s.length() > 3000) s = s.substring(0, 3000);
            // Append is false, so crash.txt only ever holds the latest crash.
            try (FileWriter w = new FileWriter(new File(c.getFilesDir(), "crash.txt"), false)) {
                w.write(s);
            }
        } catch (Throwable t) {}
    }

    /** Tiny emoji icon for menus. */
    static String iconFor(String s) {
        String[][] M = { {"الجودة","⚙"},{"التشغيل التلقائي","▶"},{"ملخص","📝"},{"اسأل","❓"},{"التعليقات","💬"},
            {"الفصول","📑"},{"نسخ الرابط","🔗"},{"مشاركة","📤"},{"قفل الأطفال","🔒"},{"قائمة","➕"},{"الوصف","📄"},
            {"ترجمة","🌐"},{"السرعة","⏩"},{"الصوت","🎚"},{"لحظاتي","🔖"},{"A-B","🔁"},{"صوت فقط","🎧"},
            {"مشغّل خارجي","↗"},{"شكل الشاشة","📐"},{"مؤقت النوم","🌙"},{"تكرار","🔂"},{"نافذة صغيرة","🖼"} };
        // The first entry whose label appears anywhere in s wins, so table order decides
        // overlapping matches. A bullet is returned when none match.
        for (String[] e : M) if (s.contains(e[0])) return e[1];
        return "•";
    }

    /** Cleans an overflow-menu label (removes the lock prefix, '+ ', the trailing ' ⋮'). */
    static String cleanLabel(String s) {
        // Each marker is removed wherever it appears, not only at the start or end.
        return s.replace("🔒 ", "").replace("+ ", "").replace(" ⋮", "").trim();
    }

    /** Small rounded symbol badge for action icons/menus. */
    static TextView badge(Context c, String sym, int sizeDp) {
        TextView b = new TextView(c);
        b.setText(sym);
        // The text is half the badge size in sp. The corner radius is half the size (integer
        // division), so a square badge looks round.
        b.setTextSize(sizeDp * 0.5f);
        b.setGravity(Gravity.CENTER);
        b.setTextColor(TEXT);
        b.setBackground(rect(CHIP, dp(c, sizeDp / 2)));
        return b;
    }

    /** Returns the matching drawable for a common control label/tooltip. */
    static int vecFor(String s) {
        Object[][] M = { {"الجودة", R.drawable.ic_settings}, {"التشغيل التلقائي", R.drawable.ic_play},
            {"التعليقات", R.drawable.ic_comment}, {"نسخ الرابط", R.drawable.ic_link},
            {"مشاركة", R.drawable.ic_share}, {"قفل الأطفال", R.drawable.ic_lock},
            {"قائمة", R.drawable.ic_playlist_add}, {"الوصف", R.drawable.ic_description},
            {"نص الفيديو", R.drawable.ic_description}, {"ترجمة", R.drawable.ic_captions},
            {"السرعة", R.drawable.ic_speed}, {"الصوت", R.drawable.ic_equalizer},
            {"لحظاتي", R.drawable.ic_bookmark}, {"A-B", R.drawable.ic_repeat},
            {"صوت فقط", R.drawable.ic_headphones}, {"وضع التنقل", R.drawable.ic_headphones},
            {"مؤقت النوم", R.drawable.ic_timer}, {"تكرار", R.drawable.ic_repeat},
            {"نافذة صغيرة", R.drawable.ic_pip}, {"الطابور", R.drawable.ic_playlist_add},
            {"للطابور", R.drawable.ic_playlist_add}, {"اسأل", R.drawable.ic_help}, {"ملخص", R.drawable.ic_description} };
        // Matching is by substring and the first entry wins. It returns 0 when nothing matches,
        // which callers must treat as no icon.
        for (Object[] e : M) if (s.contains((String) e[0])) return (Integer) e[1];
        return 0;
    }

    /** A rounded drawable-icon badge for actions. */
    static View iconBadge(Context c, int res, int sz) {
        android.widget.FrameLayout f = new android.widget.FrameLayout(c);
        f.setBackground(rect(CHIP, dp(c, sz / 2)));
        ImageView iv = new ImageView(c);
        iv.setImageResource(res); iv.setColorFilter(TEXT);
        // Padding of a quarter of the size on each side leaves the icon the middle half; for
        // example sz 40 gives 10dp padding.
        final int p = dp(c, sz / 4); iv.setPadding(p, p, p, p);
        f.addView(iv, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return f;
    }

}
