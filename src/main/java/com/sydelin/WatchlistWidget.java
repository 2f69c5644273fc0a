/*
 * Supplies the watchlist RemoteViews by delegating to TpWidgets.watchlist with the signed-in
 * session.
 */
package com.sydelin;

import android.content.Context;
import android.widget.RemoteViews;

/** Watchlist widget. */
public class WatchlistWidget extends TpWidgetProvider {
    @Override RemoteViews build(Context c, String session) { return TpWidgets.watchlist(c, session); }
}
