/*
 * Finishes a biometric vault operation once the prompt succeeds: it runs the authenticated cipher
 * over the held bytes and reports to the page through MainActivity.nativeCb under the caller's id.
 * The page receives cancel on a prompt error, err on any failure, or ok: followed by the payload.
 */
package fr.si.mobile;

import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import javax.crypto.Cipher;

// Empreinte reconnue : on chiffre (mode 2, renvoie IV et texte chiffré) ou on
// déchiffre avec la clé du Keystore Android.
public class BioCb extends BiometricPrompt.AuthenticationCallback {
    private MainActivity a; private String id; private int mode; private byte[] data;
    public BioCb(MainActivity a, String id, int mode, byte[] data) {
        this.a = a; this.id = id; this.mode = mode; this.data = data;
    }
    @Override public void onAuthenticationError(int code, CharSequence msg) { a.nativeCb(id, "cancel"); }
    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult res) {
        try {
            Cipher c = res.getCryptoObject().getCipher();
            byte[] out = c.doFinal(data);
            StringBuilder sb = new StringBuilder("ok:");
            // Mode 2 is enrollment, which encrypts; the page must keep both base64 parts, IV
            // first, to decrypt later.
            if (mode == 2) {
                sb.append(Base64.encodeToString(c.getIV(), Base64.NO_WRAP));
                sb.append(":").append(Base64.encodeToString(out, Base64.NO_WRAP));
            } else {
                sb.append(new String(out, "UTF-8"));
            }
            a.nativeCb(id, sb.toString());
        } catch (Throwable t) { a.nativeCb(id, "err"); }
    }
}
