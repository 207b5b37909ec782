/*
 * Exposes device info, file access limited to app directories, hot-update cache operations,
 * push-notification calls and ad-tracking calls to the page's JavaScript. Methods that use
 * mContext need preInit to have run first. Bridge calls arrive off the UI thread. For that reason,
 * methods that start activities, pick files or request permissions post their work with
 * runOnUiThread. Some of these answer later through onDjAppJsBridgeCallback under an event name.
 * Every path-taking file method first passes through resolveAppFile, and hot-update calls delegate
 * to the DjWebCacheMgr singleton.
 */
package com.fenvitra.bcm.webview;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.fenvitra.bcm.DjMainActivity;
import com.fenvitra.bcm.DjSoundResourceLoaderImpl;
import com.fenvitra.bcm.GeTui.DjGeTui;
import com.fenvitra.sdk.jsbridge.DjJsApi;
import com.elmerex.sdk.DJAdSDK;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@DjJsApi(namespace = "djapp")
public class DjWebAppInterface {

    public static String TAG = "DjWebAppInterface";
    private static final DjWebAppInterface INSTANCE = new DjWebAppInterface();

    private DjWebAppInterface() {
    }

    public static DjWebAppInterface getInstance() {
        return INSTANCE;
    }

    DjMainActivity mContext;

    public void preInit(DjMainActivity context) {
        mContext = context;
    }

    @JavascriptInterface
    public void quit() {
        // Ends the whole process immediately rather than only finishing the activity.
        System.exit(0);
    }

