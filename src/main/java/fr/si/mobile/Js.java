/*
 * Runnable posted by MainActivity.callJs to evaluate one script on the WebView, ignoring its
 * result.
 */
package fr.si.mobile;

import android.webkit.WebView;

// Évaluation JavaScript confiée à l'UI.
public class Js implements Runnable {
    private WebView w; private String js;
    public Js(WebView w, String js) { this.w = w; this.js = js; }
    @Override public void run() { w.evaluateJavascript(js, null); }
}
