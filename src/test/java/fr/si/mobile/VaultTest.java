/*
 * Covers the bridge's biometric vault: enrolling a secret, decrypting it with the pieces
 * enrollment returns, resetting, and the cancel paths. Before each test the Keystore provider from
 * the stubs is registered and only then is the activity built, so an AndroidKeyStore provider
 * exists whenever the app looks for one. The fingerprint shadow named in @Config keeps the
 * prompt's callback, so touch() or error() can finish an authentication. Answers are read back
 * from the last window.__native call on the WebView.
 */
package fr.si.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import fr.si.mobile.stubs.AndroidKeyStoreStub;
import fr.si.mobile.stubs.FingerprintSensorShadow;

import java.security.Security;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FingerprintSensorShadow.class)
public class VaultTest {
    MainActivity a; Bridge b;

    // Côté hôte : le téléphone fournit son Keystore.
    @Before public void setUp() {
        // If a provider with this name is already installed, addProvider adds nothing and returns
        // -1, so tests after the first keep using the first instance.
        Security.addProvider(new AndroidKeyStoreStub());
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        b = (Bridge) shadowOf(a.web).getJavascriptInterface("Android");
    }

    // Ce que la page reçoit par window.__native(id, …).
    String answer(String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(a.web).getLastEvaluatedJavascript();
        // Takes the text after "__native(" (9 characters) up to the final closing parenthesis and
        // parses it as a JSON array, which unquotes the id and value.
        JSONArray args = new JSONArray("[" + js.substring(js.lastIndexOf("__native(") + 9, js.length() - 1) + "]");
        assertEquals(id, args.getString(0));
        return args.getString(1);
    }

    String enroll(String secret) throws Exception {
        b.bioEnroll("e", secret);
        FingerprintSensorShadow.touch();
        return answer("e");
    }

    @Test public void enrollDecryptReset() throws Exception {
        assertTrue(b.bioAvailable());
        String r = enroll("mon secret");
        // Enrollment answers "ok:" followed by two base64 parts, which are handed back to
        // bioDecrypt as p[1] and p[2].
        assertTrue(r, r.matches("ok:[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        String[] p = r.split(":");
        b.bioDecrypt("d1", p[1], p[2]);
        FingerprintSensorShadow.touch();
        assertEquals("ok:mon secret", answer("d1"));
        b.bioReset();
        b.bioDecrypt("d2", p[1], p[2]);
        // After a reset, decrypting answers "invalid" without any touch, so no prompt has to
        // complete for that answer.
        assertEquals("invalid", answer("d2"));
    }

    @Test public void badBase64IsInvalid() throws Exception {
        String[] p = enroll("x").split(":");
        // "A" is not valid base64, so decrypting answers "invalid".
        b.bioDecrypt("d", "A", p[2]);
        assertEquals("invalid", answer("d"));
    }

    @Test public void sensorErrorOrPasswordButtonCancels() throws Exception {
        b.bioEnroll("e1", "x");
        // A sensor error such as lockout reaches the page as "cancel".
        FingerprintSensorShadow.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "lockout");
        assertEquals("cancel", answer("e1"));
        b.bioEnroll("e2", "x");
        // Bouton « Mot de passe » du prompt, tel que le système le signale.
        Object receiver = ReflectionHelpers.getField(FingerprintSensorShadow.prompt, "mBiometricServiceReceiver");
        // Calls the real prompt's own dismissal handler with the negative-button reason, so the
        // prompt itself turns it into the callback the app receives.
        ReflectionHelpers.callInstanceMethod(receiver, "onDialogDismissed",
            ClassParameter.from(int.class, BiometricPrompt.DISMISSED_REASON_NEGATIVE));
        assertEquals("cancel", answer("e2"));
    }
}
