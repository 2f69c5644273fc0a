/*
 * Base of the three home-screen widgets. An update, or the refresh glyph's broadcast for every
 * placed widget of the class, builds the views off the main thread (TpWidgets.load blocks on the
 * network) while goAsync keeps the broadcast alive, then hands them to AppWidgetManager. The
 * builders get the signed-in session: the WebView's cookies for the site, null when signed out.
 */
package com.sydelin;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public abstract class TpWidgetProvider extends AppWidgetProvider {

    abstract RemoteViews build(Context ctx, String session);

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A broadcast addressed to a sibling provider is its business alone.
        ComponentName to = intent.getComponent();
        if (to != null && !to.getClassName().equals(getClass().getName())) return;
        if (TpWidgets.ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            onUpdate(ctx, mgr, mgr.getAppWidgetIds(new ComponentName(ctx, getClass())));
            return;
        }
        super.onReceive(ctx, intent);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        if (ids.length == 0) return;
        final PendingResult pending = goAsync();
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                mgr.updateAppWidget(ids, build(app, TpApi.session()));
            } finally {
                pending.finish();
            }
        }).start();
    }
}
