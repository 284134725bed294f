/*
 * The UI language. Every text the app shows is written in Arabic and passes through tr, which
 * gives it back as it is in Arabic and its English form when EN is set. setLang stores the choice
 * under "lang" (MDApp reads it at start). The English comes from res/raw/tr_en.txt, one
 * "arabic<TAB>english" line each (\n for a line break), read once: an exact entry first; then, for a
 * text with numbers in it, the entry with each number as # (the numbers put back in order); else
 * every entry found in the text on word boundaries is replaced, longest first (a one-word entry
 * only where no Arabic word stands beside it, so names and titles keep their words). B is the
 * dialog builder that U.dlg hands out: titles, messages, items and button labels pass through tr on
 * their way in, and its dialogs lay out in U.dir()'s direction.
 */
package com.galrarix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** لغة الواجهة */
public final class T {
    private T() {}
    public static boolean EN;

    static Map<String, String> M;
    static String[] K;
    static final Pattern AR = Pattern.compile("[\u0600-\u06FF]"), NUM = Pattern.compile("[0-9]+");

    public static String tr(Context c, String s) {
        if (!EN || s == null || !AR.matcher(s).find()) return s;
        if (load(c == null ? MDApp.app : c) == null) return s;
        String e = M.get(s);
        if (e != null) return e;
        List<String> n = new ArrayList<>();
        for (Matcher m = NUM.matcher(s); m.find(); ) n.add(m.group());
        if (!n.isEmpty() && (e = M.get(NUM.matcher(s).replaceAll("#"))) != null) {
            StringBuilder b = new StringBuilder(); int j = 0;
            for (char ch : e.toCharArray()) if (ch == '#' && j < n.size()) b.append(n.get(j++)); else b.append(ch);
            return b.toString();
        }
        String o = s;
        for (String k : K) if (k.indexOf('#') < 0 && o.contains(k)) o = swap(o, k, M.get(k));
        // A text that began with a known phrase begins with a capital.
        return o.equals(s) || !AR.matcher(s.substring(0, 1)).find() ? o : Character.toUpperCase(o.charAt(0)) + o.substring(1);
    }
    /** The table, read once; null when there is no context to read it with. */
    static synchronized Map<String, String> load(Context c) {
        if (M != null || c == null) return M;
        Map<String, String> m = new HashMap<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getResources().openRawResource(R.raw.tr_en), "UTF-8"))) {
            for (String l; (l = r.readLine()) != null; ) {
                int t = l.indexOf('\t');
                if (t > 0) m.put(l.substring(0, t).replace("\\n", "\n"), l.substring(t + 1).replace("\\n", "\n"));
            }
        } catch (Exception e) { U.logCrash(c, "tr", e); }
        K = m.keySet().toArray(new String[0]);
        Arrays.sort(K, (a, b) -> b.length() - a.length());
        return M = m;
    }
    /**
     * k replaced by v where it stands as whole words (no letter joins it on either side). A single
     * word k is left where an Arabic word stands next to it, as inside a video title.
     */
    static String swap(String s, String k, String v) {
        boolean one = true;
        for (int q = 0; q < k.length(); q++) one &= word(k, q);
        StringBuilder b = new StringBuilder(); int p = 0;
        for (int i = s.indexOf(k); i >= 0; i = s.indexOf(k, i + 1)) {
            int j = i + k.length();
            if (i < p || word(s, i - 1) && word(k, 0) || word(s, j) && word(k, k.length() - 1)
                    || one && (arabic(s, i - 1, -1) || arabic(s, j, 1))) continue;
            b.append(s, p, i).append(v); p = j;
        }
        return b.append(s.substring(p)).toString();
    }
    /** An Arabic letter at i, or one space further on in the direction d. */
    static boolean arabic(String s, int i, int d) {
        if (i >= 0 && i < s.length() && s.charAt(i) == ' ') i += d;
        return word(s, i) && AR.matcher(s.substring(i, i + 1)).find();
    }
    static boolean word(String s, int i) {
        if (i < 0 || i >= s.length()) return false;
        char ch = s.charAt(i);
        return Character.isLetter(ch) || Character.getType(ch) == Character.NON_SPACING_MARK;
    }
    public static Toast toast(Context c, String s, int len) { return Toast.makeText(c, tr(c, s), len); }
    public static void setLang(Context c, String lang) {
        S.setStr(c, "lang", lang); EN = "en".equals(lang);
    }
    /** النص بالعربي أو بالإنجليزي حسب اللغة */
    public static String bi(String ar, String en) { return EN ? en : ar; }

    /** Dialog builder whose texts go through tr. */
    public static class B extends AlertDialog.Builder {
        private final Context c;
        public B(Context c) { super(c); this.c = c; }
        /** The dialog lays out in the language's direction, as the screens do. */
        @Override public AlertDialog create() {
            AlertDialog d = super.create(); d.getWindow().getDecorView().setLayoutDirection(U.dir()); return d;
        }
        String t(CharSequence s) { return s == null ? null : tr(c, s.toString()); }
        CharSequence[] t(CharSequence[] a) {
            if (a == null) return null;
            CharSequence[] o = new CharSequence[a.length];
            for (int i = 0; i < a.length; i++) o[i] = t(a[i]);
            return o;
        }
        @Override public AlertDialog.Builder setTitle(CharSequence s) { return super.setTitle(t(s)); }
        @Override public AlertDialog.Builder setMessage(CharSequence s) { return super.setMessage(t(s)); }
        @Override public AlertDialog.Builder setItems(CharSequence[] a, DialogInterface.OnClickListener l) { return super.setItems(t(a), l); }
        @Override public AlertDialog.Builder setSingleChoiceItems(CharSequence[] a, int k, DialogInterface.OnClickListener l) { return super.setSingleChoiceItems(t(a), k, l); }
        @Override public AlertDialog.Builder setMultiChoiceItems(CharSequence[] a, boolean[] k, DialogInterface.OnMultiChoiceClickListener l) { return super.setMultiChoiceItems(t(a), k, l); }
        @Override public AlertDialog.Builder setPositiveButton(CharSequence s, DialogInterface.OnClickListener l) { return super.setPositiveButton(t(s), l); }
        @Override public AlertDialog.Builder setNegativeButton(CharSequence s, DialogInterface.OnClickListener l) { return super.setNegativeButton(t(s), l); }
        @Override public AlertDialog.Builder setNeutralButton(CharSequence s, DialogInterface.OnClickListener l) { return super.setNeutralButton(t(s), l); }
    }
}
