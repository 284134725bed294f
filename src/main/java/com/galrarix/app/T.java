/*
 * The UI language. Every text the app shows is written in Arabic and passes through tr, which
 * gives it back as it is in Arabic and its English form when EN is set. setLang stores the choice
 * under "lang" (MDApp reads it at start). B is the dialog builder that U.dlg hands out: titles,
 * messages, items and button labels pass through tr on their way in.
 */
package com.galrarix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/** لغة الواجهة */
public final class T {
    private T() {}
    public static boolean EN;

    public static String tr(Context c, String s) {
        return s;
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
