package com.fenvitra.bcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.fenvitra.bridge.gen.MergedJsBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part in the tests: starts the app as a device starts a new process, holds the page's
 * side of the bridge, and waits for the answers that reach the page.
 */
public final class DjAppHost {
    private static final String[] SINGLETONS = {
            "com.fenvitra.sdk.djbasesdk.DjNet", "com.fenvitra.sdk.djbasesdk.DjStorage",
            "com.fenvitra.sdk.djbasesdk.DjSound", "com.fenvitra.bcm.webview.DjWebCacheMgr",
            "com.fenvitra.sdk.djbasesdk.DjSaveGallery", "com.fenvitra.bcm.webview.DjKeyboard",
            "com.fenvitra.sdk.djbasesdk.DjOaid", "com.fenvitra.sdk.djwx.DjWx",
            "com.fenvitra.bcm.GeTui.DjGeTui", "com.fenvitra.platform.djad.DjAdSdk",
            "com.fenvitra.sdk.djalipay.DjAlipay"};
    private static final Pattern CALLBACK =
            Pattern.compile("javascript:onDjAppJsBridgeCallback\\('(.*)', '(.*)'\\)");

    static ActivityController<DjMainActivity> controller;

    private DjAppHost() {}

    /** Drops what the last start in this JVM left in static fields, as a new process would. */
    public static void newProcess() throws Exception {
        set(DjMainActivity.class, "_basicSdksInited", false);
        set(DjMainActivity.class, "_exSdksInited", false);
        for (String name : SINGLETONS) {
            set(Class.forName(name), "msInstance", null);
        }
        Class<?> djad = Class.forName("com.elmerex.sdk.DJAdSDK");
        Object sdk = get(djad, null, "sInstance");
        if (sdk != null) {
            ExecutorService scheduler = (ExecutorService) get(djad, sdk, "scheduler");
            if (scheduler != null) scheduler.shutdownNow();
            set(djad, "sInstance", null);
        }
        PageRecorder.SCRIPTS.clear();
    }

    /** Starts the launcher activity in a new process, with the lastUpdateTime a device has. */
    public static DjMainActivity start() throws Exception {
        newProcess();
        return launch();
    }

    /** Starts the launcher activity without dropping static state set up by the test. */
    public static DjMainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .lastUpdateTime = 1_700_000_000_000L;
        controller = Robolectric.buildActivity(DjMainActivity.class).setup();
        idle();
        return controller.get();
    }

    public static MergedJsBridge bridge(DjMainActivity activity) {
        return (MergedJsBridge) shadowOf(activity.myWebView).getJavascriptInterface("DjAppJsBridge");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest answer under key that reached the page, decoded, or null. */
    public static String pageAnswer(String key) {
        String found = null;
        for (String script : PageRecorder.SCRIPTS) {
            Matcher m = CALLBACK.matcher(script);
            if (m.matches() && m.group(1).equals(key)) {
                found = new String(Base64.decode(m.group(2), Base64.NO_WRAP), StandardCharsets.UTF_8);
            }
        }
        return found;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds; fails with what after timeoutMs. */
    public static void await(String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
            idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until an answer under key reaches the page; fails after timeoutMs. */
    public static String awaitPageAnswer(String key, long timeoutMs) throws Exception {
        await("no answer '" + key + "' reached the page", timeoutMs, () -> pageAnswer(key) != null);
        return pageAnswer(key);
    }

    /** What the WebView client serves for a GET of url (null: the WebView loads it itself). */
    public static WebResourceResponse serve(DjMainActivity activity, String url) {
        Uri uri = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(activity.myWebView).getWebViewClient().shouldInterceptRequest(activity.myWebView, request);
    }

    public static byte[] readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toByteArray();
        }
    }

    private static Object get(Class<?> cls, Object target, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
