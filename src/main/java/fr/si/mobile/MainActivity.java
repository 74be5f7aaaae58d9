/*
 * Hosts one full-screen WebView that loads the embedded site from the app-assets host and wires in
 * Client, Chrome and Bridge. It also owns the state that asynchronous steps share: fileCb for page
 * file inputs, permReq for a pending camera request, and pendingId with pendingBytes for pickers
 * opened by Bridge. Picker and permission results return here and go either to the stored WebView
 * callback or to window.__native through callJs.
 */
package fr.si.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

// WebView plein écran qui sert le site embarqué, avec un pont JavaScript
// (Bridge) exposé sous le nom « Android ».
public class MainActivity extends Activity {

    // Transfert de fichiers : <input type="file"> dans l'application, et
    // sauvegarde d'un fichier dans un dossier choisi par l'utilisateur.
    public ValueCallback<Uri[]> fileCb; public PermissionRequest permReq;
    public String pendingId; public byte[] pendingBytes;
    public WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Window w = getWindow();
        w.setStatusBarColor(0xFF0B0D12);
        w.setNavigationBarColor(0xFF0B0D12);

        web = new WebView(this);
        web.setBackgroundColor(0xFF0B0D12);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // The site arrives through Client's intercepted https URLs, so direct file and content
        // access stays off.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);

        web.setWebViewClient(new Client(this));
        web.setWebChromeClient(new Chrome(this));
        // Added before loadUrl so window.Android already exists when the page starts.
        web.addJavascriptInterface(new Bridge(this), "Android");

        setContentView(web);
        web.loadUrl("https://appassets.androidplatform.net/index.html");
    }

    // Bouton retour Android : soit le site gère le retour (window.__back),
    // soit on revient dans l'historique du WebView, soit on ferme.
    @Override public void onBackPressed() {
        // The script yields false when the page defines no __back, so the fallback always runs in
        // that case.
        web.evaluateJavascript("(window.__back?window.__back():false)", new BackCb(this));
    }
    public void backFallback() { if (web.canGoBack()) web.goBack(); else finish(); }

    public void handlePermission(PermissionRequest req) {
        // Grants every requested resource once the app holds CAMERA; otherwise the request waits
        // in permReq for the system dialog.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            req.grant(req.getResources());
        else {
            permReq = req;
            requestPermissions(new String[]{ Manifest.permission.CAMERA }, 10);
        }
    }
    @Override public void onRequestPermissionsResult(int rc, String[] perm, int[] res) {
        if (permReq != null) {
            // permReq is cleared before answering so one request is never granted twice; only the
            // first result entry is checked.
            PermissionRequest r = permReq; permReq = null;
            if (res != null && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
                r.grant(r.getResources()); else r.deny();
        }
    }

    public void callJs(String js) { web.post(new Js(web, js)); }
    public void nativeCb(String id, String ret) {
        callJs("window.__native&&window.__native(" + JSONObject.quote(id) + "," + JSONObject.quote(ret) + ")");
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == 1) {
            // Request code 1 is the WebView chooser started by Chrome; its callback is used once,
            // then cleared.
            if (fileCb != null) { fileCb.onReceiveValue(Chrome.uris(result, data)); fileCb = null; }
        } else {
            // Sélecteurs créés par le site (ouverture / enregistrement) : réponse par JS.
            String u = null;
            if (result == RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    ContentResolver cr = getContentResolver();
                    // Only the read and write bits of the returned flags can be persisted; if this
                    // throws, the URI is still reported.
                    try { cr.takePersistableUriPermission(uri, data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)); }
                    catch (Exception e) { }
                    if (code == 2) {
                        // For a save the URI is reported only after pendingBytes were written;
                        // every code other than 2 reports the picked URI directly.
                        if (pendingBytes != null && Bridge.writeBytes(cr, uri, pendingBytes)) u = uri.toString();
                    } else u = uri.toString();
                }
            }
            // pendingBytes is dropped whatever the outcome, so a stale payload never reaches a
            // later save.
            pendingBytes = null;
            callJs("window.__native&&window.__native(" + JSONObject.quote(pendingId) + "," + JSONObject.quote(u) + ")");
        }
    }
}
