/*
 * Schedules the page's reminders and later turns each fired alarm into a notification. schedule
 * cancels the previous alarms, arms one alarm per future entry using its array index, and stores
 * the whole JSON list in preferences. When an alarm fires, Alarm passes that index to show, which
 * reads the stored list again. The stored list and the armed alarms must therefore always come
 * from the same call.
 */
package fr.si.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

// Planifie des rappels locaux (AlarmManager) à partir de la liste que le site
// lui transmet. Chaque rappel devient une notification à l'heure demandée.
public class Rem {
    /**
     * The index doubles as the PendingIntent request code, so each reminder slot has its own
     * alarm, and a later call for the same index replaces or cancels it.
     */
    public static PendingIntent pi(Context c, int i) {
        Intent it = new Intent(c, Alarm.class);
        it.setAction("fr.si.mobile.REMIND");
        it.putExtra("i", i);
        return PendingIntent.getBroadcast(c, i, it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    public static String stored(Context c) {
        return c.getSharedPreferences("rem", Context.MODE_PRIVATE).getString("j", "[]");
    }
    public static int schedule(Context c, String json) {
        SharedPreferences sp = c.getSharedPreferences("rem", Context.MODE_PRIVATE);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The count saved by the previous call bounds the cancellation, so old indexes 0 to n-1
        // are all cleared even when the new list is shorter.
        int old = sp.getInt("n", 0);
        for (int i = 0; i < old; i++) am.cancel(pi(c, i));
        int n = 0; int armed = 0;
        // Sur Android 12+, l'alarme exacte exige une permission ; sinon on se
        // rabat sur une alarme inexacte.
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
        try {
            JSONArray a = new JSONArray(json); n = a.length();
            long now = System.currentTimeMillis();
            for (int i = 0; i < n; i++) {
                // Each entry needs a numeric at in epoch milliseconds; past times are skipped but
                // keep their index. A missing at throws and ends the loop, leaving earlier entries
                // armed.
                long at = a.getJSONObject(i).getLong("at");
                if (at <= now) continue;
                PendingIntent p = pi(c, i);
                if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
                armed++;
            }
        } catch (Throwable t) { }
        SharedPreferences.Editor ed = sp.edit();
        // The JSON is saved even when parsing failed, with n stored as 0 in that case; n is the
        // array length, not the armed count. For example, three entries with one in the past store
        // n=3 and return 2.
        ed.putString("j", json); ed.putInt("n", n); ed.apply();
        return armed;
    }
    public static void show(Context c, int i) {
        try {
            // An index beyond the stored list throws, and no notification is shown.
            JSONObject o = new JSONArray(stored(c)).getJSONObject(i);
            String title = o.optString("title");
            String text = o.optString("text");
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Recreating an existing channel id keeps the user's settings for that channel.
            nm.createNotificationChannel(new NotificationChannel("rappels", "Rappels", NotificationManager.IMPORTANCE_HIGH));
            int icon = c.getResources().getIdentifier("ic_notif", "drawable", c.getPackageName());
            Intent open = new Intent(c, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(c, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = new Notification.Builder(c, "rappels");
            b.setSmallIcon(icon).setContentTitle(title).setContentText(text)
             .setStyle(new Notification.BigTextStyle().bigText(text))
             .setColor(0xFF000091).setContentIntent(pi).setAutoCancel(true);
            // Ids are the index plus 1000, so a reminder that fires again at the same index
            // replaces its earlier notification.
            nm.notify(1000 + i, b.build());
        } catch (Throwable t) { }
    }
}
