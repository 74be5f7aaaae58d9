/*
 * Drives MainActivity end to end under Robolectric: launch from the manifest, the back button, the
 * page's file chooser, camera permission for web content, and the bridge's pick and save document
 * flows. Each test plays the page's side with the small fakes below (Cb, Params, Perm). The
 * system's side is played through ShadowActivity: the test takes the next activity started for
 * result and feeds receiveResult an answer for it. Answers meant for the page arrive as JavaScript
 * evaluated on the WebView once the main looper idles, in the exact form nat builds.
 */
package fr.si.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView w = shadowOf(a.web);
    ShadowActivity sa = shadowOf(a);
    Bridge b = (Bridge) w.getJavascriptInterface("Android");
    /**
     * Cast to Chrome so onShowFileChooser and onPermissionRequest can be called as the WebView
     * would.
     */
    Chrome chrome = (Chrome) w.getWebChromeClient();

    // Rôle de la page : ce que reçoivent ses rappels et ses demandes.
    static class Cb implements ValueCallback<Uri[]> {
        /**
         * Every answer is appended, so a size of 1 proves exactly one answer and a null element
         * records a null answer.
         */
        List<Uri[]> got = new ArrayList<>();
        @Override public void onReceiveValue(Uri[] v) { got.add(v); }
    }
    static class Params extends WebChromeClient.FileChooserParams {
        int mode; Params(int mode) { this.mode = mode; }
        /**
         * Only the mode differs between tests; the other answers are fixed.
         */
        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }
    static class Perm extends PermissionRequest {
        /**
         * Starts pending and changes only when the code under test calls grant or deny.
         */
        String state = "pending";
        @Override public Uri getOrigin() { return null; }
        @Override public String[] getResources() { return new String[]{ RESOURCE_VIDEO_CAPTURE }; }
        @Override public void grant(String[] r) { state = "granted"; }
        @Override public void deny() { state = "denied"; }
    }

    static String nat(String id, String v) {
        // The script expected for every answer: window.__native is called only when the page
        // defined it, and both arguments are JSON-quoted so quotes or backslashes stay inside the
        // strings.
        return "window.__native&&window.__native(" + JSONObject.quote(id) + "," + JSONObject.quote(v) + ")";
    }
    /**
     * Answers are posted to the main looper, so it is idled first; otherwise the last evaluated
     * script could still be an older one.
     */
    String lastJs() { shadowOf(Looper.getMainLooper()).idle(); return w.getLastEvaluatedJavascript(); }
    // Réponse du système à la demande de permission en cours.
    void answerPermission(int res) {
        // The permission request shows up as an activity started for result, so the system's
        // answer is delivered as that activity's result, with permission names and grant codes in
        // its extras.
        IntentForResult r = sa.getNextStartedActivityForResult();
        sa.receiveResult(r.intent, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{ Manifest.permission.CAMERA })
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{ res }));
    }

    // Lance l'activité déclarée comme lanceur dans le manifeste, comme Android.
    @Test public void launch() throws Exception {
        // The launcher is resolved through the package manager instead of naming MainActivity, so
        // a manifest launcher pointing elsewhere makes the cast below fail.
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("fr.si.mobile");
        Class<? extends Activity> k = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity m = (MainActivity) Robolectric.buildActivity(k, i).setup().get();
        // The WebView must be the first child of the content view.
        assertSame(m.web, ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0));
        WebSettings s = m.web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        // JavaScript and DOM storage are on while file and content access are off, so the page
        // reaches files only through the bridge.
        assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess());
        // Both bars must start with the dark colour 0xFF0B0D12 before the page sets any.
        assertEquals(0xFF0B0D12, m.getWindow().getStatusBarColor());
        assertEquals(0xFF0B0D12, m.getWindow().getNavigationBarColor());
        String url = shadowOf(m.web).getLastLoadedUrl();
        assertEquals("https://appassets.androidplatform.net/index.html", url);
        assertTrue(((Bridge) shadowOf(m.web).getJavascriptInterface("Android")).isApp());
        System.out.println(k.getSimpleName() + " started: " + url);
    }

    @Test public void backAsksThePageThenHistoryThenFinishes() {
        a.onBackPressed();
        // Back first asks the page; the script yields false when the page defines no __back
        // handler.
        assertEquals("(window.__back?window.__back():false)", w.getLastEvaluatedJavascript());
        // The page answers true, meaning it handled back itself, so no goBack happens.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        w.pushEntryToHistory("https://appassets.androidplatform.net/index.html");
        w.pushEntryToHistory("https://appassets.androidplatform.net/b.html");
        a.onBackPressed();
        // With history and a false answer, the WebView goes back once and the activity stays open.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, w.getGoBackInvocations());
        assertFalse(a.isFinishing());
        w.setCanGoBack(false);
        a.onBackPressed();
        // A "null" answer counts as false; with no history left, goBack stays at 1 and the
        // activity finishes.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, w.getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test public void fileChooserGivesPickedUris() {
        Cb cb = new Cb();
        assertTrue(chrome.onShowFileChooser(a.web, cb, new Params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        IntentForResult r = sa.getNextStartedActivityForResult();
        // The file chooser is expected under request code 1, with multiple selection allowed for
        // MODE_OPEN_MULTIPLE.
        assertEquals(1, r.requestCode);
        assertTrue(r.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri u1 = Uri.parse("content://x/1"), u2 = Uri.parse("content://x/2");
        Intent data = new Intent();
        // Several picks come back in ClipData rather than setData, and both URIs must reach the
        // page's callback in order.
        ClipData cd = ClipData.newRawUri("", u1); cd.addItem(new ClipData.Item(u2)); data.setClipData(cd);
        sa.receiveResult(r.intent, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{ u1, u2 }, cb.got.get(0));
    }

    @Test public void fileChooserCancelledOrReplacedGivesNull() {
        Cb first = new Cb(), second = new Cb();
        chrome.onShowFileChooser(a.web, first, new Params(WebChromeClient.FileChooserParams.MODE_OPEN));
        IntentForResult r1 = sa.getNextStartedActivityForResult();
        assertFalse(r1.intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // Opening a second chooser while the first waits must answer the first with null, so its
        // callback is not left pending.
        chrome.onShowFileChooser(a.web, second, new Params(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertEquals(1, first.got.size());
        assertNull(first.got.get(0));
        // A cancelled chooser answers null, once.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.got.size());
        assertNull(second.got.get(0));
    }

    @Test public void cameraGrantedAtOnceWhenHeld() {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Perm p = new Perm();
        chrome.onPermissionRequest(p);
        assertEquals("granted", p.state);
        // With CAMERA already held, the request is granted without asking the system.
        assertNull(sa.getLastRequestedPermission());
    }

    @Test public void cameraAskedThenGrantedOrDenied() {
        Perm p = new Perm();
        chrome.onPermissionRequest(p);
        // Otherwise CAMERA is requested under code 10, and the web request stays pending until the
        // system answers.
        assertEquals(10, sa.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{ Manifest.permission.CAMERA }, sa.getLastRequestedPermission().requestedPermissions);
        assertEquals("pending", p.state);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", p.state);
        Perm q = new Perm();
        chrome.onPermissionRequest(q);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("denied", q.state);
    }

    @Test public void pickFileAnswersTheUri() {
        b.pickFile("p1");
        IntentForResult r = sa.getNextStartedActivityForResult();
        // Picking uses ACTION_OPEN_DOCUMENT under request code 3.
        assertEquals(3, r.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
        Uri u = Uri.parse("content://docs/1");
        sa.receiveResult(r.intent, Activity.RESULT_OK,
            new Intent().setData(u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        assertEquals(nat("p1", "content://docs/1"), lastJs());
        // Taking the persistable permission lets the page reopen the document later.
        assertEquals(u, a.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        b.pickFile("p2");
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers the page with an empty string under the same id.
        assertEquals(nat("p2", ""), lastJs());
    }

    @Test public void saveFileWritesTheChosenDocument() throws Exception {
        File f = tmp.newFile("a.txt");
        // The content decodes to "data", the text the file must hold afterwards.
        b.saveFile("s1", "a.txt", "text/plain", "ZGF0YQ==");
        IntentForResult r = sa.getNextStartedActivityForResult();
        // Saving uses ACTION_CREATE_DOCUMENT under request code 2, carrying the MIME type and the
        // suggested name as EXTRA_TITLE.
        assertEquals(2, r.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, r.intent.getAction());
        assertEquals("text/plain", r.intent.getType());
        assertEquals("a.txt", r.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The chosen document is a file: URI to a temporary file, so the written bytes can be read
        // back from disk.
        sa.receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals("data", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        // On success the page receives the document's URI string.
        assertEquals(nat("s1", Uri.fromFile(f).toString()), lastJs());
    }

    @Test public void saveFileUnwritableAnswersEmpty() {
        b.saveFile("s3", "a.txt", "text/plain", "ZGF0YQ==");
        Uri bad = Uri.fromFile(new File(tmp.getRoot(), "absent/a.txt"));
        // A URI whose folder doesn't exist can't be written, so the page receives an empty string.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(bad));
        assertEquals(nat("s3", ""), lastJs());
    }
}