    @JavascriptInterface
    public String getAndroidID() { // 安卓id
        return Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @JavascriptInterface
    public String getBrand() { // 获取设备品牌
        return Build.BRAND;
    }


    @JavascriptInterface
    public String getAppPackageName() {
        return mContext.getPackageName();
    }

    @JavascriptInterface
    public String getAppPackageVersionCode() {
        try {
            String pkgName = getAppPackageName();
            // versionCode comes back as a decimal string; an unknown package gives an empty
            // string.
            return "" + mContext.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    @JavascriptInterface
    public String getOsDesc() {
        return "Android " + Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public int keyboardGetBottomInset() {
        // Polling counterpart of the keyboardBottomInsetChanged event; reads the pixel value
        // cached by DjKeyboard.
        return DjKeyboard.getInstance().getKeyboardBottomInset();
    }

    @JavascriptInterface
    public void initExSDK(String callback) {
        // The callback argument is the event name. Under it, a JSON object with code, msg, errid
        // and errmsg is sent back once the external SDKs report their result on the UI thread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContext.initExSDKs(new DjMainActivity.OnInitSdkCallback() {
                    @Override
                    public void onCallback(int code, String msg, int errid, String errmsg) {
                        JsonObject jsResult = new JsonObject();
                        jsResult.addProperty("code", code);
                        jsResult.addProperty("msg", msg);
                        jsResult.addProperty("errid", errid);
                        jsResult.addProperty("errmsg", errmsg);
                        mContext.onDjAppJsBridgeCallback(callback, jsResult.toString());
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public String getDeviceModel() { // 获取设备型号
        return Build.MODEL;
    }

    @JavascriptInterface
    public long getProcessMemory() {
        // Debug.getPss reports kilobytes, so multiplying by 1024 gives bytes; for example, 150000
        // KB becomes 153600000.
        return Debug.getPss() * 1024L;
    }

    @JavascriptInterface
    public long getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns -1 when the activity service is unavailable; otherwise it returns availMem in
        // bytes.
        if (activityManager == null)
            return -1;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;  // 返回值为 long 类型
    }

    private String readAssetsTextFile(String relativePath, String defaultValue) {
        // A null result from the activity's asset reader is replaced by defaultValue.
        String result = mContext.ReadAssetsTextFile(relativePath);
        if (result == null)
            return defaultValue;
        return result;
    }

    @JavascriptInterface
    public String getAppStr(String param) {
        // The first switch answers fixed keys. tishenVersion and unknown keys fall through to the
        // second switch, which reads asset text files. Anything neither switch handles ends as an
        // empty string.
        switch (param) {
            case "html5BaseUrlPath":
                return "https://cdn.example/rxlq/31/";
            case "hideSplash":
                {
                    // One-shot flag: the first call returns the field's initial value, and every
                    // later call returns "1".
                    String splash = hideSplash;
                    hideSplash = "1";
                    return splash;
                }
            case "tishenVersion":
            default:
                break;
        }

        switch (param) {
            case "tracker":
                return readAssetsTextFile("version/tracker", "");
            case "sub_channel":
                return readAssetsTextFile("version/sub_channel", "");
            default:
                break;
        }

        return "";
    }

    /**
     * State for the hideSplash key; it persists across calls because the instance is a singleton.
     */
    private String hideSplash = "";

    @JavascriptInterface
    public void openURL(String url) {
        // Runs on the UI thread and hands the URL to an activity that handles ACTION_VIEW for it.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public boolean hotUpdate_clean() {
        // Hot-update calls forward directly to DjWebCacheMgr and return its result unchanged.
        return DjWebCacheMgr.getInstance().cleanHotUpdate();
    }

    @JavascriptInterface
    public boolean hotUpdate_downloadFile(String tag, String url, String relativePath) {
        return DjWebCacheMgr.getInstance().downloadHotUpdateFile(tag, url, relativePath);
    }

    @JavascriptInterface
    public boolean hotUpdate_saveTextToFile(String text, String relativePath) {
        return DjWebCacheMgr.getInstance().saveTextToHotUpdateFile(text, relativePath);
    }

    @JavascriptInterface
    public void hotUpdate_pushMoveFileAtApply(String relativePath) {
        DjWebCacheMgr.getInstance().pushMoveFileAtApplyHotUpdate(relativePath);
    }

    @JavascriptInterface
    public void hotUpdate_pushDeleteFileAfterApply(String relativePath) {
        DjWebCacheMgr.getInstance().pushDeleteFileAfterApplyHotUpdate(relativePath);
    }

    @JavascriptInterface
    public boolean hotUpdate_applyHotUpdateFile() {
        return DjWebCacheMgr.getInstance().applyHotUpdateFile();
    }

    @JavascriptInterface
    public void setupHotBaseUrl(String url) {
        // A null or empty URL falls back to the built-in html5BaseUrlPath. A non-empty URL gets a
        // trailing slash, so "a/b" becomes "a/b/", while an empty one is passed on empty.
        if (url == null || url.isEmpty()) {
            url = getAppStr("html5BaseUrlPath");
            if (url == null)
                url = "";
        }
        if (!url.isEmpty()) {
            if (!url.endsWith("/")) {
                url += "/";
            }
        }
        DjWebCacheMgr.getInstance().setupHotBaseUrl(url);
    }

    @JavascriptInterface
    public void prunePngCacheByWhitelist(String jsonString) {
        // Only string elements of a JSON array are kept; numbers, objects and non-array input are
        // ignored. On a syntax error the list stays empty and is still passed to the cache
        // manager.
        ArrayList<String> whiteListBase64PNG = new ArrayList<>();
        try {
            JsonParser parser = new JsonParser();
            JsonElement jsonTree = parser.parse(jsonString);  // 使用 parse() 方法获取 JsonElement
            if (jsonTree != null && jsonTree.isJsonArray()) {
                JsonArray jsonArray = jsonTree.getAsJsonArray();
                for (JsonElement element : jsonArray) {
                    if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                        whiteListBase64PNG.add(element.getAsString());
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        DjWebCacheMgr.getInstance().prunePngCacheByWhitelist(whiteListBase64PNG);
    }

    @JavascriptInterface
    public String getExternalFilesDir() {
        // Absolute path of the external files dir, one of the bases resolveAppFile accepts;
        // getStorageDir returns the internal one.
        return mContext.getExternalFilesDir("").getAbsolutePath();
    }

    @JavascriptInterface
    public String getStorageDir() {
        return mContext.getFilesDir().getAbsolutePath();
    }

    /**
     * Returns the given File only when its canonical path equals, or lies under, the internal
     * files dir, the external files dir or the web cache dir; otherwise it returns null.
     * Canonicalizing resolves ".." and symlinks before the check. The separator appended to each
     * base keeps a base of /x/files from matching /x/files2/a. An IOException also yields null.
     */
    private File resolveAppFile(String path) {
        if (path == null) {
            return null;
        }
        try {
            File file = new File(path);
            String target = file.getCanonicalPath();
            File external = mContext.getExternalFilesDir("");
            String[] bases = {
                    mContext.getFilesDir().getAbsolutePath(),
                    external != null ? external.getAbsolutePath() : null,
                    DjWebCacheInit.cacheDir
            };
            for (String base : bases) {
                // The external dir or cacheDir may be unset; such bases are skipped.
                if (base == null || base.isEmpty()) {
                    continue;
                }
                String basePath = new File(base).getCanonicalPath();
                if (target.equals(basePath) || target.startsWith(basePath + File.separator)) {
                    return file;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "resolveAppFile failed", e);
        }
        return null;
    }

    @JavascriptInterface
    public void writeText(String path, String content) {
        File file = resolveAppFile(path);
        // Paths outside the allowed dirs are dropped silently, and the write result is not
        // reported to the page.
        if (file == null) {
            return;
        }
        DjWebCacheInit.saveTextFile(file, content);
    }

    @JavascriptInterface
    public String readText(String path) {
        File file = resolveAppFile(path);
        if (file == null) {
            // Null for rejected paths and, from readTextFile, for missing files.
            return null;
        }
        return DjWebCacheInit.readTextFile(file);
    }

    @JavascriptInterface
    public String listDir(String path) {
        JsonArray jsonArray = new JsonArray();
        File dir = resolveAppFile(path);
        // Yields "[]" for rejected paths, missing paths and plain files; otherwise a JSON array of
        // bare entry names, not full paths.
        if (dir != null && dir.exists() && dir.isDirectory()) {
            String[] fileNames = dir.list();
            for (String fileName : fileNames) {
                jsonArray.add(fileName);
            }
        }
        return jsonArray.toString();
    }

    @JavascriptInterface
    public boolean makeDir(String path) {
        File dir = resolveAppFile(path);
        if (dir == null) {
            return false;
        }
        // An existing directory counts as success; an existing file at the path gives false.
        if (dir.exists()) {
            return dir.isDirectory();
        }
        return dir.mkdirs();
    }

    @JavascriptInterface
    public boolean delFile(String path) {
        File f = resolveAppFile(path);
        if (f == null) {
            return false;
        }
        // File.delete removes only files and empty directories.
        return f.delete();
    }

    @JavascriptInterface
    public boolean fileExists(String path) {
        File f = resolveAppFile(path);
        return f != null && f.exists();
    }

    @JavascriptInterface
    public void filePick(String options, String tag) {
        // Returns at once; the pick itself is started on the UI thread.
        mContext.runOnUiThread(() -> mContext.filePicker.pick(options, tag));
    }

    @JavascriptInterface
    public void fileRelease(String source) {
        mContext.runOnUiThread(() -> mContext.filePicker.release(source));
    }

    @JavascriptInterface
    public void sound_setSecretKey(String hexKey) {
        // Passes the key string straight to the sound resource loader.
        DjSoundResourceLoaderImpl.setSecretKey(hexKey);
    }

    @JavascriptInterface
    public void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    // ----- 个推推送 -----

    @JavascriptInterface
    public String getuiGetClientId() {
        return DjGeTui.getInstance().getClientId();
    }

    @JavascriptInterface
    public boolean getuiIsNotificationEnabled() {
        return DjGeTui.getInstance().isNotificationEnabled();
    }

    @JavascriptInterface
    public void getuiRequestNotificationPermission() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DjGeTui.getInstance().requestNotificationPermission(new DjGeTui.OnRequestNotificationPermissionCallback() {
                    @Override
                    public void onCallback(boolean allow) {
                        // The answer goes back under the fixed event name
                        // getuiRequestNotificationPermission, as "1" when allowed and "0"
                        // otherwise.
                        mContext.onDjAppJsBridgeCallback(
                                "getuiRequestNotificationPermission",
                                allow ? "1" : "0");
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void getuiOpenSystemNotificationSetting() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DjGeTui.getInstance().openSystemNotificationSetting();
            }
        });
    }

    // ----- DJ 统计 -----

    @JavascriptInterface
    public void djad_trackLogin(String userId) {
        // Each ad-tracking call catches any Exception from the SDK and logs it, so the failure is
        // not propagated to the page.
        try {
            DJAdSDK.trackLogin(userId);
        } catch (Exception e) {
            Log.w(TAG, "djad_trackLogin failed", e);
        }
    }

    @JavascriptInterface
    public void djad_trackRegistration(String userId) {
        try {
            DJAdSDK.trackRegistration(userId);
        } catch (Exception e) {
            Log.w(TAG, "djad_trackRegistration failed", e);
        }
    }

    @JavascriptInterface
    public void djad_trackCreateRole(String userId, String roleId) {
        try {
            DJAdSDK.trackCreateRole(userId, roleId);
        } catch (Exception e) {
            Log.w(TAG, "djad_trackCreateRole failed", e);
        }
    }

    @JavascriptInterface
    public void djad_trackPayment(String userId, String orderId,
            long amountMinor, String currency, String productId) {
        try {
            DJAdSDK.trackPayment(userId, orderId, amountMinor, currency, productId);
        } catch (Exception e) {
            Log.w(TAG, "djad_trackPayment failed", e);
        }
    }

    @JavascriptInterface
    public String djad_getInstallationId() {
        try {
            // Null tells the page the ID could not be read.
            return DJAdSDK.getInstallationId();
        } catch (Exception e) {
            Log.w(TAG, "djad_getInstallationId failed", e);
            return null;
        }
    }

    @JavascriptInterface
    public String djad_getFirstOpenEventId() {
        try {
            return DJAdSDK.getFirstOpenEventId();
        } catch (Exception e) {
            Log.w(TAG, "djad_getFirstOpenEventId failed", e);
            return null;
        }
    }

    @JavascriptInterface
    public void djad_flush() {
        try {
            DJAdSDK.flush();
        } catch (Exception e) {
            Log.w(TAG, "djad_flush failed", e);
        }
    }
}
