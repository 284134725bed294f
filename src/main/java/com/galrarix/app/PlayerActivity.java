/*
 * The watch page: one ExoPlayer (kept in MiniPlayer so it outlives the screen) in a PlayerView,
 * the title, and the actions under it. open loads a video: a local file plays at once; a stream
 * waits for Api.player, then the quality from S.netQuality picks the muxed stream or, when taller and within it,
 * the video-only stream merged with the audio, each read through ChunkedDataSource. Playback starts
 * at startSec with the stored speed and is recorded in the history unless incog is on. Watch time
 * goes to S.addWatch while the player plays; a tick each minute also runs Wellbeing.check. Leaving
 * the app starts KeepService or pauses (S.background); back with mini_bar keeps the player for
 * MiniBar. At the end a played download may be removed and the next queued video plays.
 */
package com.galrarix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** صفحة المشاهدة */
public class PlayerActivity extends Activity {
    /** The open watch page; KeepService's close action finishes it. */
    static PlayerActivity current;
    /**
     * Like Runnable, but the body may throw; remote catches whatever it throws, logs it and shows
     * the message in a toast.
     */
    private interface Call { void run() throws Exception; }

    /**
     * From onCreate on, this is the same object as MiniPlayer.player. The page adds and removes
     * its own listener on it but releases it only through MiniPlayer.release.
     */
    private ExoPlayer player;
    private PlayerView pv;
    private TextView title, chan, sub;
    private ImageView likeIc;
    private VideoItem v;
    private String local;
    /**
     * Api.player's result for the current video. It is null until loaded runs, or for good if the
     * fetch failed; setSource, the download chip and cues all read it.
     */
    private Api.PlayerData pd;
    /**
     * Caption segments fetched by cues for the current video; open resets them to null so the next
     * video fetches its own.
     */
    private List<Transcript.Seg> cues;
    /**
     * Start position in ms (startSec * 1000). A streamed video needs it later, when loaded builds
     * the source after Api.player returns.
     */
    private long start;
    /** Quality asked of Api.bestMuxed/bestVideo; 0 = up to 1080. */
    private int q;
    /** Every open increments it; a late background result for an older video is dropped. */
    private int gen;
    /** elapsedRealtime when the current stretch of playing began, 0 while not playing. */
    private long since;
    /**
     * Only toggled locally by like and reset to false by every open; nothing here reads the
     * account's rating back.
     */
    private boolean liked;
    /** Set by back with mini_bar (or by a newer watch page): onDestroy leaves the player playing. */
    private boolean keep;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Every 60 s this books the watch time so far, runs Wellbeing.check and posts itself again;
     * onCreate schedules the first run and onDestroy removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { count(); Wellbeing.check(PlayerActivity.this); ui.postDelayed(this, 60000); }
    };
    /**
     * Each callback calls count first, so the stretch before a change is booked under the old
     * playing state; a play/pause change also updates the media session and KeepService.
     */
    private final Player.Listener lis = new Player.Listener() {
        @Override public void onPlayWhenReadyChanged(boolean p, int r) { count(); MediaCtl.state(); KeepService.refresh(PlayerActivity.this); }
        @Override public void onPlaybackStateChanged(int st) { count(); if (st == Player.STATE_ENDED) ended(); }
    };

    /** The intent that opens the watch page for v, with the extras that onCreate reads. */
    static Intent watch(Context c, VideoItem v) {
        // No startSec extra is set here, so onCreate reads 0 and playback starts from the
        // beginning.
        return new Intent(c, PlayerActivity.class).putExtra("id", v.id).putExtra("title", v.title)
            .putExtra("channel", v.channel).putExtra("channelId", v.channelId).putExtra("localPath", v.localPath);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        VideoItem nv = new VideoItem();
        nv.id = in.getStringExtra("id"); nv.title = in.getStringExtra("title");
        nv.channel = in.getStringExtra("channel"); nv.channelId = in.getStringExtra("channelId");
        // With no id the page closes before it touches current or the shared player.
        if (nv.id == null) { finish(); return; }
        // Only one watch page lives: an older one hands the player over instead of releasing it.
        if (current != null) { current.keep = true; current.finish(); }
        current = this;
        // True when MiniPlayer already holds this same video and no local file is given, as when
        // MiniBar's tap reopens the page; playback then goes on without a new source. A localPath
        // always forces a fresh player.
        boolean reuse = MiniPlayer.player != null && nv.id.equals(MiniPlayer.id) && in.getStringExtra("localPath") == null;
        // MiniPlayer.release also stops KeepService and clears id, title and channel; show fills
        // them again for the new video.
        if (!reuse) { MiniPlayer.release(); MiniPlayer.player = new ExoPlayer.Builder(this).build(); }
        player = MiniPlayer.player;
        player.addListener(lis);
        // Quality comes from S.netQuality for each new page; pick can change it for this page
        // only.
        q = S.netQuality(this);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(U.BG); root.setLayoutDirection(U.dir());
        pv = new PlayerView(this); pv.setPlayer(player); pv.setBackgroundColor(Color.BLACK);
        // A 16:9 box across the screen width, e.g. 1080 px wide gives 1080 * 9 / 16 = 607 px high.
        root.addView(pv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().widthPixels * 9 / 16));
        int pd12 = U.dp(this, 12);
        title = U.text(this, "", 17, U.TEXT, true); title.setPadding(pd12, pd12, pd12, 0);
        chan = U.text(this, "", 13, U.SUB, false); chan.setPadding(pd12, U.dp(this, 4), pd12, pd12);
        root.addView(title); root.addView(chan);
        LinearLayout acts = new LinearLayout(this); acts.setPadding(pd12, 0, pd12, pd12);
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); hs.addView(acts);
        root.addView(hs);
        // These casts depend on chip adding the icon as child 0 and the label as child 1; changing
        // chip's order breaks them.
        likeIc = (ImageView) ((LinearLayout) chip(acts, R.drawable.ic_like, "إعجاب", x -> like())).getChildAt(0);
        sub = (TextView) ((LinearLayout) chip(acts, R.drawable.ic_bell, "اشتراك", x -> subscribe())).getChildAt(1);
        chip(acts, R.drawable.ic_bookmark, "حفظ", x -> save());
        // pd is still null here until loaded has run, and DownloadDialog receives it as it is.
        chip(acts, R.drawable.ic_download, "تحميل", x -> DownloadDialog.show(this, v.id, TextUtils.isEmpty(v.title) ? v.id : v.title, pd));
        chip(acts, R.drawable.ic_share, "مشاركة", x -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/" + v.id), T.tr(this, "مشاركة"))));
        chip(acts, R.drawable.ic_more_h, "المزيد", x -> menu());
        setContentView(root); U.chrome(this);
        // The player and its listener must be set up before open, which may start a local file at
        // once.
        open(nv, in.getIntExtra("startSec", 0), in.getStringExtra("localPath"), reuse);
        ui.postDelayed(tick, 60000);
    }

    /** An action chip: icon and label on a rounded background. */
    private View chip(LinearLayout row, int res, String label, View.OnClickListener l) {
        LinearLayout c = new LinearLayout(this); c.setGravity(Gravity.CENTER_VERTICAL);
        c.setBackground(U.rect(U.CHIP, U.dp(this, 18))); c.setPadding(U.dp(this, 12), 0, U.dp(this, 12), 0);
        c.addView(U.icon(this, res, U.TEXT, 20));
        TextView t = U.text(this, label, 13, U.TEXT, false); t.setPadding(U.dp(this, 6), 0, 0, 0); c.addView(t);
        c.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, U.dp(this, 36)); lp.setMarginEnd(U.dp(this, 8));
        row.addView(c, lp);
        return c;
    }

    /** Loads a video into this page; reuse keeps what the player already plays. */
    private void open(VideoItem nv, int startSec, String path, boolean reuse) {
        // Every piece of per-video state is reset here, because ended reuses this page for the
        // next queued video.
        v = nv; local = path; pd = null; cues = null; start = startSec * 1000L; liked = false;
        // The generation is captured so that loaded and cues can recognise a result meant for an
        // older video.
        final int g = ++gen;
        show();
        if (!reuse) {
            // A local file plays and is recorded at once. For a stream the player is stopped, so
            // the previous video does not keep playing under the new title while Api.player is
            // fetched.
            if (local != null) { setSource(start); record(); } else player.stop();
        }
        Wellbeing.check(this);
        final String id = v.id;
        new Thread(() -> {
            Api.PlayerData d = null;
            // A failure is logged and d stays null; loaded then shows a toast instead of playing.
            try { d = Api.player(id); } catch (Exception e) { U.logCrash(this, "player", e); }
            final Api.PlayerData fd = d;
            runOnUiThread(() -> loaded(g, fd, reuse));
        }).start();
    }

    private void loaded(int g, Api.PlayerData d, boolean reuse) {
        // Drops late results. Example: open A (gen 1), then autoplay opens B (gen 2); A's result
        // arrives with g = 1 and is ignored.
        if (g != gen || isDestroyed()) return;
        pd = d;
        if (d != null) {
            if (TextUtils.isEmpty(v.title)) v.title = d.title;
            if (TextUtils.isEmpty(v.channel)) v.channel = d.author;
            if (TextUtils.isEmpty(v.channelId)) v.channelId = d.channelId;
            // lengthSec is seconds as text, e.g. "125" gives 125000 ms for Transcript.stamp; an
            // unparsable value just leaves duration empty.
            try { if (TextUtils.isEmpty(v.duration)) v.duration = Transcript.stamp(Long.parseLong(d.lengthSec) * 1000); } catch (Exception ig) {}
            show();
        }
        // Metadata is still refreshed for a reused or local video, but its playback was already
        // set up, so no source is built here.
        if (reuse || local != null) return;
        if (d == null) { T.toast(this, "الفيديو ده مش متاح دلوقتي", Toast.LENGTH_LONG).show(); return; }
        setSource(start);
        record();
    }

    private void show() {
        // These fields are what MiniBar and KeepService's notification show, so they follow
        // whichever video the page holds.
        MiniPlayer.id = v.id; MiniPlayer.title = v.title; MiniPlayer.channel = v.channel;
        title.setText(v.title == null ? "" : v.title);
        chan.setText(v.channel == null ? "" : v.channel);
        sub.setText(T.tr(this, v.channelId != null && Store.isSub(this, v.channelId) ? "مشترك" : "اشتراك"));
        likeIc.setColorFilter(liked ? U.RED : U.TEXT);
    }

    /** Builds the media source for the current quality and plays it from ms. */
    private void setSource(long ms) {
        MediaSource src;
        if (local != null) {
            src = new ProgressiveMediaSource.Factory(new FileDataSource.Factory())
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(new File(local))));
        } else {
            // Stream bytes are read through ChunkedDataSource over HTTP; cross-protocol redirects
            // (http to https or back) are allowed.
            ProgressiveMediaSource.Factory f = new ProgressiveMediaSource.Factory(ChunkedDataSource.factory(
                new DefaultHttpDataSource.Factory()
                    .setUserAgent("com.google.android.youtube/20.10.38 (Linux; U; Android 14) gzip")
                    .setAllowCrossProtocolRedirects(true)));
            Api.Stream m = Api.bestMuxed(pd, q), vo = Api.bestVideo(pd, q), au = Api.bestAudio(pd);
            // Merged video-only plus audio wins when there is no muxed stream, or when it is
            // taller and within the cap. Example: muxed 360, video-only 720, maxHeight 720 gives
            // merged; video-only 1080 under a 720 cap gives the muxed 360.
            if (vo != null && au != null && (m == null || vo.height > m.height && vo.height <= Api.maxHeight(q)))
                src = new MergingMediaSource(f.createMediaSource(MediaItem.fromUri(vo.url)),
                    f.createMediaSource(MediaItem.fromUri(au.url)));
            else if (m != null) src = f.createMediaSource(MediaItem.fromUri(m.url));
            else { T.toast(this, "مفيش جودة تشتغل للفيديو ده", Toast.LENGTH_LONG).show(); return; }
        }
        // ms lets a quality change in pick go on from the current position instead of restarting.
        player.setMediaSource(src, ms);
        // S.videoSpeed gets both ids; pick stores the chosen speed under "spd_" plus the video id.
        player.setPlaybackParameters(new PlaybackParameters(S.videoSpeed(this, v.id, v.channelId)));
        player.prepare();
        player.play();
    }

    private void record() {
        // With incog on, neither the local history nor the account's watch history gets this
        // video.
        if (S.p(this).getBoolean("incog", false)) return;
        Store.addHistory(this, v);
        final String id = v.id;
        if (GoogleAccount.histSyncOn(this)) remote(() -> GoogleAccount.markWatched(this, id));
    }

    /** Adds the ms played since the last call to today's watch time. */
    private void count() {
        // elapsedRealtime is monotonic, so a change of wall-clock time cannot make a stretch
        // negative. Example: since 100000, now 160000 adds 60000 ms; since then becomes now if
        // still playing, else 0.
        long now = SystemClock.elapsedRealtime();
        if (since > 0 && now > since) S.addWatch(this, now - since);
        since = player != null && player.isPlaying() ? now : 0;
    }

    private void ended() {
        // With autodel on, a downloaded file that played to the end is removed before autoplay
        // moves on.
        if (local != null && S.p(this).getBoolean("autodel", false)) Store.removeDownload(this, local);
        // The queue is only consulted with autoplay on; the next video always opens as a fresh
        // stream from 0.
        VideoItem n = S.autoplay(this) ? Queue.next(this) : null;
        if (n != null) open(n, 0, null, false);
    }

    /** Runs an account call off the main thread; a failure is shown. */
    private void remote(Call r) {
        new Thread(() -> {
            // The failure is logged on the worker thread, while the toast has to go through the UI
            // thread.
            try { r.run(); } catch (Exception e) {
                U.logCrash(this, "acct", e);
                runOnUiThread(() -> T.toast(this, "الحساب ما استجابش: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void like() {
        // The icon changes first; the account call gets the captured new state, so a fast second
        // tap cannot change what the first call sends.
        liked = !liked; show();
        final String id = v.id; final boolean l = liked;
        if (GoogleAccount.writesOn(this)) remote(() -> GoogleAccount.rate(this, l ? "like" : "removelike", id));
    }

    private void subscribe() {
        // Without a channel id there is nothing to subscribe to, so the tap does nothing.
        if (TextUtils.isEmpty(v.channelId)) return;
        Store.toggleSub(this, v.channelId, v.channel);
        // The state is read after the toggle, so the account receives the new subscription state.
        final String ch = v.channelId; final boolean on = Store.isSub(this, ch);
        show();
        if (GoogleAccount.writesOn(this)) remote(() -> GoogleAccount.subscribe(this, ch, on));
    }

    /** Local playlists, and with writesOn the account's ones, then a new list. */
    private void save() {
        // Without writesOn only local lists are offered and no network call is made.
        if (!GoogleAccount.writesOn(this)) { saveDlg(new ArrayList<>()); return; }
        new Thread(() -> {
            List<String[]> acc = new ArrayList<>();
            try { acc = GoogleAccount.playlists(this); } catch (Exception e) { U.logCrash(this, "acct-pl", e); }
            final List<String[]> fa = acc;
            // The dialog needs a live activity, so a result that arrives after the page closed is
            // dropped.
            runOnUiThread(() -> { if (!isDestroyed()) saveDlg(fa); });
        }).start();
    }

    private void saveDlg(List<String[]> acc) {
        final VideoItem cv = v;
        // Item order sets the meaning of an index. Example: Watch later plus two other local names
        // gives nl = 3; two account lists take indexes 3 and 4 (acc.get(w - 3)), and 5 is the new
        // list.
        List<String> names = new ArrayList<>(); names.add("شاهد لاحقًا");
        JSONArray a = Store.playlists(this);
        for (int i = 0; i < a.length(); i++) { String n = a.optJSONObject(i).optString("name"); if (!names.contains(n)) names.add(n); }
        final int nl = names.size();
        for (String[] p : acc) names.add("حسابي: " + p[1]);
        names.add("+ قائمة جديدة");
        U.dlg(this).setTitle("حفظ في").setItems(names.toArray(new String[0]), (d, w) -> {
            if (w < nl) { Store.addToPlaylist(this, names.get(w), cv); T.toast(this, "اتحفظ في " + names.get(w), Toast.LENGTH_SHORT).show(); }
            else if (w < names.size() - 1) remote(() -> GoogleAccount.addToPlaylist(this, acc.get(w - nl)[0], cv.id));
            else {
                EditText e = new EditText(this);
                U.dlg(this).setTitle("اسم القائمة").setView(e).setPositiveButton("حفظ", (d2, w2) -> {
                    String n = e.getText().toString().trim();
                    // An empty name saves nothing, and the dialog still closes.
                    if (n.isEmpty()) return;
                    Store.addToPlaylist(this, n, cv);
                    if (GoogleAccount.writesOn(this)) remote(() -> GoogleAccount.createPlaylist(this, n, cv.id));
                }).setNegativeButton("إلغاء", null).show();
            }
        }).show();
    }

    /** The ⋮ menu: each row an icon from U.vecFor (else U.iconFor) and its cleaned label. */
    private void menu() {
        // The order of labels is the k that pick branches on (0 quality … 4 queue), so the two
        // must change together.
        String[] labs = {"الجودة", "السرعة", "ملخص الفيديو", "اسأل الفيديو", "إضافة للطابور"};
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, U.dp(this, 8), 0, U.dp(this, 8));
        AlertDialog dl = U.dlg(this).setView(box).create();
        for (int k = 0; k < labs.length; k++) {
            final int kk = k;
            LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL); r.setLayoutDirection(U.dir());
            r.setPadding(U.dp(this, 16), U.dp(this, 8), U.dp(this, 16), U.dp(this, 8));
            int res = U.vecFor(labs[k]);
            // vecFor returning 0 means no vector icon, so a badge from iconFor is drawn instead.
            r.addView(res != 0 ? U.iconBadge(this, res, 36) : U.badge(this, U.iconFor(labs[k]), 36),
                new LinearLayout.LayoutParams(U.dp(this, 36), U.dp(this, 36)));
            TextView t = U.text(this, U.cleanLabel(labs[k]), 15, U.TEXT, false); t.setPadding(U.dp(this, 12), 0, 0, 0);
            r.addView(t);
            r.setOnClickListener(x -> { dl.dismiss(); pick(kk); });
            box.addView(r);
        }
        dl.show();
    }

    private void pick(int k) {
        if (k == 0) {
            String[] nm = new String[SettingsActivity.QS.length];
            for (int i = 0; i < nm.length; i++) nm[i] = SettingsActivity.qn(SettingsActivity.QS[i]);
            U.dlg(this).setTitle("الجودة").setItems(nm, (d, w) -> {
                q = SettingsActivity.QS[w];
                // Only a stream with loaded data is rebuilt, from the current position; a local
                // file has no other quality to switch to.
                if (pd != null && local == null) setSource(player.getCurrentPosition());
            }).show();
        } else if (k == 1) {
            float[] sp = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};
            String[] nm = new String[sp.length];
            for (int i = 0; i < sp.length; i++) nm[i] = sp[i] + "x";
            U.dlg(this).setTitle("السرعة").setItems(nm, (d, w) -> {
                // The speed is kept per video id and applied at once, without rebuilding the
                // source.
                S.p(this).edit().putFloat("spd_" + v.id, sp[w]).apply();
                player.setPlaybackParameters(new PlaybackParameters(sp[w]));
            }).show();
        } else if (k == 2) {
            // The summary shows up to 6 segments from Transcript.summarize, and a question gets up
            // to 5 from Transcript.ask.
            cues(l -> lines("ملخص الفيديو", Transcript.summarize(l, 6)));
        } else if (k == 3) {
            EditText e = new EditText(this);
            U.dlg(this).setTitle("اسأل الفيديو").setView(e).setPositiveButton("اسأل", (d, w) -> {
                String qs = e.getText().toString().trim();
                if (!qs.isEmpty()) cues(l -> lines(qs, Transcript.ask(l, qs, 5)));
            }).setNegativeButton("إلغاء", null).show();
        } else {
            Queue.add(this, v);
            T.toast(this, "اتضاف للطابور", Toast.LENGTH_SHORT).show();
        }
    }

    /** The caption cues of the video (UI language first), fetched once, handed to k. */
    private void cues(Consumer<List<Transcript.Seg>> k) {
        if (cues != null) { k.accept(cues); return; }
        String[] cap = null; String lang = T.EN ? "en" : "ar";
        // The first track is the fallback; the first track whose c[2] starts with the UI language
        // replaces it and ends the search; c[1] is its URL.
        if (pd != null) for (String[] c : pd.captions) { if (cap == null) cap = c; if (c[2].startsWith(lang)) { cap = c; break; } }
        if (cap == null) { T.toast(this, "الفيديو ده ملوش نص", Toast.LENGTH_SHORT).show(); return; }
        // If the URL carries no fmt parameter, vtt is asked for, the format that parseVtt reads.
        final String url = cap[1].contains("fmt=") ? cap[1] : cap[1] + "&fmt=vtt";
        // If the page moves to another video before the download ends, the cues are dropped rather
        // than cached.
        final int g = gen;
        new Thread(() -> {
            List<Transcript.Seg> l = null;
            try { l = Transcript.parseVtt(Api.get(url)); }
            catch (Exception e) { U.logCrash(this, "vtt", e); }
            final List<Transcript.Seg> fl = l;
            runOnUiThread(() -> {
                if (g != gen || isDestroyed()) return;
                if (fl == null || fl.isEmpty()) { T.toast(this, "معرفتش أجيب نص الفيديو", Toast.LENGTH_SHORT).show(); return; }
                // Only a non-empty list is cached; a failed fetch is tried again on the next
                // request.
                cues = fl; k.accept(fl);
            });
        }).start();
    }

    /** Transcript lines with their times; a tap seeks there. */
    private void lines(String head, List<Transcript.Seg> l) {
        if (l.isEmpty()) { T.toast(this, "ملقتش حاجة في الفيديو عن كده", Toast.LENGTH_SHORT).show(); return; }
        String[] s = new String[l.size()];
        for (int i = 0; i < s.length; i++) s[i] = Transcript.stamp(l.get(i).startMs) + "  " + l.get(i).text;
        // Tapping a line seeks to that segment's start time in ms.
        U.dlg(this).setTitle(head).setItems(s, (d, w) -> player.seekTo(l.get(w).startMs)).show();
    }

    /**
     * mini_bar defaults to on; when off, keep is false and onDestroy releases the player.
     */
    @Override public void onBackPressed() { keep = S.p(this).getBoolean("mini_bar", true); super.onBackPressed(); }

    /**
     * The stretch played so far is booked when the page loses focus.
     */
    @Override protected void onPause() { super.onPause(); count(); }

    /** Leaving the app while playing: KeepService keeps it going, or it pauses. */
    @Override protected void onStop() {
        super.onStop();
        // A finishing page is left to onDestroy and keep; only a page that stays open while set to
        // play starts KeepService or pauses.
        if (isFinishing() || player == null || !player.getPlayWhenReady()) return;
        MiniPlayer.leave(this);
    }

    @Override protected void onDestroy() {
        ui.removeCallbacks(tick);
        if (player != null) {
            // The last stretch is booked before the listener goes, and the view lets go of the
            // player, which may outlive this page.
            count(); player.removeListener(lis); pv.setPlayer(null);
            // The identity check means a page whose player a newer page already replaced never
            // releases that newer player.
            if (!keep && MiniPlayer.player == player) MiniPlayer.release();
        }
        // A newer page may already have taken current; it is cleared only if it still points here.
        if (current == this) current = null;
        super.onDestroy();
    }
}
