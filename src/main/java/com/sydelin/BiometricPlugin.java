/*
 * Biometric gate for two features: fingerprint sign-in and an app-lock flag that MainActivity
 * reads on resume. Sign-in keeps a device id and secret as AES-GCM ciphertext in the "tp_bio"
 * preferences. enableSignIn and signIn set up a cipher on the Keystore key and hand it to prompt,
 * which shows a strong-biometric prompt bound to that cipher; only after the scan succeeds does
 * the callback run doFinal. The ciphertext and IV are saved together and needed together, and
 * clearSignIn removes both along with the key. Every plugin method first checks the page origin.
 */
package com.sydelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Fingerprint sign-in and optional app lock.
 *
 * Sign-in stores the account's device id and secret encrypted with a Keystore key that can only
 * be used after a strong-biometric scan, and that is invalidated if a new fingerprint is enrolled.
 *
 * App lock is auth-on-resume: MainActivity re-locks the shell after 2 minutes backgrounded.
 */
@CapacitorPlugin(name = "TPBiometric")
public class BiometricPlugin extends Plugin {

    /**
     * Preference file shared with MainActivity, which reads the app lock flag through prefs and
     * P_APP_LOCK.
     */
    static final String PREFS = "tp_bio";
    static final String P_APP_LOCK = "app_lock";
    static final String P_CT = "ct";   // base64 ciphertext of {"deviceId":...,"secret":...}
    /**
     * Base64 GCM IV taken from the encrypting cipher; signIn needs it to rebuild the decryption
     * parameters.
     */
    static final String P_IV = "iv";
    /**
     * Alias of the single Keystore entry. createKey, deleteKey and signIn all address it, so there
     * is at most one sign-in key.
     */
    static final String KEY_ALIAS = "tp_signin_key";

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Live strong-biometric availability: enrolled + hardware present + not locked out. */
    static boolean strongAvailable(Context ctx) {
        // Returns false for missing hardware, nothing enrolled, lockout and any other non-success
        // status.
        return BiometricManager.from(ctx)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            == BiometricManager.BIOMETRIC_SUCCESS;
    }

    @PluginMethod
    public void status(PluginCall call) {
        if (!TpOrigin.isSite(this)) { call.reject("Not allowed from this page"); return; }
        Context ctx = getContext();
        SharedPreferences p = prefs(ctx);
        JSObject ret = new JSObject();
        ret.put("available", strongAvailable(ctx));
        // Reports sign-in as enabled from the stored ciphertext alone; whether the key still works
        // only shows when signIn runs.
        ret.put("signInEnabled", p.contains(P_CT));
        ret.put("appLock", p.getBoolean(P_APP_LOCK, false));
        call.resolve(ret);
    }

