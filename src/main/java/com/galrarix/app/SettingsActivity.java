/*
 * Builds the whole settings screen in code: a hub that lists categories, and one page per
 * category. render() clears the scroll area and replays one long list of sections on every change.
 * head() marks which category each section belongs to, and choice() and toggle() add their rows
 * only while that section belongs to the open category. Each toggle or dialog pick writes its
 * value through S and usually calls render() again so the row shows the new value. File picks,
 * backups and folder selection come back through onActivityResult, told apart by request codes 11
 * to 14, and a back press inside a category returns to the hub before it closes the screen.
 */
package com.galrarix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * No layout resource is used. The bar with the back arrow and titleTv is built once in onCreate
 * and survives every redraw, while box is the only container that render() empties and refills.
 */
public class SettingsActivity extends Activity {
    /**
     * Holds every row of the current page. render() calls removeAllViews on it first, so any view
     * added here outside render disappears on the next redraw.
     */
    LinearLayout box;
    /**
     * Heights offered by the playback quality picker, with 0 meaning automatic, which qn prints as
     * the automatic label. The download picker uses the same heights without the 0.
     */
    static final int[] QS = {0,144,240,360,480,720,1080};
    /**
     * Each row is key, title, subtitle. The row order is the order of the hub list. The key is
     * what cur holds and what catOf returns, and the title also becomes the bar text while that
     * category is open.
     */
    static final String[][] CATS = {
      {"look","المظهر","الواجهة، اللون، شكل الرئيسية"},
      {"bg","التشغيل في الخلفية","صوت/فيديو، النافذة الصغيرة، الميني بلاير"},
      {"play","التشغيل والمشغل","سرعة، تشغيل تلقائي، صفحة المشغل"},
      {"qual","الجودة والشبكة","جودة التشغيل، توفير البيانات، التخزين المؤقت"},
      {"dl","التحميلات","الخيوط، الجدولة، مكان الحفظ"},
      {"ads","الإعلانات والإضافات","SponsorBlock، DeArrow، الديسلايك"},
      {"priv","الخصوصية والمحتوى والإشعارات","المحتوى الآمن، قفل التطبيق، الإشعارات"},
      {"acct","حساب جوجل (تجريبي)","تسجيل الدخول والمكتبة"},
      {"data","بياناتك","استيراد، نسخة احتياطية، إحصائيات"},
      {"about","عن التطبيق","كل المميزات، سياسة الاستخدام، الإصدار"},
      {"dev","عن المطوّر","معلومات المطوّر والتواصل"},
    };
    /**
     * Set by a tap on a hub entry and cleared by a back press, and each change is followed by
     * render(). A lambda and the gesture-zone loop in render, and pickQ's parameter, use this same
     * name, which shadows the field there.
     */
    String cur = null;   // current category key, null = hub
    TextView titleTv;

