/*
 * Stand-in for the fingerprint sensor's crypto binding. Robolectric's ShadowBiometricPrompt runs
 * the prompt session (authenticateCurrentSessionSuccessfully, ...WithError) but hands back no
 * CryptoObject; this shadow keeps the one the app passed and returns it on success, as the
 * sensor does once it has authorised the key. Registered in robolectric.properties.
 */
package com.sydelin.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = BiometricPrompt.class, minSdk = 28)
public class Fingerprint extends ShadowBiometricPrompt {

    @Implementation
    @Override
    protected void authenticate(CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                AuthenticationCallback callback) {
        super.authenticate(crypto, cancel, executor, new AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(AuthenticationResult result) {
                callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(AuthenticationResult.class,
                        ClassParameter.from(CryptoObject.class, crypto),
                        ClassParameter.from(int.class, result.getAuthenticationType())));
            }
            @Override public void onAuthenticationError(int code, CharSequence message) {
                callback.onAuthenticationError(code, message);
            }
            @Override public void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }
        });
    }
}
