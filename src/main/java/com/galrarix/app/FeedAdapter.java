/*
 * Builds a RecyclerView adapter for a mixed feed of video cards, a shorts grid, embedded views,
 * text or action messages, and a horizontal channel strip, with an optional loading spinner at the
 * end. Callers pass a list of Row objects through setRows or addRows, and withAds may insert ad
 * cards between them on the way in. getItemViewType maps each Row's type to a holder built by
 * videoHolder, shortsHolder or chansHolder. onBindViewHolder fills that holder, starting
 * background title translation and avatar lookups whose callbacks redraw the card by position.
 * Clicks go out through the Listener supplied at construction.
 */
package com.galrarix.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/** محوّل تغذية الفيديوهات + الشورتس + عنصر تحميل أسفل القائمة.
 *  بطاقة الفيديو كلها رابط للتشغيل، مع أزرار (حفظ + تعليقات + إعجاب + المزيد) وزر تحميل.
 *  يعرض كذلك صفاً أفقياً من القنوات الدائرية. */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These constants are the view types and are stored in Row.type; the loading footer uses the
     * separate type 99. Row.msg and Row.action both produce MSG.
     */
    public static final int VIDEO = 0, SHORTS = 1, VIEW = 2, MSG = 3, CHANS = 4;

    // ذاكرة ترجمة العناوين المشتركة بين كل المحوّلات، والعناوين قيد الطلب.
    private static final Map<String, String> translations = new ConcurrentHashMap<>();
    /**
     * Set.add returns false when a title is already here, so each title is sent for translation at
     * most once. Nothing ever removes entries, so a title whose request failed is not asked for
     * again while the process lives.
     */
    private static final Set<String> TR_PENDING = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Two worker threads, shared by every adapter instance, run the translation calls off the main
     * thread.
     */
    private static final ExecutorService translationExecutor = Executors.newFixedThreadPool(2);

    /** يمرَّر عند النقر/الضغط المطوّل على الفيديو أو الشورتس أو القناة. */
    public interface Listener {
        /**
         * Called for a tap on a video card and also for its comments and like icons.
         */
        void onVideo(VideoItem v);
        /**
         * Receives the whole shorts list shown in the grid together with the tapped index, not
         * just one item.
         */
        void onShort(List<VideoItem> all, int idx);
        /**
         * Called with the id and name fields read from an entry in the channel strip's JSON array.
         */
        void onChannel(String channelId, String name);
        /** ضغطة مطوّلة على بطاقة الفيديو. */
        void onVideoLong(VideoItem v);
    }

    /**
     * A tagged row: type decides which of the other fields is meaningful, and the factories below
     * set only that field.
     */
    public static class Row {
        public int type;
        public VideoItem v;
        public List<VideoItem> shorts;
        public View view;
        public String msg;
        public Runnable action;
        public JSONArray chans;
        public static Row video(VideoItem v) { Row r = new Row(); r.type = VIDEO; r.v = v; return r; }
        public static Row shorts(List<VideoItem> s) { Row r = new Row(); r.type = SHORTS; r.shorts = s; return r; }
        public static Row view(View v) { Row r = new Row(); r.type = VIEW; r.view = v; return r; }
        public static Row msg(String m) { Row r = new Row(); r.type = MSG; r.msg = m; return r; }
        /**
         * Still has type MSG; binding tells it apart from a plain message only because action is
         * non-null, which makes it red, bold and clickable.
         */
        public static Row action(String m, Runnable a) { Row r = new Row(); r.type = MSG; r.msg = m; r.action = a; return r; }
        public static Row chans(JSONArray a) { Row r = new Row(); r.type = CHANS; r.chans = a; return r; }
    }

    private final Listener listener;
    private final List<Row> rows = new ArrayList<>();
    /**
     * When true, getItemCount reports one extra item at index rows.size() that holds the spinner.
     */
    private boolean footer = false;
    /**
     * Read only by videoHolder when a holder is created, so changing it does not resize holders
     * that already exist.
     */
    private int cols = 1; // عدد أعمدة شبكة الفيديوهات (1 = قائمة)
    // إعلانات المواد: ضمّن بطاقة إعلان كل N فيديو
    private int vidSince = 0;
    /**
     * Values below 1 are clamped to 1, because cols divides the screen width in videoHolder.
     */
    public void setCols(int n) { cols = Math.max(1, n); }

    /**
     * Copies the incoming rows and inserts an ad card after every "every"-th video. The count
     * lives in vidSince, so it carries across addRows pages. Example with every = 3: a first page
     * of 2 videos leaves vidSince at 2, and the first video of the next page raises it to 3 and
     * gets an ad after it.
     */
    private List<Row> withAds(List<Row> in) {
        try {
            Context app = MDApp.app;
            // Without an application context the interval is taken as 0, which turns ads off.
            int every = app == null ? 0 : Ads.feedEvery(app);
            // Returns the input list itself, not a copy, when ads are off.
            if (every <= 0) return in;
            // The extra 4 slots only size the list in advance; the list still grows if more ads
            // are added.
            List<Row> out = new ArrayList<>(in.size() + 4);
            for (Row r : in) {
                out.add(r);
                // vidSince goes up only for VIDEO rows, so shorts, messages and channel strips do
                // not move the ad spacing.
                if (r.type == VIDEO && ++vidSince >= every) {
                    // The count is reset only when an ad is actually returned. If pick gives null,
                    // vidSince stays at or above every, so each following video tries again.
                    org.json.JSONObject ad = Ads.pick(app, "feed", null);
                    if (ad != null) {
                        // The ad becomes a VIEW row, so it is bound by the generic embedded-view
                        // path.
                        out.add(Row.view(Ads.feedCard(app, ad)));
                        Ads.shown(app, ad);
                        vidSince = 0;
                    }
                }
            }
            // Any exception in the ad path falls back to the original rows, so a feed still shows
            // without ads.
            return out;
        } catch (Throwable ignored) { return in; }
    }

    public FeedAdapter(Listener l) { this.listener = l; }

    /**
     * Resets vidSince before applying ads, so a new feed counts from zero, then redraws
     * everything.
     */
    public void setRows(List<Row> r) { rows.clear(); vidSince = 0; rows.addAll(withAds(r)); notifyDataSetChanged(); }
    /**
     * The inserted range uses the size after ads were added. Because it starts at the old
     * rows.size(), a visible footer is pushed down rather than overwritten.
     */
    public void addRows(List<Row> r) { int s = rows.size(); List<Row> w = withAds(r); rows.addAll(w); notifyItemRangeInserted(s, w.size()); }
    /** إظهار/إخفاء عنصر التحميل الأسفل. */
    public void setFooter(boolean on) {
        // Returns early when nothing changes, so notifyItemInserted or notifyItemRemoved is never
        // sent twice for the same footer.
        if (on == footer) return;
        footer = on; int p = rows.size();
        // The footer always sits at index rows.size(), so that one position serves both for
        // inserting and for removing it.
        if (on) notifyItemInserted(p); else notifyItemRemoved(p);
    }
    /** عدد الصفوف دون عنصر التحميل الأسفل. */
    public int rowCount() { return rows.size(); }

    // صف الفيديو يظهر بحركة خفيفة ما لم يحمل وسم منع الحركة.
    @Override public void onViewAttachedToWindow(RecyclerView.ViewHolder h) {
        super.onViewAttachedToWindow(h);
        // Only video cards animate, and a card with a non-null tag under key 0x7F0000FF is
        // skipped. This keyed tag is separate from the plain tag that holds the avatar container.
        if (h.getItemViewType() != VIDEO || h.itemView.getTag(0x7F0000FF) != null) return;
        h.itemView.setAlpha(0f);
        // The card starts 20 times the display density lower, fully transparent, and then slides
        // up and fades in over 240 ms.
        h.itemView.setTranslationY(h.itemView.getResources().getDisplayMetrics().density * 20f);
        h.itemView.animate()
                .alpha(1f).translationY(0f).setDuration(240)
                .setInterpolator(new DecelerateInterpolator()).start();
    }
    /**
     * Cancels a running entrance animation and resets alpha and offset. Without this, a recycled
     * holder could come back half-faded or shifted.
     */
    @Override public void onViewDetachedFromWindow(RecyclerView.ViewHolder h) {
        super.onViewDetachedFromWindow(h);
        h.itemView.animate().cancel();
        h.itemView.setAlpha(1f);
        h.itemView.setTranslationY(0f);
    }

    @Override public int getItemCount() { return rows.size() + (footer ? 1 : 0); }

    @Override
    public int getItemViewType(int pos) {
        // Any position past the rows is the footer, so onCreateViewHolder's final branch handles
        // type 99.
        if (pos >= rows.size()) return 99; // عنصر التحميل الأسفل
        return rows.get(pos).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
        Context c = parent.getContext();
        // Each view type gets its own builder. VIEW and MSG get simple containers, and anything
        // else falls through to the spinner row.
        if (vt == VIDEO) return videoHolder(c, parent);
        if (vt == SHORTS) return shortsHolder(c);
        if (vt == CHANS) return chansHolder(c);
        if (vt == VIEW) {
            FrameLayout box = new FrameLayout(c);
            box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FeedHolder(box);
        }
        if (vt == MSG) {
            TextView t = U.centered(c, "");
            t.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            FeedHolder h = new FeedHolder(t);
            // The message text is stored as h.title so that MSG binding can reuse the shared
            // holder field.
            h.title = t;
            return h;
        }
        // صف التحميل الأسفل
        FrameLayout box = new FrameLayout(c);
        // The spinner row has a fixed height and holds a 32 dp indeterminate ProgressBar centred
        // inside it.
        box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(c, 64)));
        ProgressBar pb = new ProgressBar(c);
        pb.setIndeterminateTintList(ColorStateList.valueOf(U.RED));
        box.addView(pb, new FrameLayout.LayoutParams(U.dp(c, 32), U.dp(c, 32), Gravity.CENTER));
        return new FeedHolder(box);
    }

    /**
     * بطاقة فيديو:
     *  [صورة مصغرة 16:9]
     *  [صف: صورة دائرية | عنوان + سطر قناة]
     *  [صف أيقونات: حفظ | تعليقات | إعجاب | المزيد | تحميل]
     */
    private FeedHolder videoHolder(Context c, ViewGroup parent) {
        // In grid mode the gutter from U.dp(c, 6) is used on each side of a column, and in list
        // mode U.dp(c, 12) is used.
        int margin = U.dp(c, cols > 1 ? 6 : 12);
        // This is the width of one column minus both margins. For example, with a width of 1080
        // px, cols = 2 and a margin of 18 px, thumbW = 540 − 36 = 504.
        int thumbW = (c.getResources().getDisplayMetrics().widthPixels / cols) - margin * 2;

        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setPadding(0, 0, 0, U.dp(c, 16));

        // كتلة الصورة + المدة
        FrameLayout tf = new FrameLayout(c);
        ImageView thumb = new ImageView(c);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackgroundColor(U.LINE);
        tf.addView(thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView dur = U.text(c, "", 12, Color.WHITE, true);
        dur.setBackground(U.rect(0xCC000000, U.dp(c, 4)));
        dur.setPadding(U.dp(c, 5), U.dp(c, 1), U.dp(c, 5), U.dp(c, 1));
        FrameLayout.LayoutParams dl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        dl.setMargins(U.dp(c, 8), U.dp(c, 8), U.dp(c, 8), U.dp(c, 8));
        tf.addView(dur, dl);
        // Only grid cards get rounded thumbnails. List cards span the full width edge to edge.
        if (cols > 1) U.round(tf, U.dp(c, 12));
        // The thumbnail height keeps a 16:9 ratio. In grid mode it uses the column width (504 px
        // gives 283 px). In list mode it uses the full screen width (1080 px gives 607 px).
        LinearLayout.LayoutParams tlp = cols > 1
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (thumbW * 9f / 16f))
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (c.getResources().getDisplayMetrics().widthPixels * 9f / 16f));
        if (cols > 1) tlp.setMargins(margin, U.dp(c, 6), margin, 0);
        root.addView(tf, tlp);

        // صف: صورة دائرية + عنوان + أيقونة تحميل
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(margin, U.dp(c, 10), margin, 0);

        FrameLayout av = new FrameLayout(c);
        U.circle(av);
        ImageView avatar = new ImageView(c);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        av.addView(avatar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView ini = U.text(c, "", 16, Color.WHITE, true);
        ini.setGravity(Gravity.CENTER);
        av.addView(ini, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(U.dp(c, 38), U.dp(c, 38));
        al.setMarginEnd(U.dp(c, 12));
        // The avatar container is still added while GONE, because binding always finds it through
        // the item's tag.
        if (cols > 1) av.setVisibility(View.GONE); // وضع الشبكة: بلا صورة دائرية لإتاحة المساحة للنصوص
        row.addView(av, al);

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView title = U.text(c, "", 15.5f, U.TEXT, false);
        title.setMaxLines(2);
        title.setLineSpacing(0, 1.15f);
        title.setTextSize(cols > 1 ? 14 : 16);
        title.setEllipsize(TextUtils.TruncateAt.END);
        TextView sub = U.text(c, "", 12.5f, U.SUB, false);
        sub.setMaxLines(2); sub.setPadding(0, U.dp(c, 3), 0, 0);
        ImageView[] ai = new ImageView[4];
        ImageView dlIcon = U.icon(c, R.drawable.ic_download, U.SUB, 24);
        dlIcon.setPadding(U.dp(c, 8), U.dp(c, 4), U.dp(c, 4), U.dp(c, 4));
        dlIcon.setContentDescription(T.tr(c, "تحميل"));
        // In list mode the title is added directly to root above the row, so the row holds only
        // the avatar, the channel line and the icons. In grid mode the title stays in the column
        // next to the avatar.
        if (cols == 1) {
            // إعادة ترتيب كاملة: العنوان بعرض كامل، ثم القناة، ثم الأيقونات.
            title.setPadding(margin, U.dp(c, 12), margin, 0);
            root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            col.addView(sub); sub.setPadding(0, 0, 0, 0);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(margin, U.dp(c, 8), margin, 0);
            al.setMarginEnd(U.dp(c, 8));
            row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout acts = new LinearLayout(c);
            acts.setOrientation(LinearLayout.HORIZONTAL);
            acts.setPadding(0, 0, 0, 0); acts.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(acts, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The order of the four icons matters: acts[0] through acts[3] are bound to save,
            // comments, like and more in onBindViewHolder.
            int[] res = {R.drawable.ic_bookmark, R.drawable.ic_comment, R.drawable.ic_like, R.drawable.ic_more_h};
            String[] cd = {"حفظ", "تعليقات", "إعجاب", "المزيد"};
            for (int k = 0; k < 4; k++) {
                ImageView iv = U.icon(c, res[k], U.SUB, 22);
                iv.setPadding(U.dp(c, 6), U.dp(c, 6), U.dp(c, 6), U.dp(c, 6));
                iv.setContentDescription(T.tr(c, cd[k])); ai[k] = iv;
                acts.addView(iv, new LinearLayout.LayoutParams(U.dp(c, 40), U.dp(c, 36)));
            }
            // The download icon is attached only if the "card_dl" preference is true (the
            // default). If it is not attached, dlIcon is still stored in the holder, and binding
            // still sets its visibility and click listener.
            if (S.p(c).getBoolean("card_dl", true)) {
                dlIcon.setPadding(U.dp(c, 8), U.dp(c, 8), U.dp(c, 8), U.dp(c, 8));
                acts.addView(dlIcon, new LinearLayout.LayoutParams(U.dp(c, 36), U.dp(c, 36)));
            }
        } else {
            // Grid cards have no action icons, so every acts slot stays null and binding skips the
            // action listeners.
            col.addView(title); col.addView(sub);
            row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(dlIcon, new LinearLayout.LayoutParams(U.dp(c, 44), U.dp(c, 36)));
            root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TypedValue tv = new TypedValue();
        // Sets the theme's selectable background as a foreground, so the ripple draws over the
        // thumbnail as well. If the attribute does not resolve, the card simply has no ripple.
        if (c.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true))
            root.setForeground(c.getDrawable(tv.resourceId));

        FeedHolder h = new FeedHolder(root);
        h.downloadButton = dlIcon; h.acts = ai;
        h.thumb = thumb; h.avatar = avatar; h.duration = dur; h.title = title; h.sub = sub;
        h.initial = ini;
        // The plain tag holds the avatar container. onBindViewHolder casts getTag() back to a
        // View, so nothing else may replace this tag.
        h.itemView.setTag(av); // حاوية الصورة الرمزية تُستعاد عند الربط
        return h;
    }

    /** بطاقة شورتس: عنوان + شبكة من عمودين (حتى 4 بطاقات) داخل RV داخلي. */
    private FeedHolder shortsHolder(Context c) {
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setBackgroundColor(U.CHIP);
        root.setPadding(0, U.dp(c, 8), 0, U.dp(c, 12));

        LinearLayout head = new LinearLayout(c);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(U.dp(c, 14), U.dp(c, 8), U.dp(c, 14), U.dp(c, 8));
        ImageView ic = U.icon(c, R.drawable.ic_shorts, U.RED, 24);
        head.addView(ic);
        TextView t = U.text(c, "  Shorts", 20, U.TEXT, true);
        head.addView(t);
        root.addView(head);

        RecyclerView inner = new RecyclerView(c);
        // Shows a two-column grid, and ShortsCards limits it to four items, which gives two rows
        // at most.
        inner.setLayoutManager(new GridLayoutManager(c, 2));
        // Nested scrolling is turned off, so the outer feed handles the scroll and the inner grid
        // only lays out its cards.
        inner.setNestedScrollingEnabled(false);
        inner.setPadding(U.dp(c, 8), 0, U.dp(c, 8), 0);
        inner.setClipToPadding(false);
        root.addView(inner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FeedHolder h = new FeedHolder(root);
        h.inner = inner;
        return h;
    }

    /** صف أفقي للقنوات (صورة دائرية + اسم)، يُنقر لفتح صفحة القناة. */
    private FeedHolder chansHolder(Context c) {
        RecyclerView inner = new RecyclerView(c);
        // A horizontal list at a fixed 96 dp height. The strip scrolls sideways inside the
        // vertical feed.
        inner.setLayoutManager(new LinearLayoutManager(c, LinearLayoutManager.HORIZONTAL, false));
        inner.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(c, 96)));
        inner.setPadding(U.dp(c, 8), U.dp(c, 8), U.dp(c, 8), U.dp(c, 8));
        FeedHolder h = new FeedHolder(inner);
        h.inner = inner;
        return h;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // The footer has nothing to bind, and rows.get on that position would throw.
        if (pos >= rows.size()) return; // عنصر التحميل الأسفل
        Row r = rows.get(pos);
        FeedHolder h = (FeedHolder) holder;
        Context c = h.itemView.getContext();

        switch (r.type) {
            case VIDEO: {
                final VideoItem v = r.v;
                h.title.setText(v.title != null ? v.title : "");
                // ترجمة تلقائية للعناوين الأجنبية (عند تفعيلها في الإعدادات):
                // تُعرَض العربية أسفل الإنجليزي فوراً من الذاكرة، وإلا تُطلب ويُعاد رسم البطاقة.
                try {
                    // Translation runs only when the "autotr" preference is on and the title has
                    // no character from the Unicode Arabic block U+0600–U+06FF.
                    if (v.title != null && S.p(c).getBoolean("autotr", false)
                            && !v.title.matches(".*[\\u0600-\\u06FF].*")) {
                        String cached = translations.get(v.title);
                        if (cached != null) {
                            // A cached translation is shown as a second line under the original
                            // title.
                            h.title.setText(v.title + "\n" + cached);
                        } else if (TR_PENDING.add(v.title)) {
                            final String tt = v.title;
                            // The position is captured at bind time. The callback refreshes only
                            // that index, and only if it is still within the current item count.
                            final int bp = h.getBindingAdapterPosition();
                            translationExecutor.execute(() -> {
                                // A failed call leaves nothing in translations, so a redraw shows
                                // only the original title.
                                try { translations.put(tt, Api.translate(tt, "ar")); }
                                catch (Throwable ignored) {}
                                // notifyItemChanged has to be called on the main thread, so the
                                // worker posts back through a main-looper Handler. The redraw then
                                // finds the cache entry.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (bp >= 0 && bp < getItemCount()) notifyItemChanged(bp);
                                });
                            });
                        }
                    }
                } catch (Throwable ignored) {}
                // سطر القناة: القناة وبث مباشر ثم المشاهدات ثم الوقت ثم حالة التحميل.
                StringBuilder s = new StringBuilder(); if (v.channel != null) s.append(v.channel);
                // Each part is added only if it is present, with " • " placed only between parts.
                // For example, channel "A", views "1K" and published "2d" give "A • 1K • 2d".
                if (v.live) { if (s.length() > 0) s.append(" • "); s.append(T.tr(c, "بث مباشر")); }
                if (v.views != null) { if (s.length() > 0) s.append(" • "); s.append(v.views); }
                if (v.published != null) { if (s.length() > 0) s.append(" • "); s.append(v.published); }
                if (v.localPath != null) { if (s.length() > 0) s.append(" • "); s.append(T.tr(c, "محمّل")); }
                h.sub.setText(s);

                // A live stream replaces the duration badge with a red live badge. Otherwise the
                // badge shows the duration, or it is hidden when the duration is null or empty.
                if (v.live) {
                    h.duration.setText(T.tr(c, "● مباشر"));
                    h.duration.setBackground(U.rect(0xFFCC0000, U.dp(c, 4)));
                    h.duration.setVisibility(View.VISIBLE);
                } else if (v.duration != null && !v.duration.isEmpty()) {
                    h.duration.setText(v.duration);
                    // The dark background is set again here because a recycled holder may still
                    // carry the red live background.
                    h.duration.setBackground(U.rect(0xCC000000, U.dp(c, 4)));
                    h.duration.setVisibility(View.VISIBLE);
                } else h.duration.setVisibility(View.GONE);
                ImgLoader.load(h.thumb, v.bestThumb());

                // الصورة الرمزية: من الكاش، وإلا تُطلب ويُعاد رسم البطاقة.
                View av = (View) h.itemView.getTag();
                // The coloured background and the initial are always set first, so they show
                // through until an image loads.
                av.setBackground(U.avatarBg(v.channel));
                h.initial.setText(U.initial(v.channel));
                if (v.avatar == null && v.channelId != null) {
                    // The cached avatar is saved on the VideoItem, so later binds of the same item
                    // skip the lookup.
                    v.avatar = Avatars.cached(c, v.channelId);
                    if (v.avatar == null) {
                        int bp = h.getBindingAdapterPosition();
                        // If the avatar is not cached yet, an async lookup is started, and its
                        // callback redraws the captured position so the cache is checked again.
                        Avatars.resolve(c, v.channelId, () -> {
                            if (bp >= 0 && bp < getItemCount()) notifyItemChanged(bp);
                        });
                    }
                }
                if (v.avatar != null) {
                    h.initial.setVisibility(View.GONE); ImgLoader.load(h.avatar, v.avatar);
                } else { h.initial.setVisibility(View.VISIBLE);
                    // The tag is cleared along with the image, so a recycled holder does not keep
                    // a previous channel's picture.
                    h.avatar.setImageDrawable(null); h.avatar.setTag(null); }

                if (h.downloadButton != null) {
                    // The download button is shown only for items that are not live and have no
                    // localPath.
                    h.downloadButton.setVisibility(v.localPath == null && !v.live ? View.VISIBLE : View.GONE); // المباشر لا يُحمَّل
                    h.downloadButton.setOnClickListener(x -> {
                        Context cx = x.getContext();
                        // The dialog opens only when the view's context is an Activity.
                        if (cx instanceof Activity)
                            DownloadDialog.show((Activity) cx, v.id, v.title, null);
                    });
                }
                // This is skipped in grid mode, where acts holds only nulls.
                if (h.acts != null && h.acts[0] != null) {
                    h.acts[0].setOnClickListener(x -> { // حفظ
                        try {
                            // Adds the item to the "Watch later" playlist by its Arabic name. Any
                            // failure is passed to U.logCrash instead of crashing the click.
                            Store.addToPlaylist(x.getContext(), "شاهد لاحقًا", v);
                            T.toast(x.getContext(), "اتحفظ في شاهد لاحقًا", Toast.LENGTH_SHORT).show();
                        } catch (Throwable t) {
                            U.logCrash(x.getContext(), "saveLater", t);
                        }
                    });
                    h.acts[1].setOnClickListener(x -> listener.onVideo(v)); // تعليقات → صفحة المشاهدة
                    h.acts[2].setOnClickListener(x -> listener.onVideo(v)); // إعجاب → صفحة المشاهدة
                    // "More" uses the same callback as a long press on the card.
                    h.acts[3].setOnClickListener(x -> listener.onVideoLong(v)); // مزيد → قائمة الإجراءات
                }
                h.itemView.setOnClickListener(x -> listener.onVideo(v));
                // Returns true so the long press is consumed and no normal click follows it.
                h.itemView.setOnLongClickListener(x -> { listener.onVideoLong(v); return true; });
                break;
            }
            case SHORTS: {
                // A new ShortsCards adapter is created on every bind, so the grid always shows
                // this row's list.
                h.inner.setAdapter(new ShortsCards(r.shorts));
                break;
            }
            case VIEW: {
                FrameLayout box = (FrameLayout) h.itemView;
                box.removeAllViews();
                // A View can have only one parent, so the embedded view is detached from any
                // earlier container before it is added here.
                if (r.view.getParent() instanceof ViewGroup)
                    ((ViewGroup) r.view.getParent()).removeView(r.view);
                box.addView(r.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            }
            case MSG:
                h.title.setText(r.msg);
                h.title.setTextColor(r.action != null ? U.RED : U.SUB);
                h.title.setTypeface(r.action != null
                        ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // Plain messages get a null listener, which clears the click handler left by an
                // action row on a recycled holder.
                h.title.setOnClickListener(r.action != null ? x -> r.action.run() : null);
                break;
            case CHANS: {
                final JSONArray chans = r.chans;
                h.inner.setAdapter(new RecyclerView.Adapter<FeedHolder>() {
                    @Override public FeedHolder onCreateViewHolder(ViewGroup p, int vt) {
                        Context cc = p.getContext();
                        LinearLayout col = new LinearLayout(cc);
                        col.setOrientation(LinearLayout.VERTICAL);
                        col.setGravity(Gravity.CENTER_HORIZONTAL);
                        col.setLayoutParams(new RecyclerView.LayoutParams(U.dp(cc, 72), ViewGroup.LayoutParams.WRAP_CONTENT));
                        TextView ini = U.text(cc, "", 20, Color.WHITE, true);
                        ini.setGravity(Gravity.CENTER);
                        FrameLayout fr = new FrameLayout(cc);
                        fr.addView(ini, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        ImageView iv = new ImageView(cc);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        U.circle(iv);
                        fr.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        col.addView(fr, new LinearLayout.LayoutParams(U.dp(cc, 52), U.dp(cc, 52)));
                        TextView nm = U.text(cc, "", 11.5f, U.TEXT, false);
                        nm.setMaxLines(1); nm.setEllipsize(TextUtils.TruncateAt.END);
                        nm.setGravity(Gravity.CENTER); nm.setPadding(0, U.dp(cc, 4), 0, 0);
                        col.addView(nm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        FeedHolder vh = new FeedHolder(col);
                        vh.initial = ini; vh.title = nm; vh.avatar = iv;
                        return vh;
                    }
                    @Override public void onBindViewHolder(FeedHolder v, int i) {
                        // Entries that are not JSON objects leave the cell as it was.
                        org.json.JSONObject o = chans.optJSONObject(i);
                        if (o == null) return;
                        String id = o.optString("id"), name = o.optString("name");
                        v.initial.setBackground(U.avatarBg(name));
                        v.initial.setText(U.initial(name));
                        v.title.setText(name);
                        // A true "sq" flag gives a rounded-square avatar, and anything else gives
                        // a circle. Both are set on every bind because cells are recycled.
                        if (o.optBoolean("sq", false)) U.round(v.avatar, U.dp(v.itemView.getContext(), 10));
                        else U.circle(v.avatar);
                        String au = o.optString("av", null);
                        // An empty or missing "av" falls back to the avatar cache for the channel
                        // id.
                        if (au == null || au.isEmpty()) au = Avatars.cached(v.itemView.getContext(), id);
                        if (au != null) { v.initial.setText(""); ImgLoader.load(v.avatar, au); }
                        else { v.avatar.setImageDrawable(null); v.avatar.setTag(null);
                            int ip = v.getBindingAdapterPosition();
                            Avatars.resolve(v.itemView.getContext(), id, () -> {
                                // The callback refreshes the inner list's current adapter at the
                                // captured index, and does nothing when that index is negative.
                                if (h.inner != null && h.inner.getAdapter() != null && ip >= 0)
                                    h.inner.getAdapter().notifyItemChanged(ip);
                            });
                        }
                        v.itemView.setOnClickListener(x -> listener.onChannel(id, name));
                    }
                    // The count includes every array entry, even ones that will bind as empty.
                    @Override public int getItemCount() { return chans.length(); }
                });
                break;
            }
        }
    }

    /** محوّل بطاقات الشورتس الداخلي. */
    private class ShortsCards extends RecyclerView.Adapter<FeedHolder> {
        /**
         * Holds the full list. Only the first four items are shown, but the whole list goes to
         * onShort.
         */
        private final List<VideoItem> list;
        ShortsCards(List<VideoItem> l) { list = l; }
        @Override public FeedHolder onCreateViewHolder(ViewGroup p, int vt) {
            Context c = p.getContext();
            FrameLayout f = new FrameLayout(c);
            // Each card is a fixed 250 dp tall, with 4 dp margins on every side.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(c, 250));
            lp.setMargins(U.dp(c, 4), U.dp(c, 4), U.dp(c, 4), U.dp(c, 4));
            f.setLayoutParams(lp);
            U.round(f, U.dp(c, 12));
            f.setBackgroundColor(0xFFCCCCCC);
            ImageView im = new ImageView(c);
            im.setScaleType(ImageView.ScaleType.CENTER_CROP);
            f.addView(im, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // تدرّج أسفل البطاقة
            View grad = new View(c);
            // A transparent-to-dark gradient fills the bottom 110 dp, so the white title stays
            // readable over any thumbnail.
            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.TRANSPARENT, 0xCC000000});
            grad.setBackground(g);
            f.addView(grad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(c, 110), Gravity.BOTTOM));
            TextView title = U.text(c, "", 13.5f, Color.WHITE, true);
            title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            tl.setMargins(U.dp(c, 8), 0, U.dp(c, 8), U.dp(c, 8));
            f.addView(title, tl);
            TextView views = U.text(c, "", 11, Color.WHITE, false);
            views.setBackground(U.rect(0x99000000, U.dp(c, 6)));
            views.setPadding(U.dp(c, 6), U.dp(c, 2), U.dp(c, 6), U.dp(c, 2));
            FrameLayout.LayoutParams vl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
            vl.setMargins(U.dp(c, 8), U.dp(c, 8), 0, 0);
            f.addView(views, vl);
            FeedHolder h = new FeedHolder(f);
            h.thumb = im; h.title = title; h.sub = views;
            return h;
        }
        @Override public void onBindViewHolder(FeedHolder h, int pos) {
            VideoItem v = list.get(pos);
            h.title.setText(v.title);
            h.sub.setText(v.views != null ? v.views : "");
            // The views badge is hidden when views is null.
            h.sub.setVisibility(v.views != null ? View.VISIBLE : View.GONE);
            ImgLoader.load(h.thumb, v.bestThumb());
            // Passes the bind-time position along with the full list, so the listener can open the
            // tapped short within the whole sequence.
            h.itemView.setOnClickListener(x -> listener.onShort(list, pos));
        }
        /**
         * The grid shows at most four cards. For example, a list of 10 shows 4, and a list of 3
         * shows 3.
         */
        @Override public int getItemCount() { return Math.min(4, list.size()); }
    }

    /**
     * One holder class serves every row type, and each builder fills only the fields its layout
     * has. The others stay null.
     */
    static class FeedHolder extends RecyclerView.ViewHolder {
        ImageView thumb, avatar, downloadButton; ImageView[] acts; TextView title, sub, duration, initial;
        RecyclerView inner; // لبطاقتي الشورتس والقنوات
        FeedHolder(View v) { super(v); }
    }
}
