package com.sydelin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.sydelin.stubs.HostWebView;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does and calls its plugins the way the page does. */
final class Host {

    private static final AtomicInteger CALLS = new AtomicInteger();

    private Host() {}

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.sydelin", "com.sydelin.MainActivity");
    }

    static ActivityController<MainActivity> start(Intent intent) {
        HostWebView.install();
        MainActivity.inForeground = false;
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ShadowWebView web(MainActivity a) {
        return shadowOf(a.getBridge().getWebView());
    }

    /** Posts {pluginId, methodName, options} to the bridge as the page does; gives the callback id. */
    static String post(MainActivity a, String plugin, String method, JSObject options) throws Exception {
        String id = "cb" + CALLS.incrementAndGet();
        JSObject msg = new JSObject();
        msg.put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options);
        a.getBridge().getCallInterceptor("message").intercept(msg);
        return id;
    }

    static JSONObject call(MainActivity a, String plugin, String method, JSObject options) throws Exception {
        return answer(a, post(a, plugin, method, options));
    }

    /** The message of a rejected call. */
    static String error(JSONObject r) throws Exception {
        if (r.getBoolean("success")) throw new AssertionError("resolved: " + r);
        return r.getJSONObject("error").getString("message");
    }

    /**
     * Waits until the check passes, as the work it looks at runs off the main thread, and then
     * runs it once more to report what differs.
     */
    static void soon(Runnable check) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { check.run(); return; } catch (AssertionError | RuntimeException e) { Thread.sleep(10); }
        }
        check.run();
    }

    static JSONObject answer(MainActivity a, String id) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web(a).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + id);
    }
}
