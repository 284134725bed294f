/*
 * Shows a full-screen vertical pager of shorts and plays the settled card with a single ExoPlayer
 * drawn over the list. onCreate copies the shared Shorts state, builds the list, player, back
 * button and side controls, then jumps to the requested index. Each scroll that comes to rest
 * calls settle, which picks the visible position and calls playAt; near the end it also calls more
 * for the next page. Stream lookups and paging run on a background executor and report back on the
 * UI thread. There the gen counter and the destroyed flag drop results that arrive too late.
 */
package com.galrarix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shorts experience: vertical snap scrolling (one short per swipe)
 * + tap to pause + plays muxed MP4 with no comments/related.
 */
public class ShortsActivity extends Activity {
    /** Synchronized, since playAt's prefetch reads it on a worker while more() appends a page. */
    private final List<VideoItem> items = java.util.Collections.synchronizedList(new ArrayList<>());
    private String token;
    /**
     * Keeps at most one page fetch running at a time.
     */
    private boolean loadingMore;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private RecyclerView list;
    private ExoPlayer player;
    private PlayerView playerView;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Index of the short being played, or -1 before any card has settled; the side controls act on
     * this item.
     */
    private int current = -1;
    /**
     * Every playAt increments it, and a background result is applied only while its captured value
     * still equals gen.
     */
    private int gen = 0;
    private boolean autoNext = false;  // off: the current short loops
    /**
     * Set in onDestroy before the player is released, so callbacks still queued afterwards do
     * nothing.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Copying under the Shorts class lock means a concurrent Shorts.set cannot leave the list
        // and token out of step.
        synchronized (Shorts.class) {
            items.addAll(Shorts.list);
            token = Shorts.token;
        }
        int start = getIntent().getIntExtra("index", 0);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // One player for the visible short.
        player = new ExoPlayer.Builder(this).build();
        // Looping is the starting mode, which matches autoNext being false.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        playerView.setPlayer(player);
        playerView.setOnClickListener(v -> player.setPlayWhenReady(!player.getPlayWhenReady()));

        // Snap-scroll list of shorts cards (thumbnail + title overlay).
        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
                FrameLayout f = new FrameLayout(p.getContext());
                // Each card is exactly as tall as the RecyclerView, so with the PagerSnapHelper
                // one swipe moves exactly one short.
                f.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, p.getHeight()));
                ImageView img = new ImageView(p.getContext());
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setAlpha(0.6f);
                f.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                TextView tv = U.text(p.getContext(), "", 15, Color.WHITE, true);
                tv.setShadowLayer(6, 0, 0, Color.BLACK);
                FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                int m = U.dp(p.getContext(), 16);
                tl.setMargins(m, 0, m, U.dp(p.getContext(), 28));
                f.addView(tv, tl);
                f.setTag(R.id.tag_title, tv);
                f.setTag(R.id.tag_img, img);
                // The player view lets taps through, so the card takes tap to pause.
                f.setOnClickListener(x -> player.setPlayWhenReady(!player.getPlayWhenReady()));
                return new RecyclerView.ViewHolder(f) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
                VideoItem v = items.get(i);
                ((TextView) h.itemView.getTag(R.id.tag_title))
                        .setText((v.channel == null ? "" : "@" + v.channel + "\n")
                                + (v.title != null ? v.title : ""));
                ImgLoader.load((ImageView) h.itemView.getTag(R.id.tag_img), v.bestThumb());
            }

            @Override
            public int getItemCount() { return items.size(); }
        };
        list.setAdapter(adapter);
        new PagerSnapHelper().attachToRecyclerView(list);  // settles on one short
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView r, int s) {
                // Only a scroll that has come to rest picks a short, so a fling past several cards
                // starts just the last one.
                if (s == RecyclerView.SCROLL_STATE_IDLE) settle();
            }
        });
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the list so it draws on top; it stays invisible until a stream is ready,
        // which leaves the card's dimmed thumbnail visible in the meantime.
        root.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.setVisibility(View.INVISIBLE);
        playerView.setClickable(false); // tap falls through to the card

        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_back);
        back.setColorFilter(Color.WHITE);
        int pd = U.dp(this, 12);
        back.setPadding(pd, pd, pd, pd);
        back.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(
                U.dp(this, 48), U.dp(this, 48), Gravity.START | Gravity.TOP);
        bl.topMargin = U.dp(this, 24);
        root.addView(back, bl);

        // Floating actions (the Shorts controls) + state logic.
        try {
            LinearLayout side = new LinearLayout(this);
            side.setOrientation(LinearLayout.VERTICAL);
            side.setGravity(Gravity.CENTER_HORIZONTAL);
            // Each label's position picks its button's action: mute, speed, repeat, save, share,
            // full player and download.
            String[] labs = {"🔊", "1x", "🔁", "🔖", "📤", "⛶", "⬇"};
            TextView[] bt = new TextView[labs.length];
            for (int k = 0; k < labs.length; k++) {
                final int kk = k;
                TextView t = U.text(this, labs[k], 18, Color.WHITE, true);
                t.setGravity(Gravity.CENTER);
                t.setBackground(U.rect(0x77000000, U.dp(this, 24)));
                bt[k] = t;
                t.setOnClickListener(v -> {
                  try {
                    // When no short is current, cv is null and the save, share, full-player and
                    // download buttons do nothing.
                    VideoItem cv = (current >= 0 && current < items.size()) ? items.get(current) : null;
                    if (kk == 0) {
                        // Any volume above zero counts as unmuted, so one tap mutes and the next
                        // restores full volume.
                        boolean unmuted = player.getVolume() > 0;
                        player.setVolume(unmuted ? 0f : 1f);
                        bt[0].setText(unmuted ? "🔇" : "🔊");
                    } else if (kk == 1) {
                        float[] sp = {1f, 1.5f, 2f, 0.5f};
                        float c = player.getPlaybackParameters().speed;
                        int ix = 0;
                        // Speed cycles through 1, 1.5, 2 and 0.5. A current 1.5 matches index 1
                        // and moves to 2, labelled "2x", while 1.5 is labelled "1.5x". A speed not
                        // in the list counts as index 0 and moves to 1.5.
                        for (int i = 0; i < sp.length; i++) if (Math.abs(sp[i] - c) < 0.01f) ix = i;
                        float n = sp[(ix + 1) % sp.length];
                        player.setPlaybackParameters(new PlaybackParameters(n));
                        bt[1].setText((n == (int) n ? String.valueOf((int) n) : String.valueOf(n)) + "x");
                    } else if (kk == 2) {
                        autoNext = !autoNext;
                        // Turning repeat off lets the player reach its ended state, and the
                        // listener below turns that into a scroll to the next card.
                        player.setRepeatMode(autoNext ? Player.REPEAT_MODE_OFF : Player.REPEAT_MODE_ONE);
                        bt[2].setText(autoNext ? "⏭" : "🔁");
                        T.toast(this, autoNext ? "هينتقل للتالي لوحده" : "بيعيد الـ Short", Toast.LENGTH_SHORT).show();
                    } else if (kk == 3 && cv != null) {
                        Store.addToPlaylist(this, "شاهد لاحقًا", cv);
                        T.toast(this, "اتحفظ في شاهد لاحقًا", Toast.LENGTH_SHORT).show();
                    } else if (kk == 4 && cv != null) {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, "https://youtube.com/shorts/" + cv.id), T.tr(this, "مشاركة")));
                    } else if (kk == 5 && cv != null) {
                        startActivity(new Intent(this, PlayerActivity.class)
                                .putExtra("id", cv.id).putExtra("title", cv.title)
                                .putExtra("channel", cv.channel).putExtra("channelId", cv.channelId));
                    } else if (kk == 6 && cv != null) {
                        DownloadDialog.show(this, cv.id, cv.title == null ? cv.id : cv.title, null);
                    }
                  } catch (Throwable e) { U.logCrash(this, "shortsCtl", e); }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        U.dp(this, 48), U.dp(this, 48));
                lp.setMargins(0, U.dp(this, 6), 0, U.dp(this, 6));
                side.addView(t, lp);
            }
            FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
            sl.setMarginEnd(U.dp(this, 8));
            root.addView(side, sl);

            // Advances only while autoNext is on and a later card exists; the smooth scroll ends
            // idle, so settle then plays that card.
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int st) {
                    // Auto-next on: advance when a short ends.
                    if (st == Player.STATE_ENDED && autoNext && current + 1 < items.size())
                        list.smoothScrollToPosition(current + 1);
                }
            });
        } catch (Throwable e) { U.logCrash(this, "shortsUi", e); }

        setContentView(root);
        // Clamps the requested index to the list: 10 with 4 items gives 3, and an empty list gives
        // 0.
        int s0 = Math.max(0, Math.min(start, items.size() - 1));
        // Posting waits for the first layout. An instant scrollToPosition does not pass through
        // the idle scroll-state callback, so settle is called directly 150 ms later.
        list.post(() -> { list.scrollToPosition(s0); list.postDelayed(this::settle, 150); });
        // With nothing to show, the activity shows a message and closes at once.
        if (items.isEmpty()) { T.toast(this, "مفيش Shorts", Toast.LENGTH_SHORT).show(); finish(); }
    }

    /** The card that settled on screen becomes the playing short. */
    private void settle() {
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        // Prefers a fully visible card and falls back to a partly visible one. A position equal to
        // current is ignored, so the playing short does not restart. After onDestroy a late idle
        // event or the delayed first settle does nothing.
        if (destroyed) return;
        int pos = lm.findFirstCompletelyVisibleItemPosition();
        if (pos < 0) pos = lm.findFirstVisibleItemPosition();
        if (pos < 0 || pos == current) return;
        current = pos;
        // After playback starts, any position within the last three cards asks more for the next
        // page: with 10 items, settling on position 7 does.
        playAt(pos);
        // Near the end: pull the next shorts page.
        if (pos >= items.size() - 3) more();
    }