    /** Store the account secret behind a fingerprint-gated key. A fresh key replaces any
     *  previous one. */
    @PluginMethod
    public void enableSignIn(PluginCall call) {
        if (!TpOrigin.isSite(this)) { call.reject("Not allowed from this page"); return; }
        final String deviceId = call.getString("deviceId");
        final String secret = call.getString("secret");
        if (deviceId == null || secret == null) { call.reject("Missing key"); return; }
        try {
            // Any earlier key is removed before a new one is generated, so previously stored
            // ciphertext can't be decrypted from this point on.
            deleteKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Initialising for encryption lets the Keystore choose a fresh IV, read back with
            // getIV after the scan. doFinal on this key only works once the prompt has
            // authenticated the cipher.
            cipher.init(Cipher.ENCRYPT_MODE, createKey());
            prompt(call, "Turn on fingerprint sign-in", "Confirm with your fingerprint", cipher, result -> {
                try {
                    Cipher c = result.getCryptoObject().getCipher();
                    JSONObject blob = new JSONObject();
                    blob.put("deviceId", deviceId);
                    blob.put("secret", secret);
                    // Both values go into one JSON object, so they are encrypted and later
                    // recovered as a unit.
                    byte[] ct = c.doFinal(blob.toString().getBytes(StandardCharsets.UTF_8));
                    prefs(getContext()).edit()
                        .putString(P_CT, Base64.encodeToString(ct, Base64.NO_WRAP))
                        .putString(P_IV, Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
                        .apply();
                    call.resolve();
                } catch (Exception e) {
                    call.reject("Couldn't save fingerprint sign-in", e);
                }
            });
        } catch (Exception e) {
            // Key generation or cipher setup failures land here, before any prompt is shown.
            call.reject("Fingerprint isn't available on this phone", e);
        }
    }

    /** Decrypt the stored secret behind a fingerprint prompt and hand it to the web layer. A
     *  permanently-invalidated or missing key means the fingerprints changed: sign-in is cleared
     *  and the caller gets "invalidated". */
    @PluginMethod
    public void signIn(PluginCall call) {
        if (!TpOrigin.isSite(this)) { call.reject("Not allowed from this page"); return; }
        SharedPreferences p = prefs(getContext());
        String ct = p.getString(P_CT, null);
        String iv = p.getString(P_IV, null);
        // Both values are needed; if either is missing, sign-in was never enabled or has been
        // cleared.
        if (ct == null || iv == null) { call.reject("not_enabled"); return; }
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            SecretKey key = (SecretKey) ks.getKey(KEY_ALIAS, null);
            // A missing key takes the invalidated path, so a blob without its key is cleared the
            // same way as after a fingerprint change.
            if (key == null) throw new KeyPermanentlyInvalidatedException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit GCM tag with the stored IV. If enrollment changed, init throws
            // KeyPermanentlyInvalidatedException, which is handled below.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            prompt(call, "Sign in to SydeLin", "Use your fingerprint", cipher, result -> {
                try {
                    Cipher c = result.getCryptoObject().getCipher();
                    // Decryption also checks the GCM tag, so altered ciphertext or IV fails here
                    // and is rejected below.
                    byte[] plain = c.doFinal(Base64.decode(ct, Base64.NO_WRAP));
                    JSONObject blob = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                    JSObject ret = new JSObject();
                    ret.put("deviceId", blob.getString("deviceId"));
                    ret.put("secret", blob.getString("secret"));
                    call.resolve(ret);
                } catch (Exception e) {
                    call.reject("Couldn't read fingerprint sign-in", e);
                }
            });
        } catch (KeyPermanentlyInvalidatedException e) {
            // After this, status reports signInEnabled as false and the user must enable sign-in
            // again.
            clearSignIn();
            call.reject("invalidated");
        } catch (Exception e) {
            call.reject("Fingerprint sign-in failed", e);
        }
    }

    /** Forget fingerprint sign-in: delete the key (rendering stored ciphertext useless) and drop
     *  the blob. */
    @PluginMethod
    public void disableSignIn(PluginCall call) {
        if (!TpOrigin.isSite(this)) { call.reject("Not allowed from this page"); return; }
        clearSignIn();
        call.resolve();
    }

    /** Toggle app lock; the shell re-locks on resume when enabled. Turning it on prompts once so
     *  the user proves a fingerprint works. */
    @PluginMethod
    public void setAppLock(PluginCall call) {
        if (!TpOrigin.isSite(this)) { call.reject("Not allowed from this page"); return; }
        // getBoolean may yield null; Boolean.TRUE.equals treats that as false, so anything other
        // than true turns the lock off.
        boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        if (!on) {
            // Turning the lock off needs no prompt.
            prefs(getContext()).edit().putBoolean(P_APP_LOCK, false).apply();
            call.resolve();
            return;
        }
        // No cipher here: the prompt only proves a strong biometric works. If it errors or is
        // cancelled, the flag stays off.
        prompt(call, "Turn on app lock", "Confirm with your fingerprint", null, result -> {
            prefs(getContext()).edit().putBoolean(P_APP_LOCK, true).apply();
            // The user just authenticated, so the shell counts as unlocked.
            MainActivity.markUnlocked();
            call.resolve();
        });
    }

    /**
     * Success path only; prompt itself handles errors by rejecting the call.
     */
    private interface OnOk {
        void run(BiometricPrompt.AuthenticationResult result);
    }

    private void prompt(PluginCall call, String title, String subtitle,
                        Cipher cipher, OnOk onSuccess) {
        // BiometricPrompt is built and shown on the UI thread against a FragmentActivity; the
        // plugin call may arrive on another thread.
        final FragmentActivity act = getActivity();
        act.runOnUiThread(() -> {
            BiometricPrompt bp = new BiometricPrompt(act, ContextCompat.getMainExecutor(act),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        onSuccess.run(result);
                    }
                    @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // User cancel and the negative button both report "cancelled"; other
                        // errors pass the system message through.
                        call.reject(errorCode == BiometricPrompt.ERROR_USER_CANCELED
                            || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                            ? "cancelled" : errString.toString());
                    }
                });
            // A negative button is required when only biometric authenticators are allowed.
            // BIOMETRIC_STRONG matches what the key demands.
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText("Cancel")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
            // With a cipher, the result hands it back authenticated; without one, the plain
            // overload is used.
            if (cipher != null) bp.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
            else bp.authenticate(info);
        });
    }

    /** A Keystore AES key that requires strong-biometric auth per use and dies if a new
     *  fingerprint is enrolled. The API 24 and API 30 builder calls are version-gated. */
    private SecretKey createKey() throws Exception {
        // 256-bit AES-GCM with no padding. Each use of the key needs user authentication.
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24, enrolling a new fingerprint permanently invalidates the key, which
            // signIn turns into the "invalidated" result.
            b.setInvalidatedByBiometricEnrollment(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Timeout 0 with strong biometric means every operation needs its own authentication,
            // and only a strong biometric counts.
            b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(b.build());
        return kg.generateKey();
    }

    /**
     * Errors, including there being no entry, are swallowed so callers can call this
     * unconditionally.
     */
    private void deleteKey() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(KEY_ALIAS);
        } catch (Exception ignored) { /* no key to remove */ }
    }

    private void clearSignIn() {
        deleteKey();
        // Both entries are removed together, so status and signIn never see one without the other.
        prefs(getContext()).edit().remove(P_CT).remove(P_IV).apply();
    }
}
