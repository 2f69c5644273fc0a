/*
 * Checks the TPBiometric plugin and the app lock through a real MainActivity. Plugin calls go
 * through Host as the page sends them, and each scan is answered through ShadowBiometricPrompt,
 * passed or cancelled as a user would. Before each test the sensor is usable and MainActivity's
 * static unlock state is reset, so one test's result can't decide the next. The sign-in tests
 * enable, use and lose a stored secret. The lock tests send the app to the background and advance
 * the clock to see when the lock returns.
 */
package com.sydelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.sydelin.stubs.Keystore;

import java.security.KeyStore;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {

    /**
     * Error code given to the prompt for a cancelled scan; the plugin answers it with "cancelled".
     */
    private static final int USER_CANCELED = 10;
    private ActivityController<MainActivity> c;
    private MainActivity a;

    @Before
    public void fingerprintEnrolled() {
        Keystore.install();
        // Both fields are static, so without this reset a test could start with the unlock state
        // or away time an earlier test left.
        ReflectionHelpers.setStaticField(MainActivity.class, "unlocked", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "backgroundedAt", 0L);
        sensor(true);
    }

    /**
     * Sets what the shadowed BiometricManager reports as usable; both status and the lock follow
     * it.
     */
    private void sensor(boolean usable) {
        ShadowBiometricManager m = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        m.setCanAuthenticate(usable);
    }

    private void start() {
        c = Host.start(Host.launcher());
        a = c.get();
    }

    /** Waits for the prompt, then passes it or cancels it as the user would. */
    private void scan(boolean pass) throws Exception {
        // The prompt may appear only after work off the main thread. This polls up to 500 times,
        // moving the looper 100 ms and sleeping 10 ms each time, so it waits about 5 s of real
        // time at most.
        for (int i = 0; i < 500 && ShadowBiometricPrompt.getCurrentPrompt() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        if (pass) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(USER_CANCELED, "Cancelled");
        // Runs the prompt's callback, so the plugin's answer or the lock change is in place when
        // scan returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject call(String method, JSObject options, Boolean pass) throws Exception {
        String id = Host.post(a, "TPBiometric", method, options);
        // A null pass means the method should answer without any prompt, so none is awaited.
        if (pass != null) scan(pass);
        return Host.answer(a, id);
    }

    private JSONObject status() throws Exception {
        return call("status", new JSObject(), null).getJSONObject("data");
    }

    @Test
    public void statusFollowsTheSensorAndWhatWasStored() throws Exception {
        sensor(false);
        start();
        JSONObject s = status();
        assertFalse(s.getBoolean("available"));
        assertFalse(s.getBoolean("signInEnabled"));
        assertFalse(s.getBoolean("appLock"));
        sensor(true);
        // Any value under P_CT counts as an enabled sign-in; status does not check that it
        // decrypts, so "x" is enough.
        BiometricPlugin.prefs(a).edit().putString(BiometricPlugin.P_CT, "x").commit();
        s = status();
        assertTrue(s.getBoolean("available"));
        assertTrue(s.getBoolean("signInEnabled"));
    }

    @Test
    public void signInGivesBackWhatWasEnabledBehindTheFingerprint() throws Exception {
        start();
        JSObject account = new JSObject().put("deviceId", "dev-1").put("secret", "s3cret");
        assertTrue(call("enableSignIn", account, true).getBoolean("success"));
        // Only the IV's key name may appear among the stored prefs, never the plain secret, which
        // shows that what is kept is encrypted.
        String stored = BiometricPlugin.prefs(a).getAll().toString();
        assertTrue(stored.contains(BiometricPlugin.P_IV));
        assertFalse(stored.contains("s3cret"));

        JSONObject r = call("signIn", new JSObject(), true).getJSONObject("data");
        assertEquals("dev-1", r.getString("deviceId"));
        assertEquals("s3cret", r.getString("secret"));

        // Turning sign-in off needs no scan, and afterwards signIn is refused before any prompt
        // appears.
        assertTrue(call("disableSignIn", new JSObject(), null).getBoolean("success"));
        assertEquals("not_enabled", Host.error(call("signIn", new JSObject(), null)));
    }

    @Test
    public void signInRejectsMissingFieldsCancelledScansAndALostKey() throws Exception {
        start();
        // The secret is missing, so the call fails before any prompt is shown.
        assertEquals("Missing key", Host.error(call("enableSignIn", new JSObject().put("deviceId", "dev-1"), null)));
        JSObject account = new JSObject().put("deviceId", "dev-1").put("secret", "s3cret");
        // A cancelled scan leaves nothing stored, as the status check after it shows.
        assertEquals("cancelled", Host.error(call("enableSignIn", account, false)));
        assertFalse(status().getBoolean("signInEnabled"));

        call("enableSignIn", account, true);
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // With the key gone, signIn fails with "invalidated" without prompting and forgets the
        // stored sign-in, so status turns false.
        ks.deleteEntry(BiometricPlugin.KEY_ALIAS);
        assertEquals("invalidated", Host.error(call("signIn", new JSObject(), null)));
        assertFalse(status().getBoolean("signInEnabled"));
    }

    @Test
    public void appLockTurnsOnAfterOneScanAndOffAtOnce() throws Exception {
        start();
        // Turning the lock on takes a passing scan and a cancelled scan leaves it off; turning it
        // off takes none.
        assertEquals("cancelled", Host.error(call("setAppLock", new JSObject().put("enabled", true), false)));
        assertFalse(status().getBoolean("appLock"));
        assertTrue(call("setAppLock", new JSObject().put("enabled", true), true).getBoolean("success"));
        assertTrue(status().getBoolean("appLock"));
        assertTrue(call("setAppLock", new JSObject().put("enabled", false), null).getBoolean("success"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(status().getBoolean("appLock"));
    }

    /**
     * Depth-first search for the first TextView whose text is exactly the given string; returns
     * null if there is none.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private boolean locked() {
        View msg = find(a.getWindow().getDecorView(), "SydeLin is locked");
        // The lock message can stay in the view tree while hidden, so the lock counts as shown
        // only when the message's parent is visible.
        return msg != null && ((View) msg.getParent()).getVisibility() == View.VISIBLE;
    }

    /**
     * Sends the app to the background, moves the system clock forward by the given seconds and
     * brings the app back, which is when the lock is judged.
     */
    private void away(long seconds) {
        c.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        c.restart().resume();
    }

    @Test
    public void appLockCoversTheAppOnResumeUntilAScanPasses() throws Exception {
        // The pref is set before the activity starts, so the lock covers the very first resume.
        BiometricPlugin.prefs(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(BiometricPlugin.P_APP_LOCK, true).commit();
        start();
        assertTrue(locked());
        assertNotNull(find(a.getWindow().getDecorView(), "Unlock"));
        scan(true);
        assertFalse(locked());

        // After 90 s away there is no lock and no prompt, but 150 s away locks again, so the grace
        // period ends above 90 s and at or below 150 s.
        away(90);
        assertFalse(locked());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        away(150);
        assertTrue(locked());
        // A cancelled scan keeps the cover up.
        scan(false);
        assertTrue(locked());

        // With the sensor unusable, the lock is not applied even after 150 s away.
        sensor(false);
        away(150);
        assertFalse(locked());
    }
}
