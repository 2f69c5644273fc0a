/*
 * Widget provider that supplies TpWidgets.portfolio views for the signed-in session.
 */
package com.sydelin;

import android.content.Context;
import android.widget.RemoteViews;

/** Home-screen portfolio widget; its views are built by TpWidgets.portfolio. */
public class PortfolioWidget extends TpWidgetProvider {
    @Override
    RemoteViews build(Context ctx, String session) {
        return TpWidgets.portfolio(ctx, session);
    }
}
