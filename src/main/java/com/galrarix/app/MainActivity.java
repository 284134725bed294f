/*
 * The launcher: a top bar (title, search, settings), one feed list through FeedAdapter and three
 * tabs (home, subscriptions, library; start_tab picks the first). Home is the account's home when
 * signed in, else Api.home, with a Shorts row from Api.search(Shorts.QUERY) unless hideShorts;
 * subscriptions show a channel row and their channels' videos; the library lists downloads,
 * playlists, history and the account library. Home, subscriptions, search and channels pass
 * Filter.keep; home and search page on when the list nears its end. The "sc" extra of the widget
 * opens search or downloads. Start-up duties that need a screen run here: the device lock first,
 * then offline downloads, smart download, the daily update check and the copied-link offer.
 */
package com.galrarix.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** الشاشة الرئيسية: الرئيسية والاشتراكات والمكتبة والبحث */
public class MainActivity extends Activity implements FeedAdapter.Listener {
    /**
     * The order of the tab titles is also their index in tab(): 0 loads home, 1 loads
     * subscriptions and 2 loads the library.
     */
    static final String[] TABS = {"الرئيسية", "الاشتراكات", "المكتبة"};

    /** One loaded list: its rows, and how it pages on (pager 1 search, 2 account home, 3 home). */
    static class Res { List<FeedAdapter.Row> rows = new ArrayList<>(); String token, shortsTk; int pager; }
    /**
     * A loader that show runs on a background thread. If it throws, show catches the exception and
     * puts a row in its place that retries the same loader.
     */
    interface Src { Res get() throws Exception; }

    /**
     * The adapter's own list can hold more than rows. After a "not interested" choice, the list is
     * rebuilt from rows.
     */
    private FeedAdapter ad;
    private RecyclerView list;
    private GridLayoutManager lm;
    private LinearLayout tabs, sbar;
    private EditText q;
    /** The rows shown, before ads, so a "not interested" can filter them again. */
    private final List<FeedAdapter.Row> rows = new ArrayList<>();
    /** tab is the selected tab; sub is true while a search, channel or list replaces it. */
    private int tab, gen, pager;
    /**
     * started turns true only once start has built the views. Before the lock is passed those
     * views are null, so handle, onBackPressed and the clipboard check wait for it. loading stops
     * nearEnd from asking for a second page while one is still pending.
     */
    private boolean sub, loading, started, clipDone;
    /**
     * token is the next-page token of the list on screen, and null means nothing more to page.
     * shortsTk outlives lists and changes only when a loaded list brings a new one.
     */
    private String token, shortsTk;

