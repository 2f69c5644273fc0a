/*
 * Stand-in for the Android System WebView, which Robolectric lacks. The shadow gives
 * ServiceWorkerController.getInstance() a controller that takes Capacitor's client and does
 * nothing with it, and install() names an installed WebView package (Capacitor checks its
 * major version), so the real bridge starts. Registered in robolectric.properties.
 */
package com.sydelin.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(ServiceWorkerController.class)
public class HostWebView {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    /** Call before an activity builds its bridge: Robolectric clears this after each test. */
    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(info);
    }
}
