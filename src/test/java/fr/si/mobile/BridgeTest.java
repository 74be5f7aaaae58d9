/*
 * Exercises the JavaScript interface that MainActivity registers on its WebView under the name
 * "Android", calling it directly as a page would and checking the effects through Robolectric
 * shadows: clipboard, window bar colours and light flags, notification permission, alarm-backed
 * reminders, and base64 file reads and writes. Each test gets a freshly set-up activity from the
 * field initialisers, so alarms, colours and files only carry over within one test. Files live in
 * a JUnit temporary folder and are addressed by file: URIs.
 */
package fr.si.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * setup() takes the activity through create, start and resume, so the WebView and its bridge
     * exist before the next field reads them; the field order matters.
     */
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge b = (Bridge) shadowOf(a.web).getJavascriptInterface("Android");

    /**
     * Uses the default charset and the padded standard alphabet, which is the form the bridge's
     * write and read methods are expected to take and return.
     */
    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes()); }

    @Test public void copyToClipboard() {
        b.copy("abc");
        ClipData cd = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("SI Mobile", cd.getDescription().getLabel());
        assertEquals("abc", cd.getItemAt(0).getText());
    }

    @Test public void barsTakeTheColour() {
        Window w = a.getWindow();
        // Mask of the two light-bar bits, so the assertions ignore any other visibility flags on
        // the decor view.
        int light = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        b.setBars("#FFFFFF", true);
        assertEquals(0xFFFFFFFF, w.getStatusBarColor());
        assertEquals(0xFFFFFFFF, w.getNavigationBarColor());
        assertEquals(light, w.getDecorView().getSystemUiVisibility() & light);
        b.setBars("#102030", false);
        assertEquals(0xFF102030, w.getNavigationBarColor());
        assertEquals(0, w.getDecorView().getSystemUiVisibility() & light);
        // An unparsable colour must leave the whole call without effect: the colour stays
        // 0xFF102030 and the light flags stay cleared from the false call above, even though this
        // call passes true.
        b.setBars("pas une couleur", true);
        assertEquals(0xFF102030, w.getStatusBarColor());
        assertEquals(0, w.getDecorView().getSystemUiVisibility() & light);
    }

    @Test public void notificationPermission() {
        b.askNotif();
        // Request code 11 is what the bridge is expected to use for the notification permission.
        assertEquals(11, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{ "android.permission.POST_NOTIFICATIONS" },
            shadowOf(a).getLastRequestedPermission().requestedPermissions);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(b.notifEnabled());
        shadowOf(nm).setNotificationsEnabled(true);
        assertTrue(b.notifEnabled());
    }

    /**
     * A is one second in the past, B one minute ahead and C two minutes ahead, so a bridge that
     * skips past times arms 3 - 1 = 2 alarms.
     */
    String reminders(long now) {
        return "[{\"at\":" + (now - 1000) + ",\"title\":\"A\",\"text\":\"a\"},"
            + "{\"at\":" + (now + 60000) + ",\"title\":\"B\",\"text\":\"b\"},"
            + "{\"at\":" + (now + 120000) + ",\"title\":\"C\",\"text\":\"c\"}]";
    }

    @Test public void remindersArmAndNotify() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals(2, b.setReminders(reminders(now)));
        List<ScheduledAlarm> al = shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, al.size());
        // The shadow's list order isn't relied on; B's alarm is picked by its trigger time of now
        // + 60000.
        ScheduledAlarm first = al.get(0).getTriggerAtMs() == now + 60000 ? al.get(0) : al.get(1);
        // B, the second entry of the array, is expected to carry request code 1.
        assertEquals(1, shadowOf(first.operation).getRequestCode());
        first.operation.send();
        // Idling the main looper lets whatever the fired intent starts run and post its
        // notification before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // B's notification is expected under id 1001, on the "rappels" channel.
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("B", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("b", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("rappels", n.getChannelId());
        // The icon is looked up by name, so a drawable missing from the package fails here instead
        // of passing on a 0 id.
        int icon = a.getResources().getIdentifier("ic_notif", "drawable", "fr.si.mobile");
        assertNotEquals(0, icon);
        assertEquals(icon, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void badJsonCancelsAndArmsNone() {
        b.setReminders(reminders(System.currentTimeMillis()));
        // Invalid JSON must return 0 and also cancel the two alarms armed by the line above,
        // leaving nothing scheduled.
        assertEquals(0, b.setReminders("pas du json"));
        assertTrue(shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test public void readAndWriteAFile() throws Exception {
        File f = tmp.newFile("f.txt");
        String u = Uri.fromFile(f).toString();
        assertTrue(b.writeUri(u, b64("hello world")));
        // Writing "hi" over "hello world" must truncate: the file ends as exactly "hi", not "hillo
        // world".
        assertTrue(b.writeUri(u, b64("hi")));
        assertEquals("hi", new String(Files.readAllBytes(f.toPath())));
        assertEquals(b64("hi"), b.readUri(u));
    }

    @Test public void fileFailures() throws Exception {
        File f = tmp.newFile("f.txt");
        String u = Uri.fromFile(f).toString();
        // "A" is not valid base64, so the write is refused and returns false.
        assertFalse(b.writeUri(u, "A"));
        String absent = Uri.fromFile(new File(tmp.getRoot(), "absent/f.txt")).toString();
        assertFalse(b.writeUri(absent, b64("x")));
        // Reading a file whose folder does not exist gives an empty string, not an exception.
        assertEquals("", b.readUri(absent));
    }
}
