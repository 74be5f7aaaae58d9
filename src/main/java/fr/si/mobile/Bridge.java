/*
 * Exposes native services to the page's JavaScript: clipboard, system bar colours, a biometric
 * vault, reminder notifications and file access through content URIs. Methods that change the UI
 * or show prompts build a Ui task and post it with runOnUiThread, because JavaScript interface
 * calls do not arrive on the main thread. Asynchronous answers come back through window.__native
 * with the id the page supplied, while simple queries return directly. pendingId and pendingBytes
 * are shared with MainActivity.onActivityResult, which completes the file pickers.
 */
package fr.si.mobile;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

// Pont JavaScript -> Android, exposé au site sous window.Android.
public class Bridge {
    private MainActivity a;
    public Bridge(MainActivity a) { this.a = a; }

    /**
     * Tries truncating mode wt first so a shorter payload leaves no old tail bytes; if that
     * attempt throws, it retries with plain w. It returns false only when both attempts throw.
     */
    public static boolean writeBytes(ContentResolver r, Uri u, byte[] d) {
        try (OutputStream os = r.openOutputStream(u, "wt")) { os.write(d); return true; }
        catch (Exception e) { }
        try (OutputStream os = r.openOutputStream(u, "w")) { os.write(d); return true; }
        catch (Exception e) { return false; }
    }

    @JavascriptInterface public void copy(String t) {
        try {
            ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("SI Mobile", t));
        } catch (Exception e) { }
    }
    @JavascriptInterface public boolean isApp() { return true; }

    // --- Barres système : couleur donnée par le site, icônes sombres si
    // light est vrai. ---
    @JavascriptInterface public void setBars(String hex, boolean light) {
        // Ui code 1 runs bars(); hex must be a colour that Color.parseColor accepts, otherwise
        // nothing changes.
        Ui t = new Ui(a, 1); t.value = hex; t.flag = light; a.runOnUiThread(t);
    }

    // --- Coffre biométrique : clé AES du Keystore Android, empreinte exigée
    // à chaque usage. ---
    @JavascriptInterface public boolean bioAvailable() {
        try {
            BiometricManager bm = a.getSystemService(BiometricManager.class);
            return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
              == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Throwable t) { return false; }
    }
    @JavascriptInterface public void bioReset() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // Deleting the entry discards the key, so any ciphertext the page kept can no longer
            // be decrypted.
            ks.load(null); ks.deleteEntry("si_vault");
        } catch (Throwable t) { }
    }
    @JavascriptInterface public void bioEnroll(String id, String pass) {
        // Ui code 2 runs enroll(), which creates a new key and encrypts pass; the outcome reaches
        // the page through window.__native(id, ...).
        Ui t = new Ui(a, 2); t.id = id; t.value = pass; a.runOnUiThread(t);
    }
    @JavascriptInterface public void bioDecrypt(String id, String iv, String ct) {
        // Any Ui code other than 1, 2 or 4 runs decrypt(); iv and ct are the two base64 parts that
        // enrollment returned.
        Ui t = new Ui(a, 3); t.id = id; t.value = iv; t.cipherText = ct; a.runOnUiThread(t);
    }

    // --- Notifications de rappel : demande la permission
    // POST_NOTIFICATIONS sur Android 13+. ---
    @JavascriptInterface public void askNotif() { a.runOnUiThread(new Ui(a, 4)); }
    @JavascriptInterface public boolean notifEnabled() {
        try { return ((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
                  .areNotificationsEnabled(); }
        catch (Throwable t) { return false; }
    }

    // --- Rappels : le site planifie des notifications locales. ---
    @JavascriptInterface public int setReminders(String json) { return Rem.schedule(a, json); }

    // --- Lecture / écriture d'un fichier (URI) choisi par l'utilisateur,
    // contenu échangé en base64. ---
    @JavascriptInterface public String readUri(String uriStr) {
        try (InputStream is = a.getContentResolver().openInputStream(Uri.parse(uriStr))) {
            // Reads the whole stream into memory before encoding; any failure, including a lost
            // URI permission, yields an empty string rather than null.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            return Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }
    @JavascriptInterface public boolean writeUri(String uriStr, String b64) {
        try {
            // The decoded bytes replace the file's contents; malformed base64 throws and returns
            // false.
            return writeBytes(a.getContentResolver(),
                Uri.parse(uriStr), Base64.decode(b64, Base64.DEFAULT));
        } catch (Exception e) { return false; }
    }

    // --- Fichiers : on ouvre le sélecteur Android ; la réponse revient via
    // __native(id, uriOuNull). ---
    @JavascriptInterface public void pickFile(String id) {
        // Clearing pendingBytes means nothing gets written; request code 3 marks an open, so
        // onActivityResult answers with the picked URI.
        a.pendingId = id; a.pendingBytes = null;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // Persistable grants let onActivityResult keep access, so readUri and writeUri can reuse
        // the URI later.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        a.startActivityForResult(i, 3);
    }
    @JavascriptInterface public void saveFile(String id, String name, String mime, String b64) {
        a.pendingId = id;
        // Bytes are decoded now and held until the result; request code 2 makes onActivityResult
        // write them into the new document and answer with its URI, or with nothing if writing
        // fails.
        a.pendingBytes = Base64.decode(b64, Base64.DEFAULT);
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime);
        i.putExtra(Intent.EXTRA_TITLE, name);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        a.startActivityForResult(i, 2);
    }
}
