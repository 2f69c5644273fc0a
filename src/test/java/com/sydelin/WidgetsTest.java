/*
 * Robolectric tests for the market, portfolio and watchlist home-screen widgets, run against a
 * local Site server. The setup fills quotes and holdings, sets a lasting session cookie and points
 * the app at the server through the sydelin.site system property. place() binds a widget id and
 * sends the first update broadcast. Widgets are built off the main thread, so shows() and row()
 * wait, idling the main looper, until the views hold the expected text. The tests cover row text
 * and colours, tap targets, refresh, the offline fallback, the signed-out and app-lock states,
 * mover ordering and the redraw when the app resumes.
 */
package com.sydelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.sydelin.stubs.Site;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager mgr = AppWidgetManager.getInstance(app);
    private Site site;
    /**
     * Widget ids start at 1 in each test, as JUnit builds a fresh instance for every test method.
     */
    private int nextId = 1;

    @Before
    public void siteWithQuotes() throws Exception {
        // The server listens on a free port, and images for /img/ come from the target folder.
        site = new Site(new File("target"));
        System.setProperty("sydelin.site", site.url());
        site.quote("SPX", 5000, 4950);
        site.quote("NASDAQ", 15800, 16000);
        site.quote("DOW", 39000, 39000);
        site.quote("BTC", 64250, 63000);
        site.quote("AAPL", 190, 185);
        site.quote("MSFT", 400, 402);
        site.quote("TSLA", 200, 220);
        site.quote("NVDA", 120, 119);
        site.quote("AMZN", 180, 180.5);
        site.holdings.put("AAPL", 10.0);
        site.holdings.put("MSFT", 5.0);
        // A lasting cookie, as the site sets: the app start drops session cookies.
        CookieManager.getInstance().setCookie(MainActivity.SITE, site.session + "; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
    }

    @After
    public void stopSite() {
        site.close();
        // Clearing the property after stopping the server keeps a later test from reaching this
        // closed port.
        System.clearProperty("sydelin.site");
    }

    /** Places a widget as a launcher does and sends the system's first update. */
    private int place(Class<?> provider) {
        int id = nextId++;
        mgr.bindAppWidgetIdIfAllowed(id, new ComponentName(app, provider));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        return id;
    }

    private TextView text(int widget, int view) {
        // Before the first update has drawn a widget there is no view, so text() returns null
        // rather than failing.
        View root = shadowOf(mgr).getViewFor(widget);
        return root == null ? null : root.findViewById(view);
    }

    /** Waits for the widget's view to show text, as the build runs off the main thread. */
    private TextView shows(int widget, int view, String want) throws Exception {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds of
        // sleep, before the test fails with what the widget shows instead.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView t = text(widget, view);
            if (t != null && t.getText().toString().startsWith(want)) return t;
            Thread.sleep(10);
        }
        TextView t = text(widget, view);
        throw new AssertionError("wanted " + want + ", shows " + (t == null ? null : t.getText())
                + " / " + text(widget, R.id.w_change).getText() + " / " + text(widget, R.id.w_foot).getText());
    }

    /**
     * MARKET_ROWS[i] holds the name, price and change view ids of row i, in that order; the change
     * view's colour is checked too.
     */
    private void row(int widget, int i, String name, String price, String change, int color) throws Exception {
        Host.soon(() -> {
            assertEquals(price, text(widget, TpWidgets.MARKET_ROWS[i][1]).getText().toString());
            assertEquals(name, text(widget, TpWidgets.MARKET_ROWS[i][0]).getText().toString());
            TextView chg = text(widget, TpWidgets.MARKET_ROWS[i][2]);
            assertEquals(change, chg.getText().toString());
            assertEquals(color, chg.getCurrentTextColor());
        });
    }

    @Test
    public void marketWidgetShowsTheFourIndicesOpensTheMarketAndRefreshes() throws Exception {
        int w = place(MarketWidget.class);
        shows(w, R.id.w_foot, "Updated ");
        // SPX (5000 − 4950) / 4950 × 100 = 1.0101 gives "+1.01%" in UP; Nasdaq 15800 against 16000
        // gives "−1.25%" with a U+2212 minus; equal Dow prices give an unsigned "0.00%" in FLAT;
        // prices use grouping and no decimals.
        row(w, 0, "S&P 500", "5,000", "+1.01%", TpWidgets.UP);
        row(w, 1, "Nasdaq", "15,800", "−1.25%", TpWidgets.DOWN);
        row(w, 2, "Dow 30", "39,000", "0.00%", TpWidgets.FLAT);
        row(w, 3, "Bitcoin", "64,250", "+1.98%", TpWidgets.UP);

        // Tapping the widget body must open MainActivity on the /market route.
        shadowOf(mgr).getViewFor(w).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/market", open.getStringExtra("tp_url"));

        // After refresh, SPX (4900 − 4950) / 4950 = −1.01% must turn the row DOWN.
        site.quote("SPX", 4900, 4950);
        text(w, R.id.w_refresh).performClick();
        row(w, 0, "S&P 500", "4,900", "−1.01%", TpWidgets.DOWN);
    }

    @Test
    public void marketWidgetFallsBackToItsLastGoodCopyAndSaysWhenItHasNone() throws Exception {
        // With the server closed before the first update there is no saved copy, so only the retry
        // footer can show.
        site.close();
        int w = place(MarketWidget.class);
        shows(w, R.id.w_foot, "Couldn't update. Tap ⟳ to retry.");

        // A new server runs on a new port, so the property must be set again before refreshing.
        site = new Site(new File("target"));
        System.setProperty("sydelin.site", site.url());
        site.quote("SPX", 5000, 4950);
        text(w, R.id.w_refresh).performClick();
        row(w, 0, "S&P 500", "5,000", "+1.01%", TpWidgets.UP);

        // When the next refresh fails, the widget keeps the last good rows and its footer says
        // offline.
        site.close();
        text(w, R.id.w_refresh).performClick();
        shows(w, R.id.w_foot, "Offline · as of ");
        assertEquals("5,000", text(w, TpWidgets.MARKET_ROWS[0][1]).getText().toString());
    }

    @Test
    public void portfolioWidgetShowsTheSignedInValueAndAsksToSignInOrUnlock() throws Exception {
        // Value 10 × 190 + 5 × 400 = 3900 against a previous close of 10 × 185 + 5 × 402 = 3860
        // gives +$40.00, and 40 / 3860 gives +1.04%.
        site.source = "paper";
        int w = place(PortfolioWidget.class);
        shows(w, R.id.w_value, "$3,900.00");
        Host.soon(() -> {
            assertEquals("+$40.00 (+1.04%) today", text(w, R.id.w_change).getText().toString());
            assertEquals(TpWidgets.UP, text(w, R.id.w_change).getCurrentTextColor());
            assertEquals("Paper trading", text(w, R.id.w_source).getText().toString());
        });

        site.source = "plaid";
        text(w, R.id.w_refresh).performClick();
        shows(w, R.id.w_source, "Linked brokerage");

        // With no cookie the server answers 401, and the widget must show the sign-in prompt with
        // a dash as its value.
        CookieManager.getInstance().removeAllCookies(null);
        text(w, R.id.w_refresh).performClick();
        shows(w, R.id.w_change, "Open SydeLin and sign in");
        assertEquals("—", text(w, R.id.w_value).getText().toString());

        // Turning on the app-lock preference makes the next refresh show the lock and the unlock
        // prompt instead.
        BiometricPlugin.prefs(app).edit().putBoolean(BiometricPlugin.P_APP_LOCK, true).commit();
        text(w, R.id.w_refresh).performClick();
        shows(w, R.id.w_value, "🔒");
        Host.soon(() -> assertEquals("Unlock SydeLin to view", text(w, R.id.w_change).getText().toString()));
    }

    @Test
    public void watchlistWidgetShowsTheBiggestMoversFirst() throws Exception {
        // Order is by size of the move: TSLA (200 − 220) / 220 = −9.09%, AAPL +2.70%, NVDA +0.84%,
        // MSFT −0.50%; AMZN's −0.28% is smallest and is not checked; watchlist prices keep two
        // decimals.
        site.watchlist.addAll(java.util.Arrays.asList("AAPL", "MSFT", "TSLA", "NVDA", "AMZN"));
        int w = place(WatchlistWidget.class);
        row(w, 0, "TSLA", "200.00", "−9.09%", TpWidgets.DOWN);
        row(w, 1, "AAPL", "190.00", "+2.70%", TpWidgets.UP);
        row(w, 2, "NVDA", "120.00", "+0.84%", TpWidgets.UP);
        row(w, 3, "MSFT", "400.00", "−0.50%", TpWidgets.DOWN);

        site.watchlist.clear();
        text(w, R.id.w_refresh).performClick();
        // An empty watchlist puts its message in the first name view and must leave the second one
        // blank.
        shows(w, R.id.w_name0, "Your watchlist is empty");
        Host.soon(() -> assertEquals("", text(w, R.id.w_name1).getText().toString()));

        CookieManager.getInstance().removeAllCookies(null);
        text(w, R.id.w_refresh).performClick();
        shows(w, R.id.w_name0, "Open SydeLin and sign in");

        BiometricPlugin.prefs(app).edit().putBoolean(BiometricPlugin.P_APP_LOCK, true).commit();
        text(w, R.id.w_refresh).performClick();
        shows(w, R.id.w_name0, "🔒 Unlock SydeLin to view");
    }

    @Test
    public void resumingTheAppRedrawsEveryPlacedWidget() throws Exception {
        int market = place(MarketWidget.class);
        int portfolio = place(PortfolioWidget.class);
        row(market, 0, "S&P 500", "5,000", "+1.01%", TpWidgets.UP);
        shows(portfolio, R.id.w_value, "$3,900.00");

        // Starting the app must redraw both widgets: SPX 5100 / 4950 gives +3.03%, and 10 × 200 +
        // 5 × 400 gives $4,000.00.
        site.quote("SPX", 5100, 4950);
        site.quote("AAPL", 200, 185);
        Host.start(Host.launcher());
        row(market, 0, "S&P 500", "5,100", "+3.03%", TpWidgets.UP);
        shows(portfolio, R.id.w_value, "$4,000.00");
    }
}
