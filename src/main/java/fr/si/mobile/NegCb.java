/*
 * Handles the prompt's Mot de passe button by reporting cancel to the page under the request id.
 */
package fr.si.mobile;

import android.content.DialogInterface;

public class NegCb implements DialogInterface.OnClickListener {
    private MainActivity a; private String id;
    public NegCb(MainActivity a, String id) { this.a = a; this.id = id; }
    @Override public void onClick(DialogInterface d, int w) { a.nativeCb(id, "cancel"); }
}
