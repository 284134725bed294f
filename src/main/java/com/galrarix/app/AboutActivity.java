/*
 * The about screens, built in code like the settings. With the extra mode "app" it lists what the
 * app does: its screens, then the settings categories with their subtitles (SettingsActivity.CATS,
 * less the two about entries). With no extra it shows the developer's contact, the email and site
 * that the settings show; a tap on the email opens a mail app and a tap on the site the browser.
 */
package com.galrarix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** عن التطبيق وعن المطوّر */
public class AboutActivity extends Activity {
    static final String MAIL = "contact@galrarix.example", SITE = "https://galrarix.example";
    /** The app's screens: title, what it holds. */
    static final String[][] SCREENS = {
      {"الرئيسية","فيديوهات مقترحة وصف Shorts، الاشتراكات، المكتبة والبحث"},
      {"المشغل","جودة وسرعة، تشغيل في الخلفية، ملخص الفيديو واسأل الفيديو، الطابور"},
      {"Shorts","الفيديوهات القصيرة بالسحب"},
      {"مدير التحميلات","بيحمّل، متوقفة، اكتملت، فشلت، وتحميل ذكي"},
      {"مكتبتك على يوتيوب","سجل المشاهدة والإعجابات والقوائم من حساب جوجل (تجريبي)"},
      {"ويدجت البحث","بحث وتحميلات من الشاشة الرئيسية للموبايل"},
    };
    LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        boolean app = "app".equals(getIntent().getStringExtra("mode"));
        LinearLayout root = U.screen(this, app? "كل ميزات MD tube" : "عن المطوّر");
        ScrollView sv = new ScrollView(this);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        sv.addView(box); root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root); U.chrome(this);
        if (app) {
            head("الشاشات");
            for (String[] s : SCREENS) row(s[0], s[1], null);
            head("الإعدادات");
            for (String[] k : SettingsActivity.CATS) if (!"about".equals(k[0]) && !"dev".equals(k[0])) row(k[1], k[2], null);
        } else {
            head("التواصل");
            row("البريد الإلكتروني", MAIL, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + MAIL)));
            row("الموقع", SITE, new Intent(Intent.ACTION_VIEW, Uri.parse(SITE)));
        }
    }
    void head(String t) {
        TextView h = U.text(this,t,13,U.RED,true);
        h.setPadding(U.dp(this,16),U.dp(this,18),U.dp(this,16),U.dp(this,4)); box.addView(h);
    }
    /** Two-line row; with an intent a tap starts it, or says that no app can open it. */
    void row(String title, String sub, Intent it) {
        LinearLayout c=new LinearLayout(this);c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(U.dp(this,16),U.dp(this,10),U.dp(this,16),U.dp(this,10));
        c.addView(U.text(this,title,16,U.TEXT,false));
        c.addView(U.text(this,sub,13,U.SUB,false));
        if (it != null) c.setOnClickListener(v -> {
            try { startActivity(it); } catch (Exception e) { T.toast(this,"مفيش تطبيق يفتح ده",Toast.LENGTH_SHORT).show(); } });
        box.addView(c);
    }
}
