/*
 * Widget provider that supplies TpWidgets.market views for the signed-in session.
 */
package com.sydelin;

import android.content.Context;
import android.widget.RemoteViews;

/** Home-screen market widget; its views are built by TpWidgets.market. */
public class MarketWidget extends TpWidgetProvider {
    @Override
    RemoteViews build(Context ctx, String session) {
        return TpWidgets.market(ctx, session);
    }
}
