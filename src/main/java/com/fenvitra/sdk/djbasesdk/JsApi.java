/*
 * Exposes device identifiers, network state, sound playback, key/value storage, and file and
 * gallery helpers to WebView JavaScript under the djbasesdk namespace. Each method forwards to a
 * singleton (DjOaid, DjNet, DjSound, DjStorage, DjSaveGallery) and holds no state of its own,
 * apart from the debugging flag. Methods that touch WebView settings or permission and settings UI
 * are posted through DjJsBridgeContext.runOnUiThread. The rest run on the WebView's JavaScript
 * bridge thread. Asynchronous outcomes go back to JavaScript by passing the caller's tag and "1"
 * or "0" to DjJsBridgeContext.emit, not through a return value.
 */
package com.fenvitra.sdk.djbasesdk;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenvitra.sdk.jsbridge.DjJsApi;
import com.fenvitra.sdk.jsbridge.DjJsBridgeContext;

@DjJsApi(namespace="djbasesdk")
public class JsApi {
    /**
     * Single shared instance; the private constructor keeps callers on getInstance.
     */
    private static final JsApi INSTANCE = new JsApi();
    public static JsApi getInstance() { return JsApi.INSTANCE; }
    private JsApi() {

    }

    @JavascriptInterface
    public String getOAID() {
        // Reads DjOaid's field directly, so the result is whatever it holds at call time, with no
        // waiting for it to be filled.
        return DjOaid.getInstance().oaid;
    }

    @JavascriptInterface
    public String getVAID() {
        return DjOaid.getInstance().vaid;
    }

    @JavascriptInterface
    public String getAAID() {
        return DjOaid.getInstance().aaid;
    }

    @JavascriptInterface
    public void setOaidKey(String oaidKey) {
        // Writes straight into DjOaid's public field with no checks on the key.
        DjOaid.getInstance().CERTIFICATE_STR = oaidKey;
    }

    @JavascriptInterface
    public void setInitSkipOaid(boolean initSkipOaid) {
        DjOaid.getInstance().skipInit = initSkipOaid;
    }


    /**
     * Mirrors the last value applied through setWebContentsDebuggingEnabled, because WebView
     * offers no getter for it. It is volatile so the bridge thread sees the write made on the UI
     * thread.
     */
    public static volatile boolean isWebViewDebuggingEnabled = false;
    @JavascriptInterface
    public void setWebContentsDebuggingEnabled(final boolean enabled) {
        // The static WebView setter and the flag update run together on the UI thread. Until that
        // runnable executes, getWebContentsDebuggingEnabled still returns the previous value.
        DjJsBridgeContext.runOnUiThread(new Runnable() {
            @Override public void run() {
                isWebViewDebuggingEnabled = enabled;
                WebView.setWebContentsDebuggingEnabled(enabled);
            }
        });
    }

    @JavascriptInterface
    public boolean getWebContentsDebuggingEnabled() {
        // Reports only what this class last set, so it starts false even if debugging was enabled
        // by other code.
        return isWebViewDebuggingEnabled;
    }

    @JavascriptInterface
    public boolean isWifi() {
        return DjNet.getInstance().isWifi();
    }


    @JavascriptInterface
    public String sound_play(String url, int loopCount, int startTime) {
        return DjSound.getInstance().play(url, loopCount, startTime);
    }
    @JavascriptInterface
    public void sound_stop(String playerId) {
        DjSound.getInstance().stop(playerId);
    }
    @JavascriptInterface
    public void sound_pause(String playerId) {
        DjSound.getInstance().pause(playerId);
    }
    @JavascriptInterface
    public void sound_resume(String playerId) {
        DjSound.getInstance().resume(playerId);
    }
    @JavascriptInterface
    public boolean sound_checkIsStop(String playerId) {
        return DjSound.getInstance().checkIsStop(playerId);
    }
    @JavascriptInterface
    public void sound_setVolume(String playerId, int volume) {
        DjSound.getInstance().setVolume(playerId, volume);
    }
    @JavascriptInterface
    public int sound_getVolume(String playerId) {
        return DjSound.getInstance().getVolume(playerId);
    }
    @JavascriptInterface
    public void sound_clearCacheWithPrefix(String prefix) {
        DjSound.getInstance().clearCacheWithPrefix(prefix);
    }

    @JavascriptInterface
    public String getStorageKeys(String boxName) { return DjStorage.getInstance().GetStorageKeys(boxName); }

    @JavascriptInterface
    public String getStorageItem(String boxName, String key) { return DjStorage.getInstance().GetStorageItem(boxName, key); }

    @JavascriptInterface
    public void setStorageItem(String boxName, String key, String value) {
        // A null value is passed on as null rather than wrapped; any other string is handed to
        // SetStorageItem as a StringBuilder.
        if (value == null) {
            DjStorage.getInstance().SetStorageItem(boxName, key, null);
        } else {
            DjStorage.getInstance().SetStorageItem(boxName, key, new StringBuilder(value));
        }
    }

    @JavascriptInterface
    public String loadBase64FromFile(String path) { return DjStorage.getInstance().LoadBase64FromFile(path); }

    @JavascriptInterface
    public boolean saveBase64ToFile(String base64, String path) {
        // The argument order flips here: JavaScript passes (base64, path) while DjStorage takes
        // (path, base64).
        return DjStorage.getInstance().SaveBase64ToFile(path, base64);
    }

    @JavascriptInterface
    public void saveImageToGallery(String path, String name, final String tag) {
        // The save runs synchronously on the bridge thread, then the outcome is emitted under the
        // tag as "1" for success or "0" for failure.
        boolean bOk = DjSaveGallery.getInstance().saveImageToGallery(path, name);
        DjJsBridgeContext.emit(tag, bOk ? "1" : "0");
    }


    @JavascriptInterface
    public void requestSaveGalleryPermission(final String tag) {
        // The permission request starts on the UI thread; its result arrives later through the
        // callback, which emits "1" or "0" under the tag.
        DjJsBridgeContext.runOnUiThread(new Runnable() {
            @Override public void run() {
                DjSaveGallery.OnBoolCallback callback = new DjSaveGallery.OnBoolCallback() {
                    @Override public void onCallback(boolean bOk) { DjJsBridgeContext.emit(tag, bOk ? "1" : "0"); }
                };
                DjSaveGallery.getInstance().requestSaveGalleryPermission(callback);
            }
        });
    }
    @JavascriptInterface
    public void openSystemSetting() {
        // Opening the system settings screen is also posted to the UI thread.
        DjJsBridgeContext.runOnUiThread(new Runnable() {
            @Override public void run() {
                DjSaveGallery.getInstance().openSystemSetting();
            }
        });
    }
}