    private void playAt(final int pos) {
        // The captured gen lets the callbacks below tell whether the user has since moved to
        // another card.
        final int g = ++gen;
        // Stopping and hiding first keeps the previous short's audio and last frame from showing
        // over the new card while its stream loads.
        player.stop();
        playerView.setVisibility(View.INVISIBLE);
        final VideoItem v = items.get(pos);
        executor.execute(() -> {
            try {
                Api.PlayerData d = Api.player(v.id);
                // Warm the player calls for the next shorts.
                try {
                    // Prefetching the next two ids can be turned off through shorts_prefetch, and
                    // any failure in it is swallowed so it never blocks this short.
                    if (S.p(this).getBoolean("shorts_prefetch", true)
                            && pos + 1 < items.size()) {
                        Api.prefetchForce(items.get(pos + 1).id);
                        if (pos + 2 < items.size()) Api.prefetchForce(items.get(pos + 2).id);
                    }
                } catch (Throwable ignored) {}
                // One muxed stream is requested with 720 as the quality argument; when none comes
                // back, the catch below reports the short as unavailable.
                Api.Stream m = Api.bestMuxed(d, 720);
                if (m == null) throw new Exception("no stream");
                final String url = m.url;
                runOnUiThread(() -> {
                    if (destroyed || g != gen) return; // user already moved on
                    // The HTTP source sends a fixed user agent and follows redirects between http
                    // and https, and the single muxed file plays through a progressive source.
                    DefaultHttpDataSource.Factory f =
                            new DefaultHttpDataSource.Factory()
                                    .setUserAgent("com.google.android.youtube/20.10.38 (Linux; U; Android 14) gzip")
                                    .setAllowCrossProtocolRedirects(true);
                    player.setMediaSource(new ProgressiveMediaSource.Factory(f)
                            .createMediaSource(MediaItem.fromUri(url)));
                    player.prepare();
                    player.play();
                    playerView.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // Failures of superseded requests stay silent, so only the short still on
                    // screen produces a message.
                    if (g != gen || destroyed) return;
                    T.toast(this, "الـ Short ده مش متاح، اسحب للي بعده", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void more() {
        // Does nothing while a fetch is running or when no continuation token remains.
        if (loadingMore || token == null) return;
        loadingMore = true;
        final String tk = token;
        executor.execute(() -> {
            List<VideoItem> add = new ArrayList<>();
            String nt = null;
            // A failed fetch leaves the new token null and the batch empty, so paging stops for
            // this screen; otherwise the page's items pass through Api.shortsOnly before being
            // added.
            try {
                Api.Page p = Api.searchMore(tk);
                nt = p.token;
                add = Api.shortsOnly(p.items);
            } catch (Exception ignored) {}
            final List<VideoItem> fa = add;
            final String fnt = nt;
            runOnUiThread(() -> {
                loadingMore = false;
                token = fnt;
                // Items are appended on the UI thread, and the adapter is told the exact range
                // inserted from the old size onward, so existing cards keep their positions.
                int s = items.size();
                items.addAll(fa);
                adapter.notifyItemRangeInserted(s, fa.size());
            });
        });
    }

    @Override
    protected void onStop() { super.onStop(); if (player != null) player.pause(); }

    @Override
    protected void onStart() { super.onStart(); if (player != null && current >= 0) player.play(); }

    @Override
    protected void onDestroy() {
        // The flag is set before release so queued UI callbacks see it, and the player is nulled
        // so onStart and onStop skip it afterwards.
        destroyed = true;
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }
}
