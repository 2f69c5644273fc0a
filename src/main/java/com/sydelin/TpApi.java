/*
 * Plain HTTP client for the site's JSON API, used by the widgets, the notification buttons and
 * TpIcons. The base URL is MainActivity.SITE unless the JVM system property sydelin.site points
 * elsewhere. A non-null session goes out as the Cookie header; any status but 200 throws
 * "HTTP <status>", which TpWidgets.signedOut reads.
 */
package com.sydelin;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class TpApi {

    static final int CONNECT_TIMEOUT_MS = 5000, READ_TIMEOUT_MS = 8000;

    private TpApi() {}

    static String base() {
        return System.getProperty("sydelin.site", MainActivity.SITE);
    }

    /** The signed-in user's credential: the WebView's cookies for the site, or null. */
    static String session() {
        return CookieManager.getInstance().getCookie(MainActivity.SITE);
    }

    static String get(String path, String session) throws IOException {
        return new String(send(open(new URL(base() + path), session), null), StandardCharsets.UTF_8);
    }

    static String post(String path, String session, JSONObject body) throws IOException {
        HttpURLConnection c = open(new URL(base() + path), session);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        return new String(send(c, body.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    static HttpURLConnection open(URL url, String session) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        if (session != null) c.setRequestProperty("Cookie", session);
        return c;
    }

    /** Sends body, if any, and returns the reply's bytes; any status but 200 throws. */
    static byte[] send(HttpURLConnection c, byte[] body) throws IOException {
        try {
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
            }
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                return readAll(in);
            }
        } finally {
            c.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
