/*
 * Large icons for push alerts: the message's "icon" is an image URL, absolute or a path on the
 * site (resolved against TpApi's base URL). Any failure gives null, so the alert still posts.
 */
package com.sydelin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class TpIcons {

    private TpIcons() {}

    static Bitmap get(Context ctx, String icon) {
        if (icon == null || icon.isEmpty()) return null;
        HttpURLConnection c = null;
        try {
            c = TpApi.open(new URL(new URL(TpApi.base()), icon), null);
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
