/*
 * Signs in on Google's own sign-in page in a WebView that continues to YouTube; the app never sees
 * the password. When a page of Api.YT finishes and CookieManager holds a SAPISID cookie for it, the
 * cookie string is saved as an account (GoogleAccount.save encrypts it), the profile is fetched on a
 * background thread, and the screen finishes.
 */
package com.galrarix.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

/** تسجيل الدخول من صفحة جوجل الرسمية، وبعدها ناخد كوكيز يوتيوب ونحفظها مشفرة. */
public class LoginActivity extends Activity {
    /** Set once the cookie is taken, so later pages that finish don't save the account again. */
    boolean done;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = U.screen(this, "تسجيل الدخول بجوجل");
        WebView wv = new WebView(this);
        wv.getSettings().setJavaScriptEnabled(true); wv.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        wv.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) { check(url); }
        });
        root.addView(wv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root); U.chrome(this);
        wv.loadUrl("https://accounts.google.com/ServiceLogin?service=youtube&continue=" + Uri.encode(Api.YT + "/"));
    }

    void check(String url) {
        if (done || url == null || !url.startsWith(Api.YT)) return;
        String ck = CookieManager.getInstance().getCookie(Api.YT);
        if (ck == null || GoogleAccount.sapisid(ck) == null) return;
        done = true;
        if (!GoogleAccount.save(this, ck)) { T.toast(this, "معرفتش أحفظ الدخول", Toast.LENGTH_LONG).show(); finish(); return; }
        T.toast(this, "بجيب بيانات الحساب...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try { GoogleAccount.fetchProfile(this); } catch (Throwable t) { U.logCrash(this, "profile-login", t); }
            runOnUiThread(() -> { T.toast(this, "تم تسجيل الدخول", Toast.LENGTH_SHORT).show(); finish(); });
        }).start();
    }
}