    /**
     * Maps a heading passed to head() to the key of the category page that shows it. Several
     * headings share one key. Any heading without a case falls to acct, so the account, digital
     * wellbeing, offline and stability sections all appear on the acct page.
     */
    static String catOf(String h) {
        switch (h) {
            case "المظهر": case "إمكانية الوصول والترجمة": return "look";
            case "التشغيل في الخلفية": return "bg";
            case "التشغيل": case "صفحة المشغل": return "play";
            case "الجودة": case "الشبكة والتخزين": return "qual";
            case "التحميل": case "التحميلات": return "dl";
            case "الإعلانات والإضافات": return "ads";
            case "المحتوى والخصوصية": case "إشعارات": case "فلاتر الرئيسية والبحث": return "priv";
            case "بياناتك": return "data";
            case "عن التطبيق": return "about";
            default: return "acct";
        }
    }
    /**
     * Written by head() and read by add(). render calls head() before its first category row, so
     * rows on a category page never depend on the initial true.
     */
    boolean vis = true;
    /**
     * Every choice and toggle row goes through here. A row under a heading from another category
     * is still built, listeners included, and then dropped.
     */
    void add(View v) { if (vis) box.addView(v); }
    /**
     * The bar is 56dp tall and the ScrollView gets height 0 with weight 1, so it fills the rest of
     * the screen. render() runs last because it needs box and titleTv to exist, and it draws the
     * hub because cur starts null.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(U.BG); root.setLayoutDirection(U.dir());
        // custom bar with back arrow + title
        LinearLayout bar = new LinearLayout(this); bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        ImageView br = new ImageView(this); br.setImageResource(R.drawable.ic_back); br.setColorFilter(U.TEXT);
        br.setPadding(U.dp(this,12),U.dp(this,12),U.dp(this,12),U.dp(this,12));
        // Goes through onBackPressed so the arrow behaves like the system back key: inside a
        // category it returns to the hub instead of closing.
        br.setOnClickListener(v -> onBackPressed());
        bar.addView(br, new LinearLayout.LayoutParams(U.dp(this,48),U.dp(this,48)));
        titleTv = U.text(this,"الإعدادات", 20, U.TEXT, true); bar.addView(titleTv);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(this,56)));
        ScrollView sv = new ScrollView(this);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        sv.addView(box); root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root);
        // U.chrome runs before the first render.
        U.chrome(this); render();
    }
    /**
     * 0 gives the automatic label and any other height gets a p suffix, so 720 becomes 720p.
     */
    static String qn(int q){ return q==0?"تلقائي (الأعلى لحد 1080p)":(q+"p"); }
    /**
     * Creates the heading view on every call, but adds it only on the matching page.
     */
    void head(String t) {
        TextView h = U.text(this,t,13,U.RED,true);
        h.setPadding(U.dp(this,16),U.dp(this,18),U.dp(this,16),U.dp(this,4));
        vis = (cur != null && cur.equals(catOf(t)));   // only sections of the open category are shown
        // A heading is not drawn when it equals the open category's own title, because the bar
        // already shows that text. For example, on the look page the first heading matches the
        // CATS title and is skipped, while the accessibility heading, which also maps to look, is
        // drawn.
        if (vis && !t.equals(catTitle(cur))) box.addView(h);
    }
    /**
     * Linear scan of CATS. An unknown key returns an empty string, which render then shows as the
     * bar title.
     */
    static String catTitle(String k){ for (String[] c : CATS) if (c[0].equals(k)) return c[1]; return ""; }
    /**
     * From a category page, back clears cur and redraws the hub. Only from the hub does the normal
     * back behaviour finish the activity.
     */
    @Override public void onBackPressed(){ if (cur!=null){ cur=null; render(); } else super.onBackPressed(); }
    /**
     * Tappable two-line row. Callers pass v -> {} for rows that only display information.
     */
    void choice(String title, String sub, View.OnClickListener cl){
        LinearLayout c=new LinearLayout(this);c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(U.dp(this,16),U.dp(this,10),U.dp(this,16),U.dp(this,10));
        c.addView(U.text(this,title,16,U.TEXT,false));
        c.addView(U.text(this,sub,13,U.SUB,false));
        c.setOnClickListener(cl); add(c);
    }
    /**
     * def is the state shown, and callers read it from preferences themselves. Each flip writes
     * the new boolean under key through S.set and reconfigures Filter, so the filter switches (safe,
     * fl_hide_watched) act at once; it does not redraw, so rows that depend on the value change only
     * on the next render.
     */
    void toggle(String title, String sub, String key, boolean def){
        LinearLayout r=new LinearLayout(this);r.setGravity(android.view.Gravity.CENTER_VERTICAL);
        r.setPadding(U.dp(this,16),U.dp(this,8),U.dp(this,16),U.dp(this,8));
        LinearLayout c=new LinearLayout(this);c.setOrientation(LinearLayout.VERTICAL);
        c.addView(U.text(this,title,16,U.TEXT,false));
        c.addView(U.text(this,sub,13,U.SUB,false));
        r.addView(c, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // The initial state is set before the listener is attached, so drawing the row never
        // writes def back to preferences.
        Switch sw=new Switch(this); sw.setChecked(def);
        sw.setOnCheckedChangeListener((v,x)-> { S.set(this,key,x); Filter.configure(this); });
        r.addView(sw); add(r);
    }
    /**
     * With auto true the list is QS, which starts with 0; otherwise it is the same heights without
     * 0. The tapped index w is looked up in opts, so the third entry of the auto list stores 240
     * under key, and render then shows the new label.
     */
    void pickQ(String key, boolean auto, int cur){
        int[] opts = auto? QS : new int[]{144,240,360,480,720,1080};
        String[] names=new String[opts.length];
        for(int i=0;i<opts.length;i++) names[i]=qn(opts[i]);
        U.dlg(this).setItems(names,(d,w)->{ S.set(this,key,opts[w]); render(); }).show();
    }
    /**
     * -1 means follow the default quality, 0 is automatic and the rest are heights. The qWifi and
     * qCell rows treat any negative stored value as follow-default, so the first entry here, -1,
     * shows that label.
     */
    void pickNet(String key){
        int[] o={-1,0,144,240,360,480,720,1080}; String[] nm=new String[o.length];
        for(int i=0;i<o.length;i++) nm[i]= o[i]<0? "زي الافتراضية" : qn(o[i]);
        U.dlg(this).setItems(nm,(d,w)->{ S.set(this,key,o[w]); render(); }).show();
    }
    // open a file via SAF
    void pickFile(int code){
        // Any MIME type is accepted so both JSON and CSV files can be chosen. The result arrives
        // in onActivityResult with code as the request code: 11 for subscription import, 13 for
        // restore.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*");
        startActivityForResult(i, code);
    }
    /**
     * Request codes: 11 imports subscriptions, 12 writes a backup, 13 restores one, 14 stores a
     * chosen folder. A cancelled pick or a result without a URI returns before any of them.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        if (req == 14) {                       // SAF folder picked
            // The permission is taken as persistable so the folder stays readable and writable
            // after a restart. If taking it throws, the URI and pubMode 2 are still saved.
            try { getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch (Exception ignore) {}
            // pubMode 2 matches the third entry of the save-location picker, the user-chosen
            // folder. render redraws so that row shows the new choice.
            S.setStr(this,"tree",data.getData().toString()); S.set(this,"pubMode",2); render(); return;
        }
        // Everything below, from opening a stream to JSON parsing, falls into the single catch at
        // the end, which shows the exception message in a toast.
        try {
            android.net.Uri u = data.getData();
            if (req == 12) {                   // export backup
                // The backup holds an app marker plus the subscription, history and playlist
                // arrays from Store. toString(1) indents each level by one space, and the text is
                // written as UTF-8 into the document the user just created under code 12.
                org.json.JSONObject o = AutoBackupJob.backup(this);
                try (java.io.OutputStream os = getContentResolver().openOutputStream(u)) {
                    os.write(o.toString(1).getBytes("UTF-8"));
                }
                T.toast(this,"تم حفظ النسخة الاحتياطية",Toast.LENGTH_LONG).show();
                return;
            }
            // For codes 11 and 13 the whole file is read into memory as UTF-8. A newline is
            // re-added after each line, so CSV rows stay separated for parseSubs.
            java.lang.StringBuilder sb = new java.lang.StringBuilder();
            try (java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(getContentResolver().openInputStream(u), "UTF-8"))) {
                String l; while ((l = br.readLine()) != null) sb.append(l).append('\n');
            }
            if (req == 11) {                   // subscriptions import
                // mergeSubs returns how many subscriptions were new. A result of 0 selects the
                // nothing-new toast instead of the count.
                int n = Importer.mergeSubs(this, Importer.parseSubs(sb.toString()));
                T.toast(this, n>0? ("اتضاف "+n+" اشتراك") : "مفيش اشتراكات جديدة في الملف", Toast.LENGTH_LONG).show();
            } else if (req == 13) {            // backup restore
                org.json.JSONObject o = new org.json.JSONObject(sb.toString());
                // The subs array is turned back into text so restore uses the same parseSubs path
                // as a file import. A backup without subs passes an empty string.
                Importer.mergeSubs(this, Importer.parseSubs(o.optJSONArray("subs")==null? "" : o.getJSONArray("subs").toString()));
                JSONArray pls = o.optJSONArray("playlists");
                // Each playlist item is rebuilt as a VideoItem with only id, title, channel,
                // channelId and duration, and added under the playlist's name. Missing fields
                // become empty strings through optString, and a playlist without items adds
                // nothing.
                for (int i=0;pls!=null&&i<pls.length();i++){ org.json.JSONObject pl=pls.getJSONObject(i);
                    JSONArray it=pl.optJSONArray("items"); for(int j=0;it!=null&&j<it.length();j++){
                        org.json.JSONObject x=it.getJSONObject(j); VideoItem v=new VideoItem();
                        v.id=x.optString("id"); v.title=x.optString("title"); v.channel=x.optString("channel");
                        v.channelId=x.optString("channelId"); v.duration=x.optString("duration");
                        Store.addToPlaylist(this, pl.optString("name"), v); } }
                // The watch history merges in with each entry's own time.
                Store.mergeHistory(this, o.optJSONArray("history"));
                T.toast(this,"تم الاسترجاع",Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) { T.toast(this,"الملف مش مفهوم: "+e.getMessage(),Toast.LENGTH_LONG).show(); }
    }
    @Override protected void onResume() {
        // Redraws whenever box already holds rows, so a value changed on another screen, such as
        // after a login, shows on return. MiniBar.attach runs on every resume.
        super.onResume(); if (box!=null && box.getChildCount()>0) render(); MiniBar.attach(this);
        // fetch the Google profile in the background, then redraw
        try {
            // The profile is fetched only when signed in with none cached yet. The network call
            // runs on a new thread and the redraw is posted to the UI thread, since views may be
            // touched only there. Failures in the thread are logged, and failures in the check
            // itself are dropped.
            if (GoogleAccount.signedIn(this) && GoogleAccount.profile(this) == null) {
                new Thread(() -> {
                    try {
                        GoogleAccount.fetchProfile(this);
                        runOnUiThread(() -> { if (box!=null && box.getChildCount()>0) render(); });
                    } catch (Throwable t) { U.logCrash(this, "profile-settings", t); }
                }).start();
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Every dialog pick ends in render(), so the subtitles always reflect stored values. The hub
     * branch adds its entries to box directly and returns, so vis plays no part there.
     */
    void render(){
      box.removeAllViews();
      if (titleTv != null) titleTv.setText(T.tr(this, cur==null? "الإعدادات" : catTitle(cur)));
      if (cur == null) {
        for (String[] k : CATS) {
          LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
          c.setPadding(U.dp(this,16),U.dp(this,14),U.dp(this,16),U.dp(this,14));
          c.setOrientation(LinearLayout.HORIZONTAL); c.setGravity(android.view.Gravity.CENTER_VERTICAL);
          c.setPadding(U.dp(this,16),U.dp(this,12),U.dp(this,16),U.dp(this,12));
          // ic pairs each key with a fallback glyph, and vres below is indexed by the same
          // position. Both arrays must keep the same order and length for each key to get its
          // drawable.
          String[][] ic={{"look","🎨"},{"bg","🎧"},{"play","\u25b6"},{"qual","📶"},{"dl","\u2b07"},{"ads","\ud83d\udee1"},{"priv","🔔"},{"acct","👤"},{"data","💾"},{"about","\u2139"},{"dev","👨‍💻"}};
          { String g="\u2699"; for (String[] e2:ic) if(e2[0].equals(k[0])) g=e2[1];
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(U.dp(this,40),U.dp(this,40)); ip.setMarginEnd(U.dp(this,16));
            int[] vres={R.drawable.ic_settings,R.drawable.ic_headphones,R.drawable.ic_play,R.drawable.ic_speed,R.drawable.ic_download,R.drawable.ic_lock,R.drawable.ic_bell,R.drawable.ic_account,R.drawable.ic_storage,R.drawable.ic_help,R.drawable.ic_account};
            { int vi=-1; for(int q=0;q<ic.length;q++) if(ic[q][0].equals(k[0])) vi=q;
              c.addView(vi>=0 ? U.iconBadge(this,vres[vi],40) : U.badge(this,g,40),ip); }
          }
          LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
          col.addView(U.text(this,k[1],16,U.TEXT,false));
          // An empty subtitle skips the second line instead of leaving a blank one.
          if (!k[2].isEmpty()) col.addView(U.text(this,k[2],12.5f,U.SUB,false));
          c.addView(col,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
          // The dev entry opens AboutActivity instead of a page. Every other entry sets cur and
          // redraws, and back clears cur again.
          c.setOnClickListener(v->{ if ("dev".equals(k[0])) startActivity(new Intent(this, AboutActivity.class)); else { cur=k[0]; render(); } });
          box.addView(c);
        }
        return;
      }
      // ===== inside a category: show only its sections =====
      head("المظهر");
      // ----- المظهر -----
      String lang = T.EN ? "English" : "العربية";
      // self names the activity inside the nested dialog lambdas.
      SettingsActivity self = this;
      choice("اللغة / Language", lang, v -> {
          String[] n = {"العربية","English"};
          U.dlg(self).setTitle("اللغة / Language").setSingleChoiceItems(n, T.EN?1:0, (d,w)->{
              // Picking the language already in use only dismisses the dialog. Otherwise the new
              // language is saved, and MainActivity restarts with NEW_TASK and CLEAR_TASK so every
              // screen is rebuilt in that language, and this activity finishes.
              d.dismiss(); boolean en = (w==1); if (en==T.EN) return;
              T.setLang(self, en?"en":"ar");
              startActivity(new Intent(self, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
              finish();
          }).show(); });
      toggle("وضع يوتيوب التقليدي", "شغّال: الشكل زي يوتيوب (أيقونات بس تحت). مقفول: وضع MD tube بأسماء الأيقونات. باقي تطابق النقرات والتصميم جاي على دفعات (أعد فتح التطبيق)",
            "yt_mode", S.p(this).getBoolean("yt_mode", true));
      { String[] tn={"الرئيسية","الاشتراكات","المكتبة"}; int tcur=Math.max(0,Math.min(2,S.p(this).getInt("start_tab",0)));
        choice("التبويب اللي يفتح أول ما تدخل", tn[tcur], vt -> U.dlg(self).setItems(tn,(dt,wt)->{ S.set(this,"start_tab",wt); render(); }).show()); }
      { String[] gv={"قائمة (فيديو في الصف)","شبكة (عمودين)","شبكة (3 أعمدة، للتابلت)"}; int gc=S.homeCols(this);
        // The dialog index is stored plus one, so homeCols is written as 1, 2 or 3, and gv[gc-1]
        // maps it back. S.homeCols must stay in 1..3 for that lookup.
        choice("شكل الصفحة الرئيسية", gv[gc-1], vv -> U.dlg(self).setItems(gv,(dv,wv)->{ S.set(this,"homeCols",wv+1); render(); }).show()); }
      String[] themes={"كلاسيكي (فاتح)","داكن","أسود AMOLED"};
      // The theme index is clamped only from above, at 2. After a pick, U.apply runs before the
      // redraw.
      choice("الواجهة", themes[Math.min(2,S.theme(this))] + " (أعد فتح التطبيق بعد التغيير)", v -> {
        U.dlg(self).setItems(themes,(d,w)->{ S.set(this,"theme",w); U.apply(this); render(); }).show(); });
      // accN and accV are parallel arrays: the tapped index picks the name and the ARGB value stored
      // under accent.
      String[] accN={"أحمر","أزرق","أخضر","بنفسجي","برتقالي","وردي"}; int[] accV={0xFFFF0000,0xFF1E88E5,0xFF2E9D4F,0xFF8E24AA,0xFFF57C00,0xFFE91E63};
      choice("لون التمييز", "اضغط للاختيار", v -> {
        U.dlg(self).setItems(accN,(d,w)->{ S.set(this,"accent",accV[w]); U.apply(this); render(); }).show(); });
      toggle("أيقونة التحميل تحت كل فيديو", "أيقونة صغيرة في صف أزرار الكارت (أعد فتح التطبيق)", "card_dl", S.p(this).getBoolean("card_dl", true));
      toggle("أسماء أيقونات الشريط السفلي", "شكل يوتيوب الجديد أيقونات بس. فعّلها لو عايز الأسماء تحت الأيقونات (أعد فتح التطبيق)", "nav_labels", S.p(this).getBoolean("nav_labels", false));
      // The count shown is the size of both hidden sets added together. Clearing removes both keys
      // and then calls Filter.configure so the cleared lists take effect without a restart.
      choice("مسح قايمة «مش مهتم»", S.p(this).getStringSet("ni_vid",new HashSet<>()).size()+S.p(this).getStringSet("ni_ch",new HashSet<>()).size()+" عنصر مخفي، اضغط للمسح", v -> {
        S.p(this).edit().remove("ni_vid").remove("ni_ch").apply(); Filter.configure(this); T.toast(this,"اتمسحت القايمة",Toast.LENGTH_SHORT).show(); render(); });
      // ===== سجل المشاهدة =====
      choice("مسح السجل تلقائيًا", S.p(this).getInt("hist_days",0)==0? "مقفول (السجل يفضل لحد ما تمسحه)" : ("بيمسح اللي أقدم من "+S.p(this).getInt("hist_days",0)+" يوم"), v -> {
        String[] n={"مقفول","بعد 7 أيام","بعد 30 يوم","بعد 90 يوم","بعد 180 يوم"}; int[] dv={0,7,30,90,180};
        // A nonzero period also prunes the history right away with that many days. Choosing off
        // only stores 0.
        U.dlg(self).setTitle("مسح السجل تلقائيًا").setItems(n,(d,w)->{ S.set(this,"hist_days",dv[w]); if(dv[w]>0) Store.pruneHistory(this,dv[w]); render(); }).show(); });
      toggle("وضع التخفي", "مفيش مشاهدة بتتسجل في السجل ولا موضع التكملة، على الجهاز ولا على حسابك", "incog", S.p(this).getBoolean("incog",false));
      toggle("مسح الفيديو المحمّل بعد ما يخلص", "لما تخلص مشاهدة فيديو محمّل بتتمسح نسخته من الجهاز", "autodel", S.p(this).getBoolean("autodel",false));
      toggle("اكتشاف اللينك المنسوخ", "لو نسخت لينك يوتيوب وفتحت التطبيق يسألك تفتحه أو تحمّله", "clipwatch", S.p(this).getBoolean("clipwatch",true));
      toggle("إخفاء Shorts", "شيل صف Shorts من الرئيسية", "hs", S.hideShorts(this));
      toggle("ترجمة العناوين تلقائيًا", "العناوين الأجنبية بتظهر بترجمتها للعربي تحت العنوان الأصلي (بتتصل بخدمة ترجمة جوجل، ومش بتتحفظ برا الجهاز)", "autotr", S.p(this).getBoolean("autotr",false));
      // ----- إمكانية الوصول والترجمة -----
      head("إمكانية الوصول والترجمة");
      { String[] fsN={"عادي (100%)","كبير (115%)","أكبر (130%)","ضخم (150%)"}; int[] fsV={100,115,130,150};
        // fi stays 0 when the stored scale matches no entry, so an unlisted value shows as the
        // normal size.
        int fcur=S.p(this).getInt("fscale",100); int fi=0; for(int q=0;q<fsV.length;q++) if(fsV[q]==fcur) fi=q;
        choice("حجم الخط في التطبيق", fsN[fi]+" (أعد فتح الشاشات بعد التغيير)", vf -> U.dlg(self).setItems(fsN,(d,w)->{ S.set(self,"fscale",fsV[w]); render(); }).show()); }
      { String[] csN={"صغير","عادي","كبير","كبير جدًا"};
        // The caption size index defaults to 1 and is clamped to 0..3. The background and colour
        // rows below clamp to 0..2 and 0..1 in the same way.
        choice("حجم الترجمة (الكابشن)", csN[Math.max(0,Math.min(3,S.p(this).getInt("capsize",1)))], vs -> U.dlg(self).setItems(csN,(d,w)->{ S.set(self,"capsize",w); render(); }).show()); }
      { String[] cbN={"خلفية سودا شفافة","خلفية سودا كاملة","بدون خلفية (حواف بس)"};
        choice("خلفية الترجمة", cbN[Math.max(0,Math.min(2,S.p(this).getInt("capbg",0)))], vb -> U.dlg(self).setItems(cbN,(d,w)->{ S.set(self,"capbg",w); render(); }).show()); }
      { String[] ccN={"أبيض","أصفر"};
        choice("لون الترجمة", ccN[Math.max(0,Math.min(1,S.p(this).getInt("capcol",0)))], vc -> U.dlg(self).setItems(ccN,(d,w)->{ S.set(self,"capcol",w); render(); }).show()); }
      // ----- المحتوى والخصوصية -----
      head("المحتوى والخصوصية");
      toggle("طمس العري بالذكاء الاصطناعي", "نموذج على الجهاز بيفحص الصور المصغرة ويطمس اللي فيها عري (مش بيفحص الفيديو نفسه وهو شغال، وممكن يغلط أحيانًا)", "nsfwblur", S.nsfwBlur(this));
      toggle("وضع المحتوى الآمن", "وضع يوتيوب المقيّد + حظر كلمات إباحية من العناوين (بيعتمد على النص، مش بيشوف الصورة، فمش بيطمس العري)", "safe", S.safe(this));
      // Saving writes the raw text under words and calls Filter.configure so the new words apply
      // at once. An empty list shows the empty label.
      choice("كلمات محظورة إضافية", S.blockWords(this).isEmpty()? "فاضية" : S.blockWords(this), v -> {
          android.widget.EditText et = new android.widget.EditText(this); et.setText(S.blockWords(this)); et.setHint(T.tr(this,"كلمات مفصولة بفاصلة"));
          U.dlg(this).setTitle("كلمات محظورة").setView(et).setPositiveButton("حفظ",(d,w)->{ S.setStr(this,"words",et.getText().toString()); Filter.configure(this); render(); }).show(); });
      toggle("قفل التطبيق", "بصمة أو PIN الجهاز عند فتح التطبيق (لازم يكون على الموبايل قفل شاشة)", "lock", S.lock(this));
      // ----- الإشعارات -----
      head("إشعارات");
      toggle("إشعار بفيديوهات جديدة", "بيفحص القنوات اللي تختارها كل نص ساعة تقريبًا", "ntf", S.notifyOn(this));
      choice("القنوات المختارة", S.notifyChannels(this).size()+" قناة", v -> {
        // Names and checked flags are parallel arrays built from the subscription list. A channel
        // starts checked when its id is in the saved set, the local cur here, which shadows the
        // field.
        JSONArray subs = Store.subs(this); String[] nm=new String[subs.length()]; boolean[] chk=new boolean[subs.length()];
        java.util.Set<String> cur = S.notifyChannels(this);
        for(int i=0;i<nm.length;i++){ nm[i]=subs.optJSONObject(i).optString("name"); chk[i]=cur.contains(subs.optJSONObject(i).optString("id")); }
        // With no subscriptions only a toast appears and no dialog opens.
        if(nm.length==0){ T.toast(this,"اشترك في قنوات الأول",Toast.LENGTH_SHORT).show(); return; }
        // Ticking a box only updates chk. Nothing is stored until the save button collects the
        // checked ids, saves them and reschedules NewVideosJob.
        U.dlg(this).setTitle("اختار القنوات").setMultiChoiceItems(nm, chk, (d,w,b)->chk[w]=b)
          .setPositiveButton("حفظ",(d,w)->{ java.util.Set<String> n=new HashSet<>(); for(int i=0;i<chk.length;i++) if(chk[i]) n.add(subs.optJSONObject(i).optString("id"));
              S.setNotifyChannels(this,n); NewVideosJob.schedule(this); render(); }).show(); });
      // ----- الجودة -----
      head("الجودة");
      // Playback quality allows automatic, but the download picker passes auto false, so 0 is
      // never offered there.
      choice("جودة التشغيل الافتراضية", qn(S.playQuality(this)), v -> pickQ("playQ",true,S.playQuality(this)));
      choice("جودة التحميل", S.dlQuality(this)+"p (لو الجودة أعلى من 720 بيدمج الصوت والصورة تلقائي)", v -> pickQ("dlQ",false,S.dlQuality(this)));
      // ----- التحميلات -----
      head("التحميل");
      toggle("حفظ الترجمة والصورة مع الفيديو", "بعد ما التحميل يخلص بيحفظ ملف .srt (عربي لو موجود وإلا إنجليزي أو أول متاح) وصورة .jpg جنب الفيديو", "dl_extras", S.p(this).getBoolean("dl_extras",false));
      { int[] lkV={0,256,512,1024,2048,5120}; String[] lkN={"بدون حد","256 ك.ب/ث","512 ك.ب/ث","1 م.ب/ث","2 م.ب/ث","5 م.ب/ث"};
        // The shown entry is found by matching the stored kB/s value. An unlisted value shows as
        // the first entry, no limit; the daily cap below does the same with its MB values.
        int lki=0; for(int q=0;q<lkV.length;q++) if(lkV[q]==S.p(this).getInt("dl_limit_kb",0)) lki=q;
        choice("حد سرعة التحميل", lkN[lki], vl -> U.dlg(self).setItems(lkN,(d,w)->{ S.set(self,"dl_limit_kb",lkV[w]); render(); }).show()); }
      { int[] cpV={0,200,500,1024,2048}; String[] cpN={"بدون حد","200 م.ب","500 م.ب","1 ج.ب","2 ج.ب"};
        int cpi=0; for(int q=0;q<cpV.length;q++) if(cpV[q]==S.p(this).getInt("dl_cap_mb",0)) cpi=q;
        choice("سقف يومي للتحميل على بيانات الموبايل", cpN[cpi]+" (لما يوصل التحميل بيتوقف مؤقتًا لحد بكرة أو الواي فاي)", vc -> U.dlg(self).setItems(cpN,(d,w)->{ S.set(self,"dl_cap_mb",cpV[w]); render(); }).show()); }
      choice("عدد خيوط التحميل", S.threads(this)+" (كل ما زاد كان أسرع، لحد 32)", v->{
        int[] t={1,2,4,8,16,24,32}; String[] nm=new String[t.length]; for(int i=0;i<t.length;i++) nm[i]=t[i]+" خيط";
        U.dlg(this).setItems(nm,(d,w)->{ S.set(this,"thr",t[w]); render(); }).show(); });
      choice("تحميلات متوازية", S.parallel(this)+" فيديو في نفس الوقت", v->{
        int[] t={1,2,3,5,8,10,15,20}; String[] nm=new String[t.length]; for(int i=0;i<t.length;i++) nm[i]=t[i]+" فيديو";
        U.dlg(this).setItems(nm,(d,w)->{ S.set(this,"par",t[w]); render(); }).show(); });
      { String[] locN={"المعرض: Movies/MD tube (و Music للصوت)","مجلد التنزيلات: Download/MD tube","مجلد من اختيارك"};
        // The location index is clamped at 2.
        choice("مكان حفظ نسخة التحميل", locN[Math.min(2,S.pubMode(this))], vp -> U.dlg(self).setItems(locN,(d,w)->{
            // The third entry stores nothing yet. It opens the system folder picker with code 14,
            // and onActivityResult saves the tree and sets pubMode 2 once a folder comes back.
            if (w==2) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 14); else { S.set(self,"pubMode",w); render(); } }).show()); }
      toggle("جدولة التحميلات بمواعيد", "التحميلات تستنى وتبدأ تلقائي جوه الفترة اللي تحددها (التطبيق لازم يفضل في الذاكرة)", "sched", S.schedOn(this));
      // The period row exists only while scheduling is on. The toggle above does not redraw, so
      // the row appears or goes away on the next render.
      if (S.schedOn(this)) {
          choice("فترة التحميل", "من "+S.schedStart(this)+":00 إلى "+S.schedEnd(this)+":00", v -> {
              String[] hs=new String[24]; for(int i=0;i<24;i++) hs[i]=i+":00";
              // Two chained dialogs: the start hour s is captured by the end-hour dialog, and both
              // hours are saved together only after an end hour is picked. Dismissing the second
              // dialog keeps the old period.
              U.dlg(self).setTitle("يبدأ الساعة").setItems(hs,(d,s)->U.dlg(self).setTitle("ينتهي الساعة")
                  .setItems(hs,(d2,e2)->{ S.set(self,"schedS",s); S.set(self,"schedE",e2); render(); }).show()).show();
          });
      }
      toggle("تحميل ذكي تلقائي", "لما تفتح التطبيق على واي فاي، بيحمّل لوحده أول 3 فيديوهات لسه متشافوش من الطابور وشاهد لاحقًا", "smart_dl", S.p(this).getBoolean("smart_dl",false));
      // ----- الرفاهية الرقمية -----
      head("الرفاهية الرقمية");
      // The seven-day total adds days 0 through 6, with day 1 also shown as yesterday. The row
      // does nothing on tap.
      choice("وقت المشاهدة النهاردة", Wellbeing.fmt(Wellbeing.today(this))+"  |  امبارح: "+Wellbeing.fmt(Wellbeing.day(this,1))
          +"  |  آخر 7 أيام: "+Wellbeing.fmt(Wellbeing.day(this,0)+Wellbeing.day(this,1)+Wellbeing.day(this,2)+Wellbeing.day(this,3)+Wellbeing.day(this,4)+Wellbeing.day(this,5)+Wellbeing.day(this,6)),
          v->{});
      { String[] limN={"من غير حد","30 دقيقة","1 ساعة","2 ساعة","3 ساعات"}; int[] limV={0,30,60,120,180};
        // Limits and break intervals are stored in minutes, with 0 meaning no limit or no
        // reminder.
        choice("الحد اليومي للمشاهدة", Wellbeing.limitMin(this)==0?"من غير حد":Wellbeing.limitMin(this)+" دقيقة", v -> U.dlg(self).setItems(limN,(d,w)->{ S.set(self,"wb_limit",limV[w]); render(); }).show()); }
      { String[] brN={"مقفول","كل 20 دقيقة","كل 45 دقيقة","كل ساعة"}; int[] brV={0,20,45,60};
        choice("تذكير بالراحة", Wellbeing.breakMin(this)==0?"مقفول":("كل "+Wellbeing.breakMin(this)+" دقيقة"), v -> U.dlg(self).setItems(brN,(d,w)->{ S.set(self,"wb_break",brV[w]); render(); }).show()); }
      // ----- الشبكة والتخزين -----
      head("الشبكة والتخزين");
      toggle("وضع توفير البيانات", "على بيانات الموبايل: الفيديو بحد أقصى 360p تلقائي", "datasaver", S.p(this).getBoolean("datasaver",false));
      toggle("تحميل على الواي فاي بس", "امنع التحميل على بيانات الموبايل", "wifi", S.wifiOnly(this));
      choice("جودة على واي فاي", S.p(this).getInt("qWifi",-1)<0?"زي الافتراضية":qn(S.p(this).getInt("qWifi",-1)), v -> pickNet("qWifi"));
      choice("جودة على بيانات الموبايل", S.p(this).getInt("qCell",-1)<0?"زي الافتراضية":qn(S.p(this).getInt("qCell",-1)), v -> pickNet("qCell"));
      { String[] bufN={"قليل (توفير بيانات)","عادي","كبير (أقل تقطيع)"};
        choice("حجم التخزين المؤقت للفيديو", bufN[Math.max(0,Math.min(2,S.buffer(this)))], vfb -> U.dlg(self).setItems(bufN,(d,w)->{ S.set(self,"buf",w); render(); }).show()); }
      toggle("كمّل من آخر موضع", "افتح الفيديو من حيث وقفت", "resume", S.resume(this));
      toggle("تخطي الصمت", "اختصر الفراغات الصامتة في الصوت", "silence", S.skipSilence(this));
      // ----- التشغيل -----
      head("التشغيل");
      // The picked speed is stored as a float under spd through the preferences editor, ranging
      // from 0.5x to 2x.
      choice("سرعة التشغيل الافتراضية", S.speed(this)+"x", v -> {
        float[] sp={0.5f,0.75f,1f,1.25f,1.5f,2f}; String[] nm=new String[sp.length]; for(int i=0;i<sp.length;i++) nm[i]=sp[i]+"x";
        U.dlg(this).setItems(nm,(d,w)->{ S.p(this).edit().putFloat("spd",sp[w]).apply(); render(); }).show(); });
      // ----- التشغيل في الخلفية -----
      head("التشغيل في الخلفية");
      String[] bgN={"دايمًا","أبدًا (يوقف لما تخرج)","مع السماعات أو البلوتوث بس"};
      // If bgmode was never stored, its default comes from the boolean bg: true gives 0, always,
      // and false gives 1, never.
      int bgCur = S.p(this).getInt("bgmode", S.p(this).getBoolean("bg",true)? 0:1);
      // bg is kept in step with bgmode: it is false only for choice 1, so choosing 2, headphones
      // only, stores bg as true.
      choice("التشغيل في الخلفية", bgN[Math.max(0,Math.min(2,bgCur))]+" (زي بريميوم)", v -> U.dlg(self).setItems(bgN,(d,w)->{ S.set(self,"bgmode",w); S.p(self).edit().putBoolean("bg", w!=1).apply(); render(); }).show());
      toggle("إيقاف مؤقت لما تفصل السماعة", "لو السماعة أو البلوتوث اتفصلوا والفيديو شغال، التشغيل يقف لوحده", "pause_unplug", S.p(this).getBoolean("pause_unplug",true));
      toggle("صوت بس لما أخرج (يوفر بيانات)", "لما تخرج من التطبيق والفيديو شغال يتحول للصوت بس، ويرجع للفيديو لما تفتح التطبيق (تجريبي)", "bg_audio", S.p(this).getBoolean("bg_audio",false));
      toggle("عرض الإعلانات", "إعلانات المطوّر جوه التطبيق (بين الفيديوهات وعلى المشغل). اقفلها لو مش عايزها", "ads_on", S.p(this).getBoolean("ads_on",true));
      toggle("إعلانات حسب اهتماماتي", "التطبيق يحسب اهتماماتك (تقنية، رياضة، موسيقى...) على موبايلك بس من الفيديوهات اللي شفتها، ويعرض الإعلانات المناسبة. الاهتمامات مش بتتبعت لأي مكان. لو قفلتها بتظهرلك بس الإعلانات العامة", "ads_personal", S.p(this).getBoolean("ads_personal",true));
      toggle("ابدأ كل الفيديوهات صوت بس", "وضع البودكاست: بيشغل الصوت من غير صورة (تقدر تبدّل من زرار صوت فقط في المشغل)", "audio_default", S.p(this).getBoolean("audio_default",false));
      toggle("كمّل للفيديو التالي", "بعد ما الفيديو يخلص يشغل اللي بعده، حتى وانت في الخلفية", "ap", S.autoplay(this));
      toggle("نافذة صغيرة تلقائي (PiP)", "لما تخرج من التطبيق والفيديو شغال يظهر في نافذة عايمة فوق التطبيقات", "pip", S.autoPip(this));
      toggle("الرجوع يفتح نافذة صغيرة (PiP)", "زرار الرجوع من الفيديو يفتح النافذة العايمة بدل الشريط (لو الميني بلاير مقفول)", "back_pip", S.p(this).getBoolean("back_pip",false));
      toggle("ميني بلاير جوه التطبيق", "لما تضغط رجوع من الفيديو يفضل شغال في شريط صغير وانت بتتصفح", "mini_bar", S.p(this).getBoolean("mini_bar",true));
      toggle("ميني بلاير عائم (اسحبه وكبّره)", "نافذة صغيرة تتسحب في أي حتة وتلزق في الجنب، ضغطتين تكبّرها. لو مقفول بيظهر شريط تحت", "mini_float", S.p(this).getBoolean("mini_float",true));
      // ===== الإعلانات والإضافات =====
      head("الإعلانات والإضافات");
      // Information-only row: its tap handler does nothing.
      choice("حظر الإعلانات", "شغّال دايمًا: التطبيق بيشغّل بث الفيديو من غير إعلانات، وSponsorBlock بيشيل الرعايات داخل الفيديو", v -> {});
      toggle("SponsorBlock", "تخطي فقرات الرعاية والإعلانات داخل الفيديو", "sb", S.sponsor(this));
      toggle("SponsorBlock: الجزء غير الموسيقي", "تخطي الكلام اللي في فيديوهات الموسيقى", "sb_music", S.p(this).getBoolean("sb_music",false));
      toggle("SponsorBlock: المعاينات/الملخصات", "تخطي المقاطع التمهيدية والملخصات", "sb_preview", S.p(this).getBoolean("sb_preview",false));
      toggle("SponsorBlock: الحشو", "تخطي الكلام الزايد بدون محتوى", "sb_filler", S.p(this).getBoolean("sb_filler",false));
      toggle("DeArrow", "عناوين بديلة من المجتمع بدل العناوين المضللة", "da", S.dearrow(this));
      toggle("عداد الديسلايك", "من Return YouTube Dislike", "rd", S.dislikes(this));
      // ----- فلاتر الرئيسية والبحث -----
      head("فلاتر الرئيسية والبحث");
      toggle("إخفاء اللي اتشاف", "ما تظهرش فيديوهات اتفرجت عليها في الرئيسية والبحث", "fl_hide_watched", S.p(this).getBoolean("fl_hide_watched",false));
      { int[] minO={0,1,3,5,10,20}; int[] maxO={0,10,20,30,60,120};
        // 0 means no bound. Each pick calls Filter.configure so home and search use the new
        // duration limits.
        choice("أقل مدة فيديو", S.p(this).getInt("fl_min",0)==0?"بدون حد":S.p(this).getInt("fl_min",0)+" دقيقة", v -> {
          String[] n=new String[minO.length]; for(int i=0;i<n.length;i++) n[i]= minO[i]==0?"بدون حد":(minO[i]+" دقيقة");
          U.dlg(self).setItems(n,(d,w)->{ S.set(self,"fl_min",minO[w]); Filter.configure(self); render(); }).show(); });
        choice("أطول مدة فيديو", S.p(this).getInt("fl_max",0)==0?"بدون حد":S.p(this).getInt("fl_max",0)+" دقيقة", v -> {
          String[] n=new String[maxO.length]; for(int i=0;i<n.length;i++) n[i]= maxO[i]==0?"بدون حد":(maxO[i]+" دقيقة");
          U.dlg(self).setItems(n,(d,w)->{ S.set(self,"fl_max",maxO[w]); Filter.configure(self); render(); }).show(); }); }
      choice("قنوات وكلمات مخفية", S.p(this).getString("fl_words","").isEmpty()?"فاضية":S.p(this).getString("fl_words",""), v -> {
        android.widget.EditText et=new android.widget.EditText(this); et.setText(S.p(this).getString("fl_words","")); et.setHint(T.tr(this,"أسماء قنوات أو كلمات مفصولة بفاصلة"));
        U.dlg(this).setTitle("مخفي من الرئيسية والبحث").setView(et).setPositiveButton("حفظ",(d,w)->{ S.setStr(this,"fl_words",et.getText().toString()); Filter.configure(this); render(); }).show(); });
      // ----- صفحة المشغل -----
      head("صفحة المشغل");
      { String[] gN={"السطوع","الصوت","تقديم/ترجيع","السرعة","بدون"}, zN={"السحب على الثلث الشمال","السحب على الثلث الأوسط","السحب على الثلث اليمين"};
        // Default gestures per zone: the left zone gets 0, the middle 4, the right 1. The choice
        // is stored under gz_ plus the zone number. zi is a final copy so each lambda keeps its
        // own zone, and the local cur shadows the field.
        for(int zz=0; zz<3; zz++){ final int zi=zz; int cur=S.p(this).getInt("gz_"+zi, zi==0?0:(zi==2?1:4));
          choice(zN[zi], gN[cur]+" (في ملء الشاشة)", v -> U.dlg(self).setItems(gN,(d,w)->{ S.set(self,"gz_"+zi,w); render(); }).show()); } }
      toggle("تحكم بالسماعة", "ضغطة = تشغيل/إيقاف، ضغطتين = التالي، تلات = من البداية (أعد فتح الفيديو)", "headset_ctl", S.p(this).getBoolean("headset_ctl",true));
      { int[] skV={5,10,15,20,30}; String[] skN={"5 ثواني","10 ثواني","15 ثانية","20 ثانية","30 ثانية"};
        // ski starts at 1, the 10-second entry, so an unlisted stored value shows as 10 seconds.
        // The swipe row below likewise falls back to entry 1, the value 100.
        int ski=1; for(int q=0;q<skV.length;q++) if(skV[q]==S.p(this).getInt("seek_sec",10)) ski=q;
        choice("مدة القفزة بالنقر المزدوج", skN[ski], vk -> U.dlg(self).setItems(skN,(d,w)->{ S.set(self,"seek_sec",skV[w]); render(); }).show()); }
      { int[] ssV={60,100,150,200}; String[] ssN={"حساسة (مسافة سحب قصيرة)","عادية","أقل حساسية","ثقيلة (مسافة سحب طويلة)"};
        int ssi=1; for(int q=0;q<ssV.length;q++) if(ssV[q]==S.p(this).getInt("swipe_sens",100)) ssi=q;
        choice("حساسية السحب (دخول وخروج ملء الشاشة)", ssN[ssi], vss -> U.dlg(self).setItems(ssN,(d,w)->{ S.set(self,"swipe_sens",ssV[w]); render(); }).show()); }
      toggle("إخفاء التعليقات", "شيل التعليقات من المشغل", "hcm", S.hideComments(this));
      toggle("إخفاء الفيديوهات المقترحة", "ما تظهرش المقترحات تحت الفيديو", "hrel", S.hideRelated(this));
      toggle("الوضع القديم (شكل المشغل)", "ارجع لأزرار المشغل القديمة بدل شكل يوتيوب الجديد (ينطبق من الفيديو الجاي)", "pl_classic", S.p(this).getBoolean("pl_classic",false));
      toggle("إخفاء الوصف", "شيل الوصف من المشغل", "hdesc", S.hideDesc(this));
      // ----- التحميلات -----
      head("التحميلات");
      toggle("حفظ نسخة خارجية", "انسخ التحميل لمكان الحفظ المختار تحت (المعرض/التنزيلات/مجلدك)", "pub", S.publicCopy(this));
      choice("مسح السجل", "مسح سجل المشاهدة المحلي", v -> { Store.clearHistory(this); T.toast(this,"تم",Toast.LENGTH_SHORT).show(); });
      // ----- حساب جوجل -----
      head("حساب جوجل (تجريبي، قراءة فقط)");
      // When signed in, the title lists the account count and the active account, and a tap opens
      // accountsDialog. Otherwise a tap shows a warning dialog that opens LoginActivity only on
      // confirm.
      choice(GoogleAccount.signedIn(this)? "الحسابات ("+GoogleAccount.accountCount(this)+") - الحالي: "+GoogleAccount.accountLabel(this,GoogleAccount.activeIndex(this)) :
              "تسجيل الدخول بجوجل (تجريبي)", "تجريبي ومش متجرّب على موبايل حقيقي. مخالف لشروط يوتيوب وممكن جوجل تحذّر الحساب أو تقيده. جرّب بحساب ثانوي", v -> {
        if (GoogleAccount.signedIn(this)) { accountsDialog(); return; }
        U.dlg(this)
          .setTitle("تحذير مهم").setMessage("الميزة دي تجريبية ومتجرّبتش على أي حساب.\n\n• بتسجل دخولك من صفحة جوجل الرسمية، والتطبيق مش بيشوف الباسورد.\n• بنحفظ جلسة الدخول (كوكيز) مشفرة على موبايلك بس، ومش بتتبعت لأي حد غير يوتيوب.\n• القراءة بس: مفيش اشتراك أو إعجاب أو حفظ بيتكتب في حسابك.\n• ده مخالف لشروط استخدام يوتيوب، وممكن جوجل تحذّر الحساب أو تقيده.\n• جرّب بحساب جوجل ثانوي مش الأساسي.\n• تقدر تمسح كل حاجة بتسجيل الخروج من هنا.")
          .setPositiveButton("فاهم المخاطر، كمّل", (d,w)-> startActivity(new Intent(this, LoginActivity.class)))
          .setNegativeButton("إلغاء", null).show(); });
      if (GoogleAccount.signedIn(this)) {
        LinearLayout hr=new LinearLayout(this); hr.setGravity(android.view.Gravity.CENTER_VERTICAL);
        hr.setPadding(U.dp(this,16),U.dp(this,8),U.dp(this,16),U.dp(this,8));
        LinearLayout hc=new LinearLayout(this); hc.setOrientation(LinearLayout.VERTICAL);
        hc.addView(U.text(this,"إرسال سجل المشاهدة لحسابي (خطر، تجريبي)",16,U.TEXT,false));
        hc.addView(U.text(this,"مقفول افتراضيًا. لو فعّلته، كل فيديو تتفرج عليه هنا هيتسجل في سجل مشاهدة حسابك على يوتيوب وممكن يأثر على الترشيحات. استخدم حساب ثانوي.",13,U.SUB,false));
        hr.addView(hc,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Switch hs=new Switch(this); hs.setChecked(S.p(this).getBoolean("acct_hist",false));
        hs.setOnCheckedChangeListener((vv,x)->{
            // Turning the switch off always stores false.
            if (!x) { S.set(this,"acct_hist",false); return; }
            // A change that was not made by touch is ignored. That covers the setChecked(true)
            // from the confirm button, so confirming does not open the dialog again.
            if (!vv.isPressed()) return;
            // A touch that turns it on is undone and false is stored right away, so the value
            // becomes true only through the confirm button.
            S.set(this,"acct_hist",false); hs.setChecked(false);
            U.dlg(this).setTitle("تحذير: سجل المشاهدة")
                .setMessage("ده هيبعت سجل مشاهدتك لحساب جوجل المسجل. الميزة تجريبية ومتجربتش على حساب حقيقي، وممكن يوتيوب يعتبرها نشاط غير عادي أو تتلخبط ترشيحات الحساب. استخدم حساب ثانوي بس. متأكد؟")
                .setPositiveButton("فعّل",(d,w)->{ S.set(this,"acct_hist",true); hs.setChecked(true); })
                .setNegativeButton("لأ",null).show();
        });
        hr.addView(hs); add(hr);
      }
      if (GoogleAccount.signedIn(this)) {
        toggle("ربط الإعجاب والاشتراك بحسابي (تجريبي)", "لما تعمل لايك أو اشتراك في التطبيق يتبعت لحسابك على يوتيوب. جرّبه بحساب ثانوي", "acct_write", S.p(this).getBoolean("acct_write",false));
      }
      if (GoogleAccount.signedIn(this)) {
        choice("استيراد اشتراكاتي من يوتيوب (مرة واحدة)", "ينسخ قنواتك المشترك فيها لقائمة اشتراكات التطبيق. قراءة بس ومفيش أي تغيير في حسابك", v -> {
          T.toast(this,"بجيب اشتراكاتك...",Toast.LENGTH_SHORT).show();
          // Runs on a worker thread. ch[0] is checked as the channel id, and only channels not
          // already subscribed are passed to toggleSub, so add counts just the new ones. The
          // result toast is posted to the UI thread.
          new Thread(()->{ try { List<String[]> l = GoogleAccount.subscriptions(this); int add=0;
            for (String[] ch : l) if(!Store.isSub(this, ch[0])){ Store.toggleSub(this, ch[0], ch[1]); add++; }
            String msg = l.isEmpty()? "مفيش اشتراكات ظهرت." : ("اتضاف "+add+" قناة من "+l.size());
            runOnUiThread(()->T.toast(this,msg,Toast.LENGTH_LONG).show());
          } catch (Exception e){ runOnUiThread(()->T.toast(this,"فشل: "+e.getMessage(),Toast.LENGTH_LONG).show()); }
          }).start(); });
      }
      if (GoogleAccount.signedIn(this)) {
        choice("مكتبتك على يوتيوب", "الرئيسية المخصصة، سجل المشاهدة، الإعجابات، قوائم التشغيل، الاشتراكات", v -> startActivity(new Intent(this, AccountActivity.class)));
      }
      // ----- بياناتك -----
      head("بياناتك");
      choice("استيراد قائمة تشغيل يوتيوب", "الصق رابط القائمة وهتتحفظ كقائمة محلية", v -> {
        android.widget.EditText et=new android.widget.EditText(this); et.setHint("https://youtube.com/playlist?list=...");
        U.dlg(this).setTitle("رابط القائمة").setView(et).setPositiveButton("استيراد",(d,w)->{
          // playlistId returns null for text it cannot parse; then only a toast is shown and no
          // thread starts.
          String id = Api.playlistId(et.getText().toString().trim()); if (id==null){ T.toast(this,"الرابط مش مفهوم",Toast.LENGTH_SHORT).show(); return; }
          new Thread(()->{ try { List<VideoItem> l = Api.playlistVideos(id);
              // The playlist name ends with the last five characters of the id. Math.max keeps the
              // start at 0 for shorter ids, so a three-character id is used whole. Videos are
              // added one at a time.
              for (VideoItem x: l) Store.addToPlaylist(this, "قائمة مستوردة "+(id.substring(Math.max(0,id.length()-5))), x);
              runOnUiThread(()->T.toast(this,"اتضاف "+l.size()+" فيديو في المكتبة > قوائم التشغيل",Toast.LENGTH_LONG).show());
            } catch (Exception e){ runOnUiThread(()->T.toast(this,"فشل الاستيراد",Toast.LENGTH_SHORT).show()); }
          }).start(); }).show(); });
      choice("إحصائيات المشاهدة", "وقت المشاهدة اليوم وآخر ٧ أيام", v -> {
        // The date format uses Locale.US so the digits in stat_ keys are ASCII whatever the device
        // language.
        long today=0,week=0,all=0; SimpleDateFormat f=new SimpleDateFormat("yyyyMMdd",Locale.US);
        // Every preference whose key starts with stat_ is cast to Long, so those entries must be
        // stored as longs.
        for (Map.Entry<String,?> e:S.p(this).getAll().entrySet()) if(e.getKey().startsWith("stat_")) all+=((Long)e.getValue()).longValue();
        Calendar cal=Calendar.getInstance();
        // Walks back one calendar day per step from today, reading 0 for days with no key. Step 0
        // is also kept as today.
        for(int i=0;i<7;i++){ long ms=S.p(this).getLong("stat_"+f.format(cal.getTime()),0); if(i==0) today=ms; week+=ms; cal.add(Calendar.DAY_OF_YEAR,-1); }
        // Milliseconds are divided by 60000, truncating, so 119999 ms shows as 1 minute.
        U.dlg(this).setTitle("إحصائيات").setMessage("النهاردة: "+(today/60000)+" دقيقة\nآخر ٧ أيام: "+(week/60000)+" دقيقة\nالإجمالي: "+(all/60000)+" دقيقة\nفيديوهات في السجل: "+Store.history(this).length())
          .setPositiveButton("تمام",null).show(); });
      choice("استيراد الاشتراكات", "من NewPipe أو FreeTube أو Google Takeout (ملف JSON أو CSV)", v -> pickFile(11));
      choice("نسخة احتياطية", "احفظ الاشتراكات والسجل والقوائم في ملف", v -> {
        // CREATE_DOCUMENT only proposes the file name. The data is written in onActivityResult
        // under code 12 once the user confirms a location.
        Intent backup = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json").putExtra(Intent.EXTRA_TITLE,"galrarix-backup.json");
        startActivityForResult(backup,12); });
      toggle("تحميل تلقائي للفيديوهات الجديدة", "للقنوات المختارة في إشعارات الفيديوهات الجديدة (720p). الإشعارات لازم تكون شغالة", "auto_dl_new", S.p(this).getBoolean("auto_dl_new",false));
      toggle("التحميل التلقائي على الواي فاي بس", "ما يحملش على بيانات الموبايل", "auto_dl_wifi", S.p(this).getBoolean("auto_dl_wifi",true));
      toggle("نسخة احتياطية تلقائية يومية", "تتحفظ كل يوم في مجلد بيانات التطبيق (آخر ٧ نسخ). أعد فتح التطبيق بعد التفعيل", "auto_backup", S.p(this).getBoolean("auto_backup",false));
      choice("احفظ نسخة تلقائية دلوقتي", "في مجلد بيانات التطبيق: Android/data/com.galrarix.app/files/backups", v -> {
          // The backup runs on the UI thread. Any Throwable is logged under bk-now and reported
          // with a toast.
          try { java.io.File f = AutoBackupJob.run(this); T.toast(this,"اتحفظت: "+f.getName(),Toast.LENGTH_LONG).show(); }
          catch(Throwable e){ U.logCrash(this,"bk-now",e); T.toast(this,"فشل الحفظ",Toast.LENGTH_SHORT).show(); } });
      choice("استرجاع نسخة احتياطية", "من ملف نسخة احتياطية سابق", v -> pickFile(13));
      // ----- توفير وأوفلاين وتنبيهات -----
      head("توفير وأوفلاين وتنبيهات");
      toggle("وضع توفير البطارية", "يوقف فحص الفيديوهات الجديدة والنسخ الاحتياطي لما البطارية تحت 20% وإنت مش شاحن (أعد فتح التطبيق)", "batt_save", S.p(this).getBoolean("batt_save",false));
      toggle("تحميل مسبق للفيديو الجاي في الطابور", "لما الفيديو يقرب يخلص بيجهز الفيديو اللي بعده عشان يبدأ أسرع (بيستهلك نت قليل)", "prefetch_next", S.p(this).getBoolean("prefetch_next",false));
      toggle("تحميل مسبق للشورتس", "يجهز الشورتس اللي بعد الحالي عشان التنقل يبقى أسلس", "shorts_prefetch", S.p(this).getBoolean("shorts_prefetch",true));
      toggle("فتح التحميلات تلقائي لو مفيش نت", "لو فتحت التطبيق من غير نت وعندك تحميلات يفتحلك شاشة التحميلات", "offline_auto", S.p(this).getBoolean("offline_auto",true));
      choice("مسح التحميلات القديمة تلقائي", S.p(this).getInt("dl_expire_days",0)==0?"مقفول (مفيش مسح)":("أقدم من "+S.p(this).getInt("dl_expire_days",0)+" يوم"), v -> {
        String[] n={"مقفول (مفيش مسح)","أقدم من 7 أيام","أقدم من 30 يوم","أقدم من 90 يوم"}; int[] dv={0,7,30,90};
        // recreate builds a new instance. cur is not saved in the instance state, so the screen
        // reopens on the hub.
        U.dlg(this).setTitle("مسح التحميلات القديمة (بيمسح الملفات فعلا)").setItems(n,(d,w)->{ S.p(this).edit().putInt("dl_expire_days",dv[w]).apply(); recreate(); }).show(); });
      toggle("ساعات الهدوء للإشعارات", "مفيش إشعارات فيديوهات جديدة من 11 بالليل لـ 7 الصبح", "ntf_quiet", S.p(this).getBoolean("ntf_quiet",false));
      toggle("أعمدة تلقائية للتابلت", "على الشاشات الكبيرة يعرض 2 أو 3 أعمدة (لو مش مختار عدد أعمدة يدوي)", "auto_cols", S.p(this).getBoolean("auto_cols",true));
      // ===== الثبات والتحديث =====
      head("الثبات والتحديث");
      toggle("إعادة محاولة تلقائية لو النت ضعيف", "لو التشغيل وقف بسبب النت يحاول 3 مرات ويكمل من نفس المكان", "retry_net", S.p(this).getBoolean("retry_net",true));
      toggle("تنويع الرئيسية عند السحب للتحديث", "كل سحب بيخلط ترشيحات حسابك ويضيف اقتراحات من سجلك عشان الفيديوهات تتغير", "refresh_mix", S.p(this).getBoolean("refresh_mix",true));
      toggle("اقتراحات البحث من سجلك", "أول اقتراحات البحث تبقى من فيديوهات شفتها (على الجهاز بس)", "hist_suggest", S.p(this).getBoolean("hist_suggest",true));
      toggle("تنظيف كاش الصور تلقائيا", "يحافظ على حجم كاش الصور تحت 150 ميجا بمسح الأقدم", "img_trim", S.p(this).getBoolean("img_trim",true));
      toggle("فحص التحديث تلقائيا", "مرة كل يوم تقريبا لما تفتح التطبيق. مش بيثبت حاجة من غير ما توافق", "update_auto", S.p(this).getBoolean("update_auto",false));
      // The stored value replaces the built-in default once the key exists. An empty stored string
      // shows the not-set label.
      choice("رابط ملف التحديث", S.p(this).getString("update_url","https://updates.galrarix.example/update.json").isEmpty()? "لسه مش متحدد" : S.p(this).getString("update_url","https://updates.galrarix.example/update.json"), v -> {
          android.widget.EditText et=new android.widget.EditText(this); et.setText(S.p(this).getString("update_url","https://updates.galrarix.example/update.json")); et.setHint("https://.../version.json");
          U.dlg(this).setTitle("رابط ملف التحديث (JSON)").setMessage("{\"versionCode\":108,\"versionName\":\"12.3\",\"apk\":\"https://...\"}").setView(et)
              .setPositiveButton("حفظ",(d,w)->{ S.setStr(this,"update_url",et.getText().toString().trim()); recreate(); }).setNegativeButton("إلغاء",null).show(); });
      // Called with true, the check runs when the user taps.
      choice("افحص التحديث دلوقتي", "بيقولك لو في إصدار أحدث ويثبته بموافقتك", v -> UpdateCheck.check(this,true));
      // ===== عن التطبيق =====
      head("عن التطبيق");
      choice("تواصل معنا", "contact@galrarix.example  |  galrarix.example", v -> Ads.contactDialog(this, T.bi("تواصل معنا","Contact us"), "contact@galrarix.example", "https://galrarix.example", null));
      choice("كل ميزات MD tube", "اقرا كل اللي التطبيق بيعمله", v -> startActivity(new Intent(this, AboutActivity.class).putExtra("mode","app")));
      choice("MD tube", "إصدار 13.4 (119) - بدون تسجيل دخول، كل بياناتك على جهازك", v -> {});
    }

    // إدارة الحسابات: اختر حساب فعال، ضيف تاني، امسح حساب، أو امسح كل حاجة
    private void accountsDialog() {
        int n = GoogleAccount.accountCount(this);
        String[] items = new String[n + 2];
        for (int i = 0; i < n; i++)
            items[i] = (i == GoogleAccount.activeIndex(this) ? "✓ " : "") + GoogleAccount.accountLabel(this, i);
        items[n] = "+ إضافة حساب تاني";
        items[n + 1] = "تسجيل الخروج من الكل ومسح كل حاجة";
        U.dlg(this).setTitle("الحسابات").setItems(items, (d, w) -> {
            // An index below n is an account. That same index is passed to setActive or
            // removeAccount, and render then redraws so the account row's title changes.
            if (w < n) {
                // حساب محدد: استخدمه أو احذفه
                U.dlg(this).setTitle(items[w])
                        .setItems(new String[]{"استخدم الحساب ده","احذف الحساب ده"}, (d2, k) -> {
                            if (k == 0) { GoogleAccount.setActive(this, w); T.toast(this,"اتبدّل الحساب",Toast.LENGTH_SHORT).show(); }
                            else { GoogleAccount.removeAccount(this, w); T.toast(this,"اتحذف",Toast.LENGTH_SHORT).show(); }
                            render();
                        }).show();
            } else if (w == n) {                       // إضافة حساب تاني
                // clearWeb runs only on the add-account entry, just before LoginActivity opens.
                GoogleAccount.clearWeb();
                startActivity(new Intent(this, LoginActivity.class));
            } else {                                   // مسح كل حاجة
                // After signOut, render drops every row that depends on signedIn.
                GoogleAccount.signOut(this);
                T.toast(this,"اتمسحت كل الجلسات والكوكيز بالكامل",Toast.LENGTH_LONG).show();
                render();
            }
        }).show();
    }
}
