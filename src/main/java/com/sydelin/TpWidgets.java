/*
 * Builds the RemoteViews for three home-screen widgets (market indices, portfolio value and
 * watchlist movers) and wires their tap targets. Each builder attaches an open-app PendingIntent
 * and a refresh broadcast, then calls load, which fetches JSON through TpApi, keeps the last good
 * body in a private SharedPreferences file and falls back to it when offline. The formatting
 * helpers turn numbers into label text and colors. refreshAll re-sends the standard update
 * broadcast to every provider class that has placed instances.
 */
package com.sydelin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shared plumbing for the home-screen widgets: RemoteViews building, data loading
 * with a last-good cache, and one refresh broadcast that reloads every placed widget.
 */
final class TpWidgets {

    /** Re-pulls every placed widget now. */
    static void refreshAll(Context ctx) {
        // Looks up the placed instance ids for each provider class and sends that class an
        // explicit APPWIDGET_UPDATE broadcast carrying those ids, so all its instances redraw.
        for (Class<?> c : new Class<?>[] { MarketWidget.class, PortfolioWidget.class, WatchlistWidget.class }) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, c));
            // A class with no placed widgets gets no broadcast at all.
            if (ids.length == 0) continue;
            Intent i = new Intent(ctx, c)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            ctx.sendBroadcast(i);
        }
    }

    private TpWidgets() {}

    /**
     * The custom action that refresh() sets on its broadcast Intent.
     */
    static final String ACTION_REFRESH = "com.sydelin.WIDGET_REFRESH";
    /**
     * Opaque ARGB text colors for the change labels; color() picks one of them.
     */
    static final int UP = 0xFF34D399, DOWN = 0xFFF87171, FLAT = 0xFF78808C;

    /**
     * Each entry pairs the key looked up in the indices JSON with the label shown on screen. Entry
     * i fills MARKET_ROWS[i], so both arrays must keep the same length and order.
     */
    static final String[][] INDICES = {
        {"SPX", "S&P 500"}, {"NASDAQ", "Nasdaq"}, {"DOW", "Dow 30"}, {"BTC", "Bitcoin"},
    };
    /**
     * Each row holds the name, price and change view ids, in that order.
     */
    static final int[][] MARKET_ROWS = {
        {R.id.w_name0, R.id.w_px0, R.id.w_chg0},
        {R.id.w_name1, R.id.w_px1, R.id.w_chg1},
        {R.id.w_name2, R.id.w_px2, R.id.w_chg2},
        {R.id.w_name3, R.id.w_px3, R.id.w_chg3},
    };
    /**
     * Row slots for the watchlist; only the first WL_ROWS.length movers are ever shown.
     */
    static final int[][] WL_ROWS = {
        {R.id.w_name0, R.id.w_px0, R.id.w_chg0},
        {R.id.w_name1, R.id.w_px1, R.id.w_chg1},
        {R.id.w_name2, R.id.w_px2, R.id.w_chg2},
        {R.id.w_name3, R.id.w_px3, R.id.w_chg3},
    };

    /* ---------------- pending intents ---------------- */

    /** Tap anywhere on a widget -> open the app at a route. */
    static PendingIntent open(Context ctx, String route, int req) {
        // SINGLE_TOP plus CLEAR_TOP lets an existing MainActivity take the route rather than a
        // second copy stacking up.
        Intent i = new Intent(ctx, MainActivity.class)
                .putExtra(MainActivity.EXTRA_URL, route)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The callers pass different request codes (9101, 9102, 9103). PendingIntent matching
        // ignores extras, so a shared code would let FLAG_UPDATE_CURRENT overwrite another
        // widget's tp_url.
        return PendingIntent.getActivity(ctx, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Tap the refresh glyph -> reload just this widget in place. */
    static PendingIntent refresh(Context ctx, Class<?> cls) {
        Intent i = new Intent(ctx, cls).setAction(ACTION_REFRESH);
        // The class name's hash serves as the request code, giving each provider its own broadcast
        // PendingIntent.
        return PendingIntent.getBroadcast(ctx, cls.getName().hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /* ---------------- formatting ---------------- */

    static String pct(double v) {
        // Negative values get the Unicode minus sign and zero gets no sign. For example,
        // pct(-1.234) gives "−1.23%" and pct(0.5) gives "+0.50%".
        String sign = v > 0 ? "+" : (v < 0 ? "−" : "");
        return sign + String.format(Locale.US, "%.2f%%", Math.abs(v));
    }

    static String price(double v) {
        // Values of 1000 and above drop the decimals: 4512.37 shows as "4,512", while 187.5 shows
        // as "187.50".
        return v >= 1000 ? String.format(Locale.US, "%,.0f", v) : String.format(Locale.US, "%,.2f", v);
    }

    static String money(double v) {
        return String.format(Locale.US, "$%,.2f", v);
    }

    static int color(double v) {
        // The ±0.005 dead band means a tiny move such as 0.001 is colored FLAT even though pct
        // prints it as "+0.00%".
        return v > 0.005 ? UP : v < -0.005 ? DOWN : FLAT;
    }

    static String when(long ms) {
        // Times from today show only the clock time; older times also get a month and day prefix.
        String pat = DateUtils.isToday(ms) ? "h:mm a" : "MMM d, h:mm a";
        return new SimpleDateFormat(pat, Locale.US).format(new Date(ms));
    }

    /* ---------------- data loading + cache ---------------- */

    static boolean signedOut(Exception e) {
        // Signed-out detection only checks whether the exception message contains "401".
        // String.valueOf turns a null message into "null", so this call cannot throw.
        return String.valueOf(e.getMessage()).contains("401");
    }

    static SharedPreferences cache(Context ctx) {
        return ctx.getSharedPreferences("tp_widget_cache", Context.MODE_PRIVATE);
    }

    /**
     * Pairs the parsed reply with the footer text, which tells a fresh result apart from a cached
     * one.
     */
    static final class Data {
        final JSONObject json;
        final String foot; // "Updated 9:08 AM" or "Offline · as of ..."
        Data(JSONObject json, String foot) { this.json = json; this.foot = foot; }
    }

    /**
     * Fetches <path> (one retry after a short pause), persists the raw JSON, and returns
     * it with a freshness line. On failure serves the last-good cache; throws when the
     * reply says signed out or when nothing is cached.
     */
    static Data load(Context ctx, String key, String path, String session) throws Exception {
        // The cached body is stored under key and its save time under key + "_at". Both are
        // written, and removed, together.
        SharedPreferences sp = cache(ctx);
        Exception last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                String body = TpApi.get(path, session);
                // Parsing before the put means a body that is not valid JSON never replaces the
                // last good cache entry.
                JSONObject j = new JSONObject(body);
                long now = System.currentTimeMillis();
                sp.edit().putString(key, body).putLong(key + "_at", now).apply();
                return new Data(j, "Updated " + when(now));
            } catch (Exception e) {
                last = e;
                // A signed-out reply isn't transient - don't mask it with stale data.
                if (signedOut(e)) { sp.edit().remove(key).remove(key + "_at").apply(); throw e; }
                // Only the first failure waits, so a call that fails both times blocks the calling
                // thread for about three seconds before falling back to the cache.
                if (attempt == 0) { Thread.sleep(3000); }
            }
        }
        String cached = sp.getString(key, null);
        // With no cached copy, the error from the second attempt is rethrown to the builder's
        // catch block.
        if (cached == null) throw last;
        // A cached body that no longer parses throws a JSONException from here.
        return new Data(new JSONObject(cached),
                "Offline · as of " + when(sp.getLong(key + "_at", 0)));
    }

    /* ---------------- layouts ---------------- */

    static RemoteViews market(Context ctx, String session) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_market);
        v.setOnClickPendingIntent(R.id.w_root, open(ctx, "/market", 9101));
        v.setOnClickPendingIntent(R.id.w_refresh, refresh(ctx, MarketWidget.class));
        try {
            // Market data is not personal, so this builder has no lock check and sends no session.
            Data d = load(ctx, "market", "/api/market/indices", null);
            JSONObject j = d.json;
            for (int i = 0; i < INDICES.length; i++) {
                JSONObject q = j.optJSONObject(INDICES[i][0]);
                v.setTextViewText(MARKET_ROWS[i][0], INDICES[i][1]);
                // When an index is missing from the reply, its label is still set but its price
                // and change views keep whatever they showed before.
                if (q == null) continue;
                double chg = q.optDouble("change_pct", 0);
                v.setTextViewText(MARKET_ROWS[i][1], price(q.optDouble("price", 0)));
                v.setTextViewText(MARKET_ROWS[i][2], pct(chg));
                v.setTextColor(MARKET_ROWS[i][2], color(chg));
            }
            v.setTextViewText(R.id.w_foot, d.foot);
        } catch (Exception e) {
            // Any failure, including a signed-out one, only changes the footer. Rows already on
            // screen are left as they were.
            v.setTextViewText(R.id.w_foot, "Couldn't update. Tap ⟳ to retry.");
        }
        return v;
    }

    /** Whether biometric app-lock is on. */
    static boolean locked(Context ctx) {
        // Reads the "app_lock" flag and treats a missing flag as off.
        return BiometricPlugin.prefs(ctx).getBoolean(BiometricPlugin.P_APP_LOCK, false);
    }

    static RemoteViews portfolio(Context ctx, String session) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_portfolio);
        v.setOnClickPendingIntent(R.id.w_root, open(ctx, "/profile", 9102));
        v.setOnClickPendingIntent(R.id.w_refresh, refresh(ctx, PortfolioWidget.class));
        // While app-lock is on, no balance lands in a home-screen widget;
        // show a prompt instead.
        if (locked(ctx)) {
            v.setTextViewText(R.id.w_value, "🔒");
            v.setTextViewText(R.id.w_change, "Unlock SydeLin to view");
            v.setTextViewText(R.id.w_source, "");
            v.setTextViewText(R.id.w_foot, "");
            return v;
        }
        try {
            Data d = load(ctx, "portfolio", "/api/home/portfolio_snapshot", session);
            JSONObject j = d.json;
            v.setTextViewText(R.id.w_value, money(j.optDouble("value", 0)));
            // The change line appears only when both fields are present and non-null. Otherwise it
            // is blanked rather than showing zeros.
            if (!j.isNull("day_change") && !j.isNull("day_change_pct")) {
                double dc = j.optDouble("day_change", 0), dp = j.optDouble("day_change_pct", 0);
                v.setTextViewText(R.id.w_change,
                        (dc >= 0 ? "+" : "−") + money(Math.abs(dc)) + " (" + pct(dp) + ") today");
                v.setTextColor(R.id.w_change, color(dp));
            } else {
                v.setTextViewText(R.id.w_change, "");
            }
            String src = j.optString("source", "");
            // Any source other than the two known values leaves the line empty.
            v.setTextViewText(R.id.w_source,
                    "plaid".equals(src) ? "Linked brokerage"
                    : "paper".equals(src) ? "Paper trading" : "");
            v.setTextViewText(R.id.w_foot, d.foot);
        } catch (Exception e) {
            v.setTextViewText(R.id.w_value, "—");
            // A signed-out failure swaps the retry footer for a sign-in prompt, since retrying
            // cannot help until the user signs in.
            v.setTextViewText(R.id.w_change,
                    signedOut(e) ? "Open SydeLin and sign in" : "");
            v.setTextViewText(R.id.w_foot,
                    signedOut(e) ? "" : "Couldn't update. Tap ⟳ to retry.");
        }
        return v;
    }

    static RemoteViews watchlist(Context ctx, String session) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_watchlist);
        v.setOnClickPendingIntent(R.id.w_root, open(ctx, "/profile", 9103));
        v.setOnClickPendingIntent(R.id.w_refresh, refresh(ctx, WatchlistWidget.class));
        // Same as the portfolio widget: no tickers or prices reach the home screen
        // while app-lock is on.
        if (locked(ctx)) {
            v.setTextViewText(R.id.w_name0, "🔒 Unlock SydeLin to view");
            // Row 0 holds the lock prompt, so only rows 1 onward have their names cleared. The
            // price and change columns are cleared in every row.
            for (int i = 1; i < WL_ROWS.length; i++) {
                v.setTextViewText(WL_ROWS[i][0], "");
            }
            for (int[] row : WL_ROWS) {
                v.setTextViewText(row[1], "");
                v.setTextViewText(row[2], "");
            }
            v.setTextViewText(R.id.w_foot, "");
            return v;
        }
        try {
            Data d = load(ctx, "watchlist", "/api/watchlist/enriched", session);
            JSONObject j = d.json;
            // Each numeric value is stored as a string and parsed again when sorting and drawing.
            List<String[]> rows = new ArrayList<>(); // ticker, pct(numeric string), price
            Iterator<String> it = j.keys();
            while (it.hasNext()) {
                String sym = it.next();
                JSONObject r = j.optJSONObject(sym);
                // Keys whose value is not a JSON object are skipped.
                if (r == null) continue;
                rows.add(new String[] {
                    sym,
                    String.valueOf(r.optDouble("change_pct", 0) * 100.0),
                    String.valueOf(r.optDouble("price", 0)),
                });
            }
            // Biggest movers first.
            Collections.sort(rows, (a, b) -> Double.compare(
                    Math.abs(Double.parseDouble(b[1])), Math.abs(Double.parseDouble(a[1]))));
            for (int i = 0; i < WL_ROWS.length; i++) {
                // When the list has fewer than four entries, the unused rows are blanked. An empty
                // list puts its message in row 0.
                if (i >= rows.size()) {
                    v.setTextViewText(WL_ROWS[i][0], i == 0 ? "Your watchlist is empty" : "");
                    v.setTextViewText(WL_ROWS[i][1], "");
                    v.setTextViewText(WL_ROWS[i][2], "");
                    continue;
                }
                double chg = Double.parseDouble(rows.get(i)[1]);
                v.setTextViewText(WL_ROWS[i][0], rows.get(i)[0]);
                v.setTextViewText(WL_ROWS[i][1], price(Double.parseDouble(rows.get(i)[2])));
                v.setTextViewText(WL_ROWS[i][2], pct(chg));
                v.setTextColor(WL_ROWS[i][2], color(chg));
            }
            v.setTextViewText(R.id.w_foot, d.foot);
        } catch (Exception e) {
            boolean out = signedOut(e);
            // On failure only row 0's name and the footer are rewritten. The other row views keep
            // their previous text.
            v.setTextViewText(R.id.w_name0, out ? "Open SydeLin and sign in" : "");
            v.setTextViewText(R.id.w_foot, out ? "" : "Couldn't update. Tap ⟳ to retry.");
        }
        return v;
    }
}
