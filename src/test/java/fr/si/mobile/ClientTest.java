package fr.si.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    Client c = (Client) shadowOf(a.web).getWebViewClient();

    // Requête telle que le WebView la passe au client.
    static WebResourceRequest req(String url) {
        // Only getUrl varies between requests, so in these tests the client's choices can depend
        // on nothing but the URL.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void servesTheSite() throws Exception {
        // The path is relative to the working directory, so this test expects to run from the
        // module root.
        byte[] page = Files.readAllBytes(Paths.get("src/main/assets/www/index.html"));
        // The bare host root and /index.html must give the same bytes, so an empty path is served
        // as index.html.
        for (String u : new String[]{ "https://appassets.androidplatform.net/", "https://appassets.androidplatform.net/index.html" }) {
            WebResourceResponse r = c.shouldInterceptRequest(a.web, req(u));
            assertEquals("text/html", r.getMimeType());
            assertEquals("UTF-8", r.getEncoding());
            assertArrayEquals(page, r.getData().readAllBytes());
        }
    }

    @Test public void missingFileOrOtherHostIsLeftToTheWebView() {
        assertNull(c.shouldInterceptRequest(a.web, req("https://appassets.androidplatform.net/absent.js")));
        assertNull(c.shouldInterceptRequest(a.web, req("https://example.org/index.html")));
    }

    @Test public void typeBySuffix() {
        assertEquals("text/javascript", Client.mime("a/b.js"));
        assertEquals("text/css", Client.mime("b.css"));
        assertEquals("image/png", Client.mime("c.png"));
        assertEquals("image/svg+xml", Client.mime("d.svg"));
        // A suffix the client doesn't know, such as .woff, falls back to application/json.
        assertEquals("application/json", Client.mime("e.woff"));
    }

    @Test public void outsideLinksOpenElsewhere() {
        // Same-host navigation returns false so the WebView loads it itself, and no activity is
        // started.
        assertFalse(c.shouldOverrideUrlLoading(a.web, req("https://appassets.androidplatform.net/b.html")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(c.shouldOverrideUrlLoading(a.web, req("https://example.org/x")));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://example.org/x"), i.getData());
        // NEW_TASK is required on the outgoing view intent.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
