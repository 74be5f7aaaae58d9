/*
 * Stand-in for the phone's fingerprint sensor, which Robolectric lacks: a shadow of BiometricPrompt
 * that keeps the crypto object, executor and callback handed to authenticate. touch() completes the
 * callback with a result carrying that crypto object; error() reports a sensor error. The prompt's
 * own buttons stay the prompt's. Enabled with @Config(shadows = FingerprintSensorShadow.class).
 */
package fr.si.mobile.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BiometricPrompt.class)
public class FingerprintSensorShadow {
    @RealObject BiometricPrompt real;
    public static BiometricPrompt prompt;
    static CryptoObject crypto; static Executor executor; static AuthenticationCallback callback;

    @Implementation
    protected void authenticate(CryptoObject c, CancellationSignal s, Executor e, AuthenticationCallback cb) {
        prompt = real; crypto = c; executor = e; callback = cb;
    }

    public static void touch() {
        AuthenticationResult r = ReflectionHelpers.callConstructor(AuthenticationResult.class,
            ClassParameter.from(CryptoObject.class, crypto),
            ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        executor.execute(() -> callback.onAuthenticationSucceeded(r));
    }

    public static void error(int code, String msg) {
        executor.execute(() -> callback.onAuthenticationError(code, msg));
    }
}
