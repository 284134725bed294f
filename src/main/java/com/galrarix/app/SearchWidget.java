/*
 * Builds the home-screen widget with two tap targets, each opening MainActivity with an "sc" extra
 * of "search" or "downloads". onUpdate applies one shared RemoteViews to every widget id and logs
 * any failure through U.logCrash instead of letting it escape.
 */
package com.galrarix.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/** Home screen widget: tap to open search/downloads. */
public class SearchWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        try {
            RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.md_widget);
            rv.setOnClickPendingIntent(R.id.w_search, pendingIntent(c, "search", 1));
            rv.setOnClickPendingIntent(R.id.w_dl, pendingIntent(c, "downloads", 2));
            rv.setTextViewText(R.id.w_search, T.tr(c, "بحث")); rv.setTextViewText(R.id.w_dl, T.tr(c, "التنزيلات"));
            for (int id : ids) m.updateAppWidget(id, rv);
        } catch (Throwable t) { U.logCrash(c, "widget", t); }
    }

    private static PendingIntent pendingIntent(Context c, String sc, int rc) {
        Intent i = new Intent(c, MainActivity.class).putExtra("sc", sc)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The different request codes 1 and 2 keep the two PendingIntents apart. Intents that
        // differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite the
        // first one's extra.
        return PendingIntent.getActivity(c, rc, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
