package com.sydelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheShellOnTheSiteWithEveryPlugin() {
        MainActivity a = Host.start(Host.launcher()).get();
        for (String p : new String[] {"TPSystemBars", "TPFiles", "TPBiometric", "TPBadge", "TPPasskey", "PushNotifications"}) {
            assertNotNull(p, a.getBridge().getPlugin(p));
        }
        assertEquals("https://sydelin.com", Host.web(a).getLastLoadedUrl());
    }

    /**
     * Delivers the intent to the activity that is already running, as a second launch would, and
     * returns the URL the WebView loaded last; since one controller is reused, each rejected
     * target is expected to leave the root URL in place.
     */
    private static String opened(ActivityController<MainActivity> c, Intent i) {
        c.newIntent(i);
        return Host.web(c.get()).getLastLoadedUrl();
    }

    @Test
    public void routesLoadOnlySameOriginTargets() {
        assertEquals("https://sydelin.com/orders",
                Host.web(Host.start(Host.launcher().putExtra("tp_url", "/orders")).get()).getLastLoadedUrl());
        assertEquals("https://sydelin.com/alerts", Host.web(Host.start(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://sydelin.com/alerts"))).get()).getLastLoadedUrl());

        ActivityController<MainActivity> c = Host.start(Host.launcher());
        // Rejected targets in turn: a protocol-relative path to another host, a path without a
        // leading slash, plain http on the right host, and a subdomain.
        assertEquals("https://sydelin.com", opened(c, new Intent().putExtra("tp_url", "//evil.example/x")));
        assertEquals("https://sydelin.com", opened(c, new Intent().putExtra("tp_url", "orders")));
        assertEquals("https://sydelin.com", opened(c, new Intent(Intent.ACTION_VIEW, Uri.parse("http://sydelin.com/x"))));
        assertEquals("https://sydelin.com", opened(c, new Intent(Intent.ACTION_VIEW, Uri.parse("https://sub.sydelin.com/x"))));
        // A valid path still opens after the four rejections above, so a refusal does not block
        // later routes.
        assertEquals("https://sydelin.com/market", opened(c, new Intent().putExtra("tp_url", "/market")));
    }

    @Test
    public void downloadsOfWebLinksGoToAnotherAppAndDataLinksAreDropped() {
        MainActivity a = Host.start(Host.launcher()).get();
        // A data: URL must start no activity, while the https link below must become an
        // ACTION_VIEW intent carrying the same URL for another app to open.
        Host.web(a).getDownloadListener().onDownloadStart("data:text/plain,hi", "ua", "", "text/plain", 2);
        assertNull(shadowOf(a).getNextStartedActivity());
        Host.web(a).getDownloadListener().onDownloadStart("https://sydelin.com/r.pdf", "ua", "", "application/pdf", 9);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://sydelin.com/r.pdf", view.getDataString());
    }

    @Test
    public void pluginsAnswerOnlyTheSite() throws Exception {
        MainActivity a = Host.start(Host.launcher()).get();
        assertTrue(Host.call(a, "TPBadge", "sync", new JSObject().put("count", 3)).getBoolean("success"));
        // Same host over plain http: the plugin calls must now fail with "Not available here".
        a.getBridge().getWebView().loadUrl("http://sydelin.com/");
        assertEquals("Not available here", Host.error(Host.call(a, "TPBadge", "sync", new JSObject())));
        // A host that merely starts with sydelin.com must also be refused: each listed method gets
        // one argument object with id, deviceId, secret, base64 and uri filled in, and its error
        // must still begin with "Not a".
        a.getBridge().getWebView().loadUrl("https://sydelin.com.evil.example/");
        String[][] methods = {{"TPBadge", "clear"}, {"TPBiometric", "status"}, {"TPBiometric", "enableSignIn"},
            {"TPBiometric", "signIn"}, {"TPBiometric", "disableSignIn"}, {"TPBiometric", "setAppLock"},
            {"TPFiles", "save"}, {"TPFiles", "open"}};
        for (String[] m : methods) {
            JSObject any = new JSObject().put("id", 1).put("deviceId", "d").put("secret", "s")
                    .put("base64", "aGk=").put("uri", "content://x/1");
            String why = Host.error(Host.call(a, m[0], m[1], any));
            assertTrue(m[1] + ": " + why, why.startsWith("Not a"));
        }
    }
}
