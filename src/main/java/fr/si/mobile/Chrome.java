/*
 * Connects the WebView's file inputs and camera requests to the activity. A file chooser stores
 * the page's callback in MainActivity.fileCb and starts the system picker with request code 1;
 * onActivityResult later converts the result with uris and completes that callback. Camera
 * permission requests go to MainActivity.handlePermission.
 */
package fr.si.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// Sélecteur de fichiers et appareil photo pour l'HTML du site (<input type="file">).
public class Chrome extends WebChromeClient {
    private MainActivity a;
    public Chrome(MainActivity a) { this.a = a; }
    public static Uri[] uris(int code, Intent data) {
        if (code != Activity.RESULT_OK || data == null) return null;
        ClipData cd = data.getClipData();
        // Multiple selections arrive as ClipData, a single pick through getData; a cancelled or
        // empty result yields null.
        if (cd != null && cd.getItemCount() > 0) {
            Uri[] r = new Uri[cd.getItemCount()];
            for (int i = 0; i < r.length; i++) r[i] = cd.getItemAt(i).getUri();
            return r;
        }
        Uri u = data.getData();
        return u != null ? new Uri[]{ u } : null;
    }
    @Override public void onPermissionRequest(PermissionRequest req) { a.handlePermission(req); }
    @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // Only one chooser may be pending, so an earlier callback is completed with null first.
        if (a.fileCb != null) a.fileCb.onReceiveValue(null);
        a.fileCb = cb;
        try {
            Intent i = p.createIntent();
            if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            a.startActivityForResult(i, 1);
            return true;
        } catch (Exception e) {
            a.fileCb = null; return false;
        }
    }
}
