/*
 * Capacitor host activity. It registers the app's plugins, routes launch and new intents to
 * same-origin pages, hands WebView downloads to outside apps, and enforces the optional app lock.
 * On each resume it marks itself in the foreground, clears the notification overflow and refreshes
 * widgets. If the lock flag is set, static process-wide state decides whether an overlay covers
 * the app. unlocked and backgroundedAt are shared by every instance and by BiometricPlugin through
 * markUnlocked. prompting keeps to one prompt on screen and stops that prompt's own pause from
 * counting as time away.
 */
package com.sydelin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    static final String SITE = "https://sydelin.com";

    /** Extra on the launch intent: a site-relative path for the shell to navigate to. */
    static final String EXTRA_URL = "tp_url";

    /** True while the activity is in the foreground. */
    static volatile boolean inForeground = false;

    // --- App lock (auth-on-resume) ---
    // Re-lock only once backgrounded longer than this; past it a shell-owned overlay covers the
    // app until the user authenticates.
    static final long LOCK_AFTER_MS = 2 * 60 * 1000L;
    /**
     * Zero means no pause yet in this process, which the resume check treats as time elapsed.
     */
    private static long backgroundedAt = 0L;      // process-lifetime; survives activity recreation
    private static boolean unlocked = false;      // has the lock been passed in this process?
    /**
     * Per instance; true while promptUnlock's prompt is showing.
     */
    private boolean prompting = false;
    /**
     * Built on the first lock and reused; null until then.
     */
    private View lockView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge and picks up the
        // registered plugins.
        registerPlugin(SystemBarsPlugin.class);
        registerPlugin(FilesPlugin.class);
        registerPlugin(BiometricPlugin.class);
        registerPlugin(BadgePlugin.class);
        registerPlugin(PasskeyPlugin.class);
        super.onCreate(savedInstanceState);
        // The WebView doesn't handle downloads itself: http(s) ones are handed to an outside app.
        getBridge().getWebView().setDownloadListener((url, ua, cd, mt, len) -> {
            Uri u = Uri.parse(url);
            String scheme = u.getScheme();
            // Other schemes, such as data: or blob: links, are dropped without action.
            if (!"https".equals(scheme) && !"http".equals(scheme)) return;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, u));
            } catch (ActivityNotFoundException ignored) { /* no app to handle it */ }
        });
        openFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openFromIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
        SydeLinMessagingService.clearOverflow(this);
        TpWidgets.refreshAll(this);

        // App lock: only gate when the user opted in. First resume of the process always locks;
        // otherwise only after more than 2 min away.
        SharedPreferences p = BiometricPlugin.prefs(this);
        if (p.getBoolean(BiometricPlugin.P_APP_LOCK, false)) {
            // Example with the lock on and unlocked true: back after 90 seconds, elapsed is false
            // and nothing shows. Back after 150 seconds, it is past 120000 ms and the overlay
            // appears.
            boolean elapsed = backgroundedAt == 0L
                    || (SystemClock.elapsedRealtime() - backgroundedAt) > LOCK_AFTER_MS;
            boolean shouldLock = !unlocked || elapsed;
            if (shouldLock) {
                // Cleared so that only a passed prompt or markUnlocked lets a later resume skip
                // the lock.
                unlocked = false;
                showLock();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        inForeground = false;
        // Don't treat our own biometric prompt coming up as the user leaving the app.
        if (!prompting) backgroundedAt = SystemClock.elapsedRealtime();
    }

    /** Navigate the shell if the launch intent carries a site-relative path or an
     *  https://sydelin.com link. Only same-origin targets are loaded, so an intent can't point
     *  the WebView offsite. */
    private void openFromIntent(Intent intent) {
        if (intent == null) return;
        String path = intent.getStringExtra(EXTRA_URL);
        intent.removeExtra(EXTRA_URL); // don't re-navigate on rotation / recreation
        // Needs exactly one leading slash: "/orders" loads the site root plus "/orders", while
        // "//host/x" or "orders" fall through to the link check.
        if (path != null && path.startsWith("/") && !path.startsWith("//")) {
            getBridge().getWebView().loadUrl(SITE + path);
            return;
        }
        Uri data = intent.getData();
        // The host must match exactly, so subdomains and plain http links are ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction())
                && data != null && "https".equals(data.getScheme())
                && "sydelin.com".equals(data.getHost())) {
            intent.setData(null); // consume so rotation doesn't reload it
            getBridge().getWebView().loadUrl(data.toString());
        }
    }

    private void showLock() {
        if (lockView == null) {
            LinearLayout lv = new LinearLayout(this);
            lv.setOrientation(LinearLayout.VERTICAL);
            lv.setGravity(Gravity.CENTER);
            lv.setBackgroundColor(Color.parseColor("#050505"));
            // Clickable so touches land on the overlay and not on the WebView underneath.
            lv.setClickable(true);

            ImageView icon = new ImageView(this);
            icon.setImageResource(R.mipmap.ic_launcher_round);
            // 88 density-independent pixels converted to pixels; the text padding is a quarter of
            // that.
            int size = (int) (88 * getResources().getDisplayMetrics().density);
            lv.addView(icon, new LinearLayout.LayoutParams(size, size));

            TextView msg = new TextView(this);
            msg.setText("SydeLin is locked");
            msg.setTextColor(Color.WHITE);
            msg.setTextSize(18);
            int pad = size / 4;
            msg.setPadding(0, pad, 0, pad);
            lv.addView(msg);

            Button btn = new Button(this);
            btn.setText("Unlock");
            btn.setOnClickListener(v -> promptUnlock());
            lv.addView(btn);

            lockView = lv;
            addContentView(lv, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        lockView.setVisibility(View.VISIBLE);
        // Puts the overlay above any views added after it.
        lockView.bringToFront();
        promptUnlock();
    }

    private void promptUnlock() {
        // Guards against a second prompt when showLock and the Unlock button both fire.
        if (prompting) return;
        BiometricPrompt.PromptInfo.Builder b = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock SydeLin");
        int auth;
        // API 30+ pairs strong biometrics with the device credential. API 29 pairs weak biometrics
        // with it, since strong plus credential isn't supported there. Below 29 only biometrics
        // are allowed, with a Cancel button, which BiometricPrompt requires when no device
        // credential is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            auth = Authenticators.BIOMETRIC_STRONG | Authenticators.DEVICE_CREDENTIAL;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            auth = Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL;
        } else {
            auth = Authenticators.BIOMETRIC_WEAK;
            b.setNegativeButtonText("Cancel");
        }
        b.setAllowedAuthenticators(auth);
        // No usable authenticator: the lock can't be passed, so reveal the app instead.
        if (BiometricManager.from(this).canAuthenticate(auth) != BiometricManager.BIOMETRIC_SUCCESS) {
            hideLock();
            return;
        }
        prompting = true;
        new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    prompting = false;
                    hideLock();
                }
                @Override public void onAuthenticationError(int code, CharSequence err) {
                    // Leave the lock screen up with its Unlock button; don't auto-loop.
                    prompting = false;
                }
            }).authenticate(b.build());
    }

    private void hideLock() {
        // unlocked stays true for the process, so a later resume locks again only after time away.
        unlocked = true;
        if (lockView != null) lockView.setVisibility(View.GONE);
    }

    /** Called by BiometricPlugin after a successful prompt turns app lock on. */
    static void markUnlocked() {
        unlocked = true;
    }
}