    /**
     * The device lock is asked for only when the setting is on and the device has a secure lock.
     * Otherwise start runs at once. A missing KeyguardManager also skips the lock.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().getDecorView().setBackgroundColor(U.BG);
        KeyguardManager km = getSystemService(KeyguardManager.class);
        Intent li = S.lock(this) && km != null && km.isDeviceSecure()
                ? km.createConfirmDeviceCredentialIntent(T.tr(this, "افتح التطبيق"), null) : null;
        if (li != null) startActivityForResult(li, 1); else start();
    }

    @Override protected void onActivityResult(int rq, int rs, Intent d) {
        super.onActivityResult(rq, rs, d);
        // Any result other than RESULT_OK, such as backing out of the lock, closes the screen, so
        // the views are never built without the lock passing.
        if (rq == 1) { if (rs == RESULT_OK) start(); else finish(); }
    }

    /**
     * Builds every view, then opens the first tab and only after that handles the intent. tab
     * hides the search bar, so running handle first would hide the search box that the widget's
     * "search" shortcut had just opened. duties runs last, once the screen exists.
     */
    private void start() {
        started = true;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(U.BG); root.setLayoutDirection(U.dir());
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(U.dp(this, 14), 0, U.dp(this, 4), 0);
        TextView title = U.text(this, getApplicationInfo().loadLabel(getPackageManager()).toString(), 20, U.TEXT, true);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(barIcon(R.drawable.ic_search, v -> openSearch()));
        bar.addView(barIcon(R.drawable.ic_settings, v -> startActivity(new Intent(this, SettingsActivity.class))));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(this, 56)));

        // The search bar stays hidden until openSearch shows it, and every call to tab hides it
        // again.
        sbar = new LinearLayout(this); sbar.setGravity(Gravity.CENTER_VERTICAL); sbar.setVisibility(View.GONE);
        sbar.setPadding(U.dp(this, 12), 0, U.dp(this, 4), U.dp(this, 6));
        q = new EditText(this); q.setHint(T.tr(this, "دوّر على فيديو")); q.setSingleLine(true);
        q.setTextColor(U.TEXT); q.setHintTextColor(U.SUB); q.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        q.setBackground(U.rect(U.CHIP, U.dp(this, 20))); q.setPadding(U.dp(this, 14), 0, U.dp(this, 14), 0);
        q.setOnEditorActionListener((v, a, e) -> { search(q.getText().toString()); return true; });
        sbar.addView(q, new LinearLayout.LayoutParams(0, U.dp(this, 40), 1));
        sbar.addView(barIcon(R.drawable.ic_search, v -> search(q.getText().toString())));
        sbar.addView(barIcon(R.drawable.ic_close, v -> onBackPressed()));
        root.addView(sbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ad = new FeedAdapter(this);
        int cols = S.homeCols(this);
        ad.setCols(cols);
        list = new RecyclerView(this);
        lm = new GridLayoutManager(this, cols);
        // Video rows take one column, and every other row type takes the full width. With 2
        // columns, two videos share a line while a message, action, shorts or channel row fills
        // its own line.
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int p) { return ad.getItemViewType(p) == FeedAdapter.VIDEO ? 1 : lm.getSpanCount(); }
        });
        list.setLayoutManager(lm); list.setAdapter(ad);
        // Each scroll checks whether the end of the list is near enough to load the next page.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView r, int dx, int dy) { nearEnd(); }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        tabs = new LinearLayout(this); tabs.setBackgroundColor(U.CHIP);
        for (int i = 0; i < TABS.length; i++) {
            final int k = i;
            TextView t = U.text(this, TABS[i], 14, U.SUB, true); t.setGravity(Gravity.CENTER);
            t.setOnClickListener(v -> tab(k));
            tabs.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(this, 52)));
        setContentView(root); U.chrome(this);
        // The stored start_tab is clamped to the three tabs, so 5 gives 2 and -1 gives 0.
        tab(Math.max(0, Math.min(2, S.p(this).getInt("start_tab", 0))));
        handle(getIntent());
        duties();
    }

    private ImageView barIcon(int res, View.OnClickListener l) {
        ImageView i = U.icon(this, res, U.TEXT, 48);
        int p = U.dp(this, 12); i.setPadding(p, p, p, p); i.setOnClickListener(l);
        return i;
    }

    /**
     * setIntent keeps getIntent current. Before the lock is passed, handle is skipped here, and
     * start later handles whatever getIntent returns.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); if (started) handle(i); }
    @Override protected void onResume() { super.onResume(); MiniBar.attach(this); }

    /** The widget's "sc" extra: "search" opens the search box, "downloads" the downloads. */
    private void handle(Intent i) {
        // The extra is removed, so handling the same Intent object again does nothing.
        String sc = i.getStringExtra("sc"); i.removeExtra("sc");
        if ("search".equals(sc)) openSearch();
        else if ("downloads".equals(sc)) startActivity(new Intent(this, DownloadsActivity.class));
    }

    /**
     * Each duty reads its own setting, and any exception is logged so start-up still completes.
     * offline_auto defaults to true, and the others default to off.
     */
    private void duties() {
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            // No active network counts as offline. Downloads open then only if at least one is
            // stored.
            boolean online = cm.getActiveNetwork() != null;
            if (!online && S.p(this).getBoolean("offline_auto", true) && Store.downloads(this).length() > 0)
                startActivity(new Intent(this, DownloadsActivity.class));
            if (online && S.p(this).getBoolean("smart_dl", false) && NewVideosJob.unmetered(this)) SmartDl.run(this, 3);
            long now = System.currentTimeMillis();
            // The update check runs at most once per 86400000 ms, which is 24 hours. update_last
            // is written before the check, so a check that fails is not tried again until a day
            // has passed.
            if (S.p(this).getBoolean("update_auto", false) && now - S.p(this).getLong("update_last", 0) > 86400000L) {
                S.p(this).edit().putLong("update_last", now).apply();
                UpdateCheck.check(this, false);
            }
        } catch (Throwable t) { U.logCrash(this, "duties", t); }
    }

    /** A YouTube link on the clipboard, not offered before: open it or download it. */
    @Override public void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        // The clipboard is read only on the first focus gain after start in each activity
        // instance, and clipwatch defaults to on.
        if (!f || !started || clipDone || !S.p(this).getBoolean("clipwatch", true)) return;
        clipDone = true;
        try {
            ClipData cd = getSystemService(ClipboardManager.class).getPrimaryClip();
            CharSequence cs = cd == null || cd.getItemCount() == 0 ? null : cd.getItemAt(0).getText();
            String s = cs == null ? null : cs.toString(), id = LinkActivity.extractId(s);
            // Text equal to the last offered text is skipped. Because clip_last is stored in the
            // settings, the same copied link is offered once even across launches.
            if (id == null || s.equals(S.p(this).getString("clip_last", ""))) return;
            S.setStr(this, "clip_last", s);
            // "Open" passes the text to LinkActivity as a plain-text share. "Download" passes the
            // id both as the id and as the title.
            U.dlg(this).setTitle("لينك يوتيوب منسوخ").setMessage(s)
                    .setPositiveButton("افتحه", (d, w) -> startActivity(new Intent(this, LinkActivity.class)
                            .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, s)))
                    .setNeutralButton("حمّله", (d, w) -> DownloadDialog.show(this, id, id, null))
                    .setNegativeButton("لا", null).show();
        } catch (Throwable t) { U.logCrash(this, "clip", t); }
    }

    /**
     * Resets any search, channel or list view and marks the chosen tab in red before loading its
     * list. Tapping the tab already shown loads it again.
     */
    private void tab(int t) {
        tab = t; sub = false; sbar.setVisibility(View.GONE);
        for (int i = 0; i < tabs.getChildCount(); i++) ((TextView) tabs.getChildAt(i)).setTextColor(i == t ? U.RED : U.SUB);
        show(t == 0 ? this::home : t == 1 ? this::subs : this::library);
    }

    /**
     * Only shows the box and the keyboard. Nothing loads until search runs.
     */
    private void openSearch() {
        sbar.setVisibility(View.VISIBLE); q.requestFocus();
        getSystemService(InputMethodManager.class).showSoftInput(q, 0);
    }

    /**
     * Blank input is ignored. The query is trimmed, and pager 1 makes nearEnd page on through
     * Api.searchMore.
     */
    private void search(String s) {
        if (s.trim().isEmpty()) return;
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(q.getWindowToken(), 0);
        sub = true;
        show(() -> {
            Api.Page p = Api.search(s.trim());
            Res r = new Res(); r.rows = vids(p.items); r.token = p.token; r.pager = 1;
            if (r.rows.isEmpty()) r.rows.add(FeedAdapter.Row.msg(T.tr(this, "مفيش نتايج")));
            return r;
        });
    }

    @Override public void onBackPressed() {
        // While a search, channel, list or the search bar is shown, back returns to the current
        // tab and reloads it. Otherwise it leaves as usual. started matters here because sbar is
        // null before start.
        if (started && (sub || sbar.getVisibility() == View.VISIBLE)) tab(tab); else super.onBackPressed();
    }

    /** Loads a new list in the background; a later list drops the result of an earlier one. */
    private void show(Src s) {
        // Raising gen makes every pending result of show and nearEnd drop itself. Clearing token
        // keeps nearEnd from paging the old list while the new one loads.
        int g = ++gen; token = null; loading = true; rows.clear();
        ad.setRows(new ArrayList<>()); ad.setFooter(true);
        new Thread(() -> {
            Res r;
            try { r = s.get(); }
            catch (Exception e) { U.diag(this, "feed", String.valueOf(e)); r = new Res();
                // The retry row calls show with the same loader, so it starts again with a fresh
                // gen.
                r.rows.add(FeedAdapter.Row.action(T.tr(this, "مفيش نت أو حصلت مشكلة. دوس هنا تحاول تاني"), () -> show(s))); }
            Res fr = r;
            runOnUiThread(() -> {
                // A newer list or a destroyed screen discards this result.
                if (g != gen || isDestroyed()) return;
                loading = false; ad.setFooter(false);
                // shortsTk is replaced only when this list brought one, so a later search keeps
                // the token of the home Shorts row.
                token = fr.token; pager = fr.pager; if (fr.shortsTk != null) shortsTk = fr.shortsTk;
                rows.addAll(fr.rows); ad.setRows(new ArrayList<>(fr.rows));
            });
        }).start();
    }

    /**
     * Pages on when the last visible position is within 4 of the end: with 20 items, from position
     * 16. gen, pager and token are captured, so a reply that arrives after a list change is
     * dropped.
     */
    private void nearEnd() {
        if (loading || token == null || lm.findLastVisibleItemPosition() < ad.getItemCount() - 4) return;
        loading = true; ad.setFooter(true);
        int g = gen, pg = pager; String tk = token;
        new Thread(() -> {
            List<VideoItem> v = new ArrayList<>(); String nt = null;
            try {
                // The account pager takes its next token from GoogleAccount.lastToken, read right
                // after the call.
                if (pg == 2) { v = GoogleAccount.homeMore(this, tk); nt = GoogleAccount.lastToken; }
                else { Api.Page p = pg == 3 ? Api.homeMore(tk) : Api.searchMore(tk); v = p.items; nt = p.token; }
            } catch (Exception e) { U.diag(this, "feed-more", String.valueOf(e)); }
            // If the call fails, the page is empty and the token null, so this list stops paging.
            List<VideoItem> fv = v; String fnt = nt;
            runOnUiThread(() -> {
                if (g != gen || isDestroyed()) return;
                loading = false; ad.setFooter(false); token = fnt;
                List<FeedAdapter.Row> r = vids(fv); rows.addAll(r); ad.addRows(r);
                // Checks again after layout. When the new page is short or filtered to nothing and
                // the end is still in view, the next page loads without any scroll.
                list.post(this::nearEnd);
            });
        }).start();
    }

    static List<FeedAdapter.Row> vids(List<VideoItem> l) {
        List<FeedAdapter.Row> r = new ArrayList<>();
        for (VideoItem v : l) if (Filter.keep(v)) r.add(FeedAdapter.Row.video(v));
        return r;
    }

    /**
     * Signed in, home uses pager 2 and GoogleAccount for later pages. Signed out, it uses pager 3
     * and Api.homeMore.
     */
    private Res home() throws Exception {
        Res r = new Res(); List<VideoItem> v;
        if (GoogleAccount.signedIn(this)) { v = GoogleAccount.home(this); r.token = GoogleAccount.lastToken; r.pager = 2; }
        else { Api.Page p = Api.home(); v = p.items; r.token = p.token; r.pager = 3; }
        r.rows = vids(v);
        // A failure in the Shorts row is only logged, so home still shows its videos.
        if (!S.hideShorts(this)) try {
            Api.Page sp = Api.search(Shorts.QUERY);
            List<VideoItem> sh = new ArrayList<>();
            for (VideoItem x : Api.shortsOnly(sp.items)) if (Filter.keep(x)) sh.add(x);
            // The Shorts row goes after the first two videos, or at the end of a shorter list:
            // with 1 row it is inserted at index 1.
            if (!sh.isEmpty()) { r.rows.add(Math.min(2, r.rows.size()), FeedAdapter.Row.shorts(sh)); r.shortsTk = sp.token; }
        } catch (Exception e) { U.diag(this, "shorts", String.valueOf(e)); }
        if (r.rows.isEmpty()) r.rows.add(FeedAdapter.Row.msg(T.tr(this, "مفيش فيديوهات دلوقتي")));
        return r;
    }

    /** A channel row of the subscriptions, then their channels' videos taken in turn. */
    private Res subs() throws Exception {
        // With no subscriptions, a message row is returned and no channel is fetched.
        Res r = new Res(); JSONArray s = Store.subs(this);
        if (s.length() == 0) { r.rows.add(FeedAdapter.Row.msg(T.tr(this, "لسه مش مشترك في أي قناة"))); return r; }
        r.rows.add(FeedAdapter.Row.chans(s));
        List<List<VideoItem>> per = new ArrayList<>();
        for (int i = 0; i < s.length(); i++)
            try { per.add(Api.channel(s.optJSONObject(i).optString("id")).videos); } catch (Exception e) { U.diag(this, "subs", String.valueOf(e)); }
        // Takes the k-th video of each channel in turn. With lists a of 3 and b of 1, the order is
        // a0 b0 a1 a2. any counts videos before the filter, so filtered videos don't end the loop
        // early.
        for (int k = 0, any = 1; any > 0; k++) {
            any = 0;
            for (List<VideoItem> l : per) if (k < l.size()) { any++; if (Filter.keep(l.get(k))) r.rows.add(FeedAdapter.Row.video(l.get(k))); }
        }
        return r;
    }

    /**
     * Reads only stored data. The returned token is null, so the library never pages.
     */
    private Res library() {
        Res r = new Res();
        r.rows.add(FeedAdapter.Row.action(T.tr(this, "التحميلات") + " (" + Store.downloads(this).length() + ")",
                () -> startActivity(new Intent(this, DownloadsActivity.class))));
        JSONArray pl = Store.playlists(this);
        for (int i = 0; i < pl.length(); i++) {
            JSONObject o = pl.optJSONObject(i); JSONArray it = o.optJSONArray("items");
            // Playlist names go through T.tr, so the name shown can differ from the name passed to
            // local.
            r.rows.add(FeedAdapter.Row.action(T.tr(this, o.optString("name")) + " (" + (it == null ? 0 : it.length()) + ")", () -> local(o.optString("name"), it)));
        }
        r.rows.add(FeedAdapter.Row.action(T.tr(this, "السجل") + " (" + Store.history(this).length() + ")", () -> local("السجل", Store.history(this))));
        if (GoogleAccount.signedIn(this))
            r.rows.add(FeedAdapter.Row.action(T.tr(this, "مكتبة حسابك"), () -> startActivity(new Intent(this, AccountActivity.class))));
        return r;
    }

    /** A local list (playlist, history): its videos, not filtered. */
    private void local(String name, JSONArray a) {
        // Unlike the feeds, these videos skip Filter.keep, and the first row is the list's name.
        sub = true;
        show(() -> {
            Res r = new Res(); r.rows.add(FeedAdapter.Row.msg(T.tr(this, name)));
            for (int i = 0; a != null && i < a.length(); i++) r.rows.add(FeedAdapter.Row.video(Store.video(a.optJSONObject(i))));
            return r;
        });
    }

    @Override public void onVideo(VideoItem v) {
        startActivity(PlayerActivity.watch(this, v));
    }

    @Override public void onShort(List<VideoItem> all, int idx) {
        // The Shorts token is handed on along with the videos, so the Shorts screen can continue
        // past the row.
        Shorts.set(all, shortsTk);
        startActivity(new Intent(this, ShortsActivity.class).putExtra("index", idx));
    }

    @Override public void onChannel(String channelId, String name) {
        sub = true;
        show(() -> {
            Api.Channel ch = Api.channel(channelId);
            // Falls back to the name the row gave when the channel page has no name.
            Res r = new Res(); r.rows.add(FeedAdapter.Row.msg(ch.name != null ? ch.name : name));
            r.rows.addAll(vids(ch.videos));
            return r;
        });
    }

    @Override public void onVideoLong(VideoItem v) {
        // The handler below tests these indexes, so the order of the items matters.
        String[] it = {"تحميل", "شاهد لاحقًا", "أضف للطابور", "مش مهتم", "متعرضليش القناة دي"};
        U.dlg(this).setTitle(v.title).setItems(it, (d, w) -> {
            if (w == 0) DownloadDialog.show(this, v.id, v.title, null);
            else if (w == 1) { Store.addToPlaylist(this, "شاهد لاحقًا", v); T.toast(this, "اتحفظ في شاهد لاحقًا", Toast.LENGTH_SHORT).show(); }
            else if (w == 2) { Queue.add(this, v); T.toast(this, "اتضاف للطابور", Toast.LENGTH_SHORT).show(); }
            else if (w == 3 || v.channelId != null) {
                // Index 3 hides the video. Index 4 hides its channel and does nothing when the
                // channel id is null.
                String k = w == 3 ? "ni_vid" : "ni_ch";
                Set<String> s = new HashSet<>(S.p(this).getStringSet(k, new HashSet<>()));
                s.add(w == 3 ? v.id : v.channelId);
                S.p(this).edit().putStringSet(k, s).apply();
                // Filter holds the sets in static state, so it is configured again before the rows
                // are filtered once more.
                Filter.configure(this);
                // Only video rows are dropped. Messages, actions and the Shorts row stay.
                rows.removeIf(r -> r.type == FeedAdapter.VIDEO && !Filter.keep(r.v));
                ad.setRows(new ArrayList<>(rows));
                T.toast(this, w == 3 ? "مش هيظهرلك تاني" : "القناة دي مش هتظهرلك تاني", Toast.LENGTH_SHORT).show();
            }
        }).show();
    }
}
