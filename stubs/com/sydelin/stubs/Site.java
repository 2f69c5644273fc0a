/*
 * Stand-in for the sydelin.com API, which can't be reached here: an HTTP server on 127.0.0.1 (a free
 * port) that computes its answers from the state it is given. Quotes map a symbol to its price and
 * previous close; the portfolio is holdings (ticker -> shares) and a source; the watchlist is a
 * list of tickers; session is the cookie it accepts. It keeps what the alert buttons tell it (read
 * ids, muted tickers with their end time) and serves icon images from its own folder at /img/.
 * Point the app at it with the system property sydelin.site = url().
 */
package com.sydelin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class Site implements AutoCloseable {

    static final String[] INDICES = {"SPX", "NASDAQ", "DOW", "BTC"};

    public final Map<String, double[]> quotes = new ConcurrentHashMap<>();
    public final Map<String, Double> holdings = new ConcurrentHashMap<>();
    public volatile String source = "paper";
    public final List<String> watchlist = new CopyOnWriteArrayList<>();
    public volatile String session = "sid=s3ss10n";
    public final Set<String> readIds = ConcurrentHashMap.newKeySet();
    public final Map<String, Long> mutedUntil = new ConcurrentHashMap<>();
    public final File images;
    private final HttpServer server;

    public Site(File images) throws IOException {
        this.images = images;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void quote(String symbol, double price, double previousClose) {
        quotes.put(symbol, new double[] {price, previousClose});
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            if (path.startsWith("/img/")) {
                File f = new File(images, path.substring(5));
                if (!f.isFile()) { reply(x, 404, "not found"); return; }
                reply(x, 200, Files.readAllBytes(f.toPath()));
                return;
            }
            if (path.equals("/api/market/indices")) {
                JSONObject out = new JSONObject();
                for (String s : INDICES) {
                    double[] q = quotes.get(s);
                    if (q != null) out.put(s, new JSONObject().put("price", q[0]).put("change_pct", (q[0] - q[1]) / q[1] * 100));
                }
                reply(x, 200, out.toString());
                return;
            }
            String cookie = x.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || !Arrays.asList(cookie.split(";\\s*")).contains(session)) {
                reply(x, 401, "{\"error\":\"signed out\"}");
                return;
            }
            switch (path) {
                case "/api/home/portfolio_snapshot": {
                    double value = 0, prev = 0;
                    for (Map.Entry<String, Double> h : holdings.entrySet()) {
                        double[] q = quotes.get(h.getKey());
                        value += h.getValue() * q[0];
                        prev += h.getValue() * q[1];
                    }
                    reply(x, 200, new JSONObject().put("value", value).put("day_change", value - prev)
                            .put("day_change_pct", prev == 0 ? 0 : (value - prev) / prev * 100)
                            .put("source", source).toString());
                    return;
                }
                case "/api/watchlist/enriched": {
                    JSONObject out = new JSONObject();
                    for (String t : watchlist) {
                        double[] q = quotes.get(t);
                        out.put(t, new JSONObject().put("price", q[0]).put("change_pct", (q[0] - q[1]) / q[1]));
                    }
                    reply(x, 200, out.toString());
                    return;
                }
                case "/api/notifications/read":
                    readIds.add(body(x).getString("id"));
                    reply(x, 200, "{}");
                    return;
                case "/api/alerts/mute": {
                    JSONObject b = body(x);
                    mutedUntil.put(b.getString("ticker"), System.currentTimeMillis() + b.getLong("hours") * 3_600_000L);
                    reply(x, 200, "{}");
                    return;
                }
                default:
                    reply(x, 404, "{}");
            }
        } catch (Exception e) {
            reply(x, 500, String.valueOf(e));
        }
    }

    private static JSONObject body(HttpExchange x) throws Exception {
        if (!"POST".equals(x.getRequestMethod())) throw new IOException("POST only");
        return new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange x, int status, String body) throws IOException {
        reply(x, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange x, int status, byte[] body) throws IOException {
        x.sendResponseHeaders(status, body.length);
        try (OutputStream os = x.getResponseBody()) { os.write(body); }
    }
}
