/*
 * The signed-in account's YouTube library: a profile line (name, email and photo, fetched when none
 * is stored yet), chips for home, history, liked, playlists and subscriptions, and one FeedAdapter
 * list that each chip fills from GoogleAccount on a background thread. Home shows the account's
 * Shorts row and pages through homeMore when the list is scrolled to its end; a playlist or a
 * channel opens its videos in the same list. gen drops results of a section left before they came.
 */
package com.galrarix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/** مكتبة حساب يوتيوب: الرئيسية المخصصة، السجل، الإعجابات، قوائم التشغيل، الاشتراكات. */
public class AccountActivity extends Activity implements FeedAdapter.Listener {
    static final String[] TABS = {"الرئيسية", "سجل المشاهدة", "الإعجابات", "قوائم التشغيل", "الاشتراكات"};
    FeedAdapter ad; RecyclerView rv; TextView who; ImageView photo; LinearLayout chips;
    /** Current chip; only home (0) pages. */
    int tab;
    /** Raised by every load, so a result that comes back after another load started is dropped. */
    int gen;
    /** Home's next-page token, null when there is none; paging is true while a page is fetched. */
    volatile String token; boolean paging;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = U.screen(this, "مكتبتك على يوتيوب");
        LinearLayout pr = new LinearLayout(this); pr.setGravity(Gravity.CENTER_VERTICAL);
        pr.setPadding(U.dp(this, 16), U.dp(this, 4), U.dp(this, 16), U.dp(this, 8));
        photo = U.icon(this, R.drawable.ic_account, U.SUB, 40); U.circle(photo);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(U.dp(this, 40), U.dp(this, 40)); pp.setMarginEnd(U.dp(this, 12));
        pr.addView(photo, pp);
        who = U.text(this, GoogleAccount.accountLabel(this, GoogleAccount.activeIndex(this)), 15, U.TEXT, false);
        pr.addView(who);
        root.addView(pr);
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(this); chips.setPadding(U.dp(this, 12), 0, U.dp(this, 12), U.dp(this, 6));
        for (int i = 0; i < TABS.length; i++) {
            final int k = i; TextView c = U.text(this, TABS[i], 13, U.TEXT, true);
            c.setGravity(Gravity.CENTER); c.setPadding(U.dp(this, 14), 0, U.dp(this, 14), 0);
            c.setOnClickListener(v -> show(k));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, U.dp(this, 32)); lp.setMarginEnd(U.dp(this, 8));
            chips.addView(c, lp);
        }
        hs.addView(chips); root.addView(hs);
        rv = new RecyclerView(this); rv.setLayoutManager(new LinearLayoutManager(this));
        ad = new FeedAdapter(this); ad.setCols(S.homeCols(this)); rv.setAdapter(ad);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView r, int dx, int dy) { if (!r.canScrollVertically(1)) more(); }
        });
        root.addView(rv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root); U.chrome(this);
        String[] p = GoogleAccount.profile(this);
        if (p != null) profile(p);
        else new Thread(() -> {
            try { String[] f = GoogleAccount.fetchProfile(this); runOnUiThread(() -> profile(f)); }
            catch (Throwable t) { U.logCrash(this, "profile-account", t); }
        }).start();
        show(0);
    }

    void profile(String[] p) {
        who.setText(p[0] + (p[1].isEmpty() ? "" : "\n" + p[1]));
        if (!p[2].isEmpty()) ImgLoader.load(photo, p[2]);
    }

    void show(int k) {
        tab = k;
        for (int i = 0; i < chips.getChildCount(); i++) chips.getChildAt(i).setBackground(U.rect(i == k ? U.LINE : U.CHIP, U.dp(this, 16)));
        switch (k) {
            case 0: load(() -> { List<VideoItem> l = GoogleAccount.home(this); token = GoogleAccount.lastToken;
                List<FeedAdapter.Row> r = new ArrayList<>();
                if (!GoogleAccount.lastShorts.isEmpty() && !S.hideShorts(this)) r.add(FeedAdapter.Row.shorts(GoogleAccount.lastShorts));
                r.addAll(vids(l)); return r; }); break;
            case 1: load(() -> vids(GoogleAccount.history(this))); break;
            case 2: load(() -> vids(GoogleAccount.liked(this))); break;
            case 3: load(() -> { List<FeedAdapter.Row> r = new ArrayList<>();
                for (String[] pl : GoogleAccount.playlists(this))
                    r.add(FeedAdapter.Row.action(pl[1], () -> load(() -> vids(GoogleAccount.parseVideos(GoogleAccount.browse(this, "VL" + pl[0]))))));
                return r; }); break;
            default: load(() -> { JSONArray a = new JSONArray();
                for (String[] ch : GoogleAccount.subscriptions(this)) a.put(new JSONObject().put("id", ch[0]).put("name", ch[1]));
                List<FeedAdapter.Row> r = new ArrayList<>(); if (a.length() > 0) r.add(FeedAdapter.Row.chans(a)); return r; });
        }
    }

    static List<FeedAdapter.Row> vids(List<VideoItem> l) {
        List<FeedAdapter.Row> r = new ArrayList<>();
        for (VideoItem v : l) r.add(FeedAdapter.Row.video(v));
        return r;
    }

    /** Empties the list, then runs job in the background and shows its rows, an empty note or the error. */
    void load(Callable<List<FeedAdapter.Row>> job) {
        int g = ++gen; token = null; ad.setRows(new ArrayList<>()); ad.setFooter(true);
        new Thread(() -> {
            List<FeedAdapter.Row> r;
            try { r = job.call(); if (r.isEmpty()) r.add(FeedAdapter.Row.msg(T.tr(this, "مفيش حاجة هنا"))); }
            catch (Exception e) { r = new ArrayList<>(); r.add(FeedAdapter.Row.msg(T.tr(this, "فشل: " + e.getMessage()))); }
            List<FeedAdapter.Row> f = r;
            runOnUiThread(() -> { if (g != gen) return; ad.setFooter(false); ad.setRows(f); });
        }).start();
    }

    /** Home's next page (homeMore), added below; a failed page ends the paging. */
    void more() {
        String t = token; if (t == null || paging || tab != 0) return;
        paging = true; token = null; int g = gen; ad.setFooter(true);
        new Thread(() -> {
            List<FeedAdapter.Row> r = new ArrayList<>(); String nt = null;
            try { r = vids(GoogleAccount.homeMore(this, t)); nt = GoogleAccount.lastToken; } catch (Exception e) { U.logCrash(this, "account-more", e); }
            List<FeedAdapter.Row> f = r; String n = nt;
            runOnUiThread(() -> { paging = false; if (g != gen) return; ad.setFooter(false); ad.addRows(f); token = n; });
        }).start();
    }

    @Override public void onVideo(VideoItem v) {
        startActivity(PlayerActivity.watch(this, v));
    }
    @Override public void onShort(List<VideoItem> all, int idx) {
        Shorts.set(all, null); startActivity(new Intent(this, ShortsActivity.class).putExtra("index", idx));
    }
    @Override public void onChannel(String id, String name) {
        load(() -> { List<FeedAdapter.Row> r = new ArrayList<>(); r.add(FeedAdapter.Row.msg(name)); r.addAll(vids(Api.channel(id).videos)); return r; });
    }
    @Override public void onVideoLong(VideoItem v) {}
}
