/*
 * Maps requests for the appassets.androidplatform.net host onto files under assets/www and hands
 * every other navigation to an external app. shouldInterceptRequest returns null for other hosts
 * or missing assets, leaving those requests to the WebView itself.
 */
package fr.si.mobile;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

// Sert l'application depuis https://appassets.androidplatform.net/ : les fichiers
// du paquet (assets/www/) sont servis comme une vraie page https. Les autres
// liens s'ouvrent dans une application externe.
public class Client extends WebViewClient {
    private MainActivity a;
    public Client(MainActivity a) { this.a = a; }
    /**
     * Picks the type by suffix; anything unlisted, including .json, .jpg or .woff, is served as
     * application/json.
     */
    public static String mime(String p) {
        return p.endsWith(".html") ? "text/html" :
               p.endsWith(".js") ? "text/javascript" :
               p.endsWith(".css") ? "text/css" :
               p.endsWith(".png") ? "image/png" :
               p.endsWith(".svg") ? "image/svg+xml" : "application/json";
    }
    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        if (!"appassets.androidplatform.net".equals(u.getHost())) return null;
        String path = u.getPath();
        // Strips the leading slash, so /css/a.css opens www/css/a.css, and the root path serves
        // index.html.
        String f = (path == null || path.equals("/")) ? "index.html" : path.substring(1);
        try { return new WebResourceResponse(mime(f), "UTF-8", a.getAssets().open("www/" + f)); }
        catch (Exception e) { return null; }
    }
    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        // Returning false keeps app-host links inside the WebView; returning true below stops the
        // load even when no app can open the link.
        if ("appassets.androidplatform.net".equals(u.getHost())) return false;
        try { Intent i = new Intent(Intent.ACTION_VIEW, u); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); a.startActivity(i); }
        catch (Exception e) { }
        return true;
    }
}
