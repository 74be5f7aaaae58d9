/*
 * Runs one bridge request on the UI thread, chosen by what: 1 recolours the system bars, 2 enrolls
 * the vault, 4 asks for notification permission and any other value decrypts. Enroll and decrypt
 * prepare an AES-GCM cipher bound to the si_vault Keystore key. prompt then hands that cipher to a
 * biometric prompt, and BioCb finishes the operation and answers the page through window.__native
 * with the same id.
 */
package fr.si.mobile;

import android.graphics.Color;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.view.Window;

import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

public class Ui implements Runnable {
    public MainActivity a; public int what;
    public String id, value, cipherText; public boolean flag;
    public Ui(MainActivity a, int what) { this.a = a; this.what = what; }
    public void bars() {
        try {
            // An unparsable colour throws before any bar changes.
            Window w = a.getWindow(); int c = Color.parseColor(value);
            w.setStatusBarColor(c); w.setNavigationBarColor(c);
            View v = w.getDecorView();
            // Icônes sombres sur les barres claires si flag est vrai.
            v.setSystemUiVisibility(flag
                ? (View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : 0);
        } catch (Exception e) { }
    }
    public void enroll() {
        try {
            KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Generating under the same alias replaces any earlier si_vault key, so ciphertexts
            // from a previous enrollment stop decrypting.
            KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
                "si_vault", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true);
            // With authentication required for every use, the cipher works only after
            // BiometricPrompt succeeds with it as the crypto object.
            kg.init(b.build());
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Init without parameters lets the Keystore choose a fresh IV, which BioCb returns
            // with the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, kg.generateKey());
            prompt(c, value.getBytes("UTF-8"));
        } catch (Throwable t) { a.nativeCb(id, "err"); }
    }
    public void decrypt() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
            java.security.Key k = ks.getKey("si_vault", null);
            // No key means nothing was enrolled or it was reset; any later failure, such as bad
            // base64, also reports invalid.
            if (k == null) { a.nativeCb(id, "invalid"); return; }
            byte[] iv = Base64.decode(value, Base64.DEFAULT);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, iv));
            prompt(c, Base64.decode(cipherText, Base64.DEFAULT));
        } catch (Throwable t) { a.nativeCb(id, "invalid"); }
    }
    public void askNotif() {
        // The request is sent only from API 33 on; its answer arrives in
        // MainActivity.onRequestPermissionsResult.
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            a.requestPermissions(new String[]{ "android.permission.POST_NOTIFICATIONS" }, 11); }
        catch (Throwable t) { }
    }
    public void prompt(Cipher c, byte[] data) {
        Executor ex = a.getMainExecutor();
        BiometricPrompt.Builder pb = new BiometricPrompt.Builder(a)
            .setTitle("Coffre-fort SI Mobile")
            .setSubtitle("Pose ton doigt sur le capteur")
            .setNegativeButton("Mot de passe", ex, new NegCb(a, id));
        BiometricPrompt bp = pb.build();
        // The CancellationSignal is not kept, so the prompt ends only through success, an error,
        // or the negative button, which NegCb reports as cancel.
        bp.authenticate(new BiometricPrompt.CryptoObject(c), new CancellationSignal(),
            ex, new BioCb(a, id, what, data));
        // le résultat arrive par BioCb.onAuthentication(Succeeded|Error)
    }
    @Override public void run() {
        // Any unknown what falls through to decrypt, which is how code 3 from Bridge.bioDecrypt is
        // handled.
        if (what == 1) bars(); else if (what == 2) enroll();
        else if (what == 4) askNotif(); else decrypt();
    }
}
