/*
 * Origin guard for the app's plugins: a method runs only while the WebView shows the site itself
 * (https and exactly sydelin.com, the rule MainActivity.openFromIntent uses). Plugin methods run
 * on Capacitor's plugin thread, so the WebView's URL is read on the main thread.
 */
package com.sydelin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Plugin;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

final class TpOrigin {

    private TpOrigin() {}

    /** True only when the plugin's page is https://sydelin.com; false when it can't be read. */
    static boolean isSite(Plugin plugin) {
        WebView wv = plugin.getBridge().getWebView();
        FutureTask<String> url = new FutureTask<>(wv::getUrl);
        if (Looper.myLooper() == Looper.getMainLooper()) url.run();
        else new Handler(Looper.getMainLooper()).post(url);
        try {
            Uri u = Uri.parse(url.get(5, TimeUnit.SECONDS));
            return "https".equals(u.getScheme()) && "sydelin.com".equals(u.getHost());
        } catch (Exception e) {
            return false;
        }
    }
}
