/*
 * Large icons for push alerts: the message's "icon" is an image URL, absolute or a path on the
 * site (resolved against TpApi's base URL). Any failure gives null, so the alert still posts.
 */
package com.sydelin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.URL;

final class TpIcons {

    private TpIcons() {}

    static Bitmap get(Context ctx, String icon) {
        if (icon == null || icon.isEmpty()) return null;
        try {
            byte[] img = TpApi.send(TpApi.open(new URL(new URL(TpApi.base()), icon), null), null);
            return BitmapFactory.decodeByteArray(img, 0, img.length);
        } catch (Exception e) {
            return null;
        }
    }
}
