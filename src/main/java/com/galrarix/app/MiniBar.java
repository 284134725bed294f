/*
 * A bar at the bottom of a screen while MiniPlayer's player lives: the title (a tap reopens the
 * watch page), play/pause and close. attach runs on each resume and replaces the bar it drew before;
 * while the bar shows, the screen's own content ends above it.
 */
package com.galrarix.app;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** شريط الميني بلاير */
public class MiniBar {
    public static void attach(Activity a) {
        ViewGroup root = a.findViewById(android.R.id.content);
        View old = root.findViewWithTag("minibar");
        if (old != null) { root.removeView(old); fit(root, 0); }
        if (MiniPlayer.player == null) return;
        LinearLayout bar = new LinearLayout(a); bar.setTag("minibar");
        bar.setGravity(Gravity.CENTER_VERTICAL); bar.setLayoutDirection(U.dir()); bar.setBackgroundColor(U.CHIP);
        bar.setPadding(U.dp(a, 12), 0, U.dp(a, 4), 0);
        TextView t = U.text(a, "", 14, U.TEXT, true); t.setText(MiniPlayer.title);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView pp = U.icon(a, MiniPlayer.player.getPlayWhenReady() ? R.drawable.ic_pause : R.drawable.ic_play, U.TEXT, 40);
        pp.setPadding(U.dp(a, 8), U.dp(a, 8), U.dp(a, 8), U.dp(a, 8));
        pp.setOnClickListener(v -> {
            MediaCtl.toggle();
            if (MiniPlayer.player != null) pp.setImageResource(MiniPlayer.player.getPlayWhenReady() ? R.drawable.ic_pause : R.drawable.ic_play);
            KeepService.refresh(a);
        });
        bar.addView(pp);
        ImageView x = U.icon(a, R.drawable.ic_close, U.TEXT, 40);
        x.setPadding(U.dp(a, 8), U.dp(a, 8), U.dp(a, 8), U.dp(a, 8));
        x.setOnClickListener(v -> { MiniPlayer.release(); root.removeView(bar); fit(root, 0); });
        bar.addView(x);
        bar.setOnClickListener(v -> a.startActivity(new Intent(a, PlayerActivity.class)
            .putExtra("id", MiniPlayer.id).putExtra("title", MiniPlayer.title).putExtra("channel", MiniPlayer.channel)));
        fit(root, U.dp(a, 56));
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(a, 56), Gravity.BOTTOM));
    }

    /** Keeps the screen's own content above the bar while it shows (bottom 0 gives the room back). */
    static void fit(ViewGroup root, int bottom) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            ((ViewGroup.MarginLayoutParams) c.getLayoutParams()).bottomMargin = bottom;
            c.requestLayout();
        }
    }
}
