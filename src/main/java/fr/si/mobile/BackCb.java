/*
 * Receives the JSON-encoded result of the back-press script from MainActivity.onBackPressed.
 */
package fr.si.mobile;

import android.webkit.ValueCallback;

// Bouton retour : si la page web n'a pas traité le retour, on revient dans
// l'historique du WebView ou on ferme l'app.
public class BackCb implements ValueCallback<String> {
    private MainActivity a;
    public BackCb(MainActivity a) { this.a = a; }
    @Override public void onReceiveValue(String handled) {
        // Only the literal true counts as handled; anything else triggers the fallback.
        if (!"true".equals(handled)) a.backFallback();
    }
}
