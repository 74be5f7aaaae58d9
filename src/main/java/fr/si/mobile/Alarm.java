/*
 * Receives a reminder alarm broadcast and shows the notification for the reminder index it
 * carries.
 */
package fr.si.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Alarm extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        int i = intent.getIntExtra("i", -1);
        if (i >= 0) Rem.show(c, i);
    }
}
