/*
 * Robolectric checks of the app's start and its Back handling. Each test gets a DjMainActivity
 * from DjAppHost and then reads the WebView's state, the response DjAppHost.serve gives for a URL,
 * or the page's answer under a callback key.
 */
package com.fenvitra.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The start (J1) and the back button (J2): the README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class DjAppStartTest {

    @Test
    public void startsAndLoadsTheGamePageFromTheAssets() throws Exception {
        DjMainActivity activity = DjAppHost.start();

        String url = shadowOf(activity.myWebView).getLastLoadedUrl();
        // The page address points into the files dir under djWebCache/djAppData, yet the response
        // checked below is HTML served from the packaged assets.
        assertEquals("file://" + activity.getFilesDir() + "/djWebCache/djAppData/rxlq/rxlq.html", url);
        assertNotNull(DjAppHost.bridge(activity));
        WebResourceResponse page = DjAppHost.serve(activity, url);
        assertEquals("text/html", page.getMimeType());
        String html = new String(DjAppHost.readAll(page.getData()), StandardCharsets.UTF_8);
        // Finding the bridge callback shows the served text is the game page itself, not just any
        // HTML.
        assertTrue(html.contains("function onDjAppJsBridgeCallback(key, base64Data)"));
        WebSettings settings = activity.myWebView.getSettings();
        // Scripts in file pages must not reach other origins, and plain HTTP content must never be
        // mixed into an HTTPS page.
        assertFalse("the page's scripts reach no other origin", settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

        System.out.println("DjMainActivity loaded " + url + ": " + html.length()
                + " bytes served from the assets, bridge DjAppJsBridge registered");
    }

    @Test
    public void emptyUpdateFlagRebuildsTheWebCache() throws Exception {
        DjAppHost.newProcess();
        File flag = new File(RuntimeEnvironment.getApplication().getFilesDir(), "djWebCache/updateTime");
        // The flag is written after newProcess and before launch, so the launch finds an empty
        // updateTime file.
        Files.createDirectories(flag.getParentFile().toPath());
        Files.write(flag.toPath(), new byte[0]);

        DjMainActivity activity = DjAppHost.launch();

        assertNotNull("the page is loaded", activity.myWebView);
        // The launch must overwrite the empty flag with this exact value, so an untouched empty
        // file fails here.
        assertEquals("1700000000000", new String(Files.readAllBytes(flag.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void backButtonIsHandedToThePage() throws Exception {
        DjMainActivity activity = DjAppHost.start();

        activity.onBackPressed();

        // The Back press reaches the page as an empty answer under the onBackPressed key.
        assertEquals("", DjAppHost.pageAnswer("onBackPressed"));
    }
}
