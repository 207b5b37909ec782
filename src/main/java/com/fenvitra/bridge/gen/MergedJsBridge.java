/*
 * Exposes to WebView JavaScript one object whose methods each forward, with the same name and
 * arguments, to a module singleton. The DjWebAppInterface instance takes the app, file,
 * hot-update, toast, getui and djad_ calls, and the JsApi singletons of djbasesdk, djalipay and
 * djwx take the rest. The class has no fields and looks the singleton up again on every call, so
 * all state lives in the targets and the bridge can be recreated freely. Nothing is caught here,
 * so an exception from a target leaves through the bridge call. The WebView runs these methods on
 * its own background thread, not the UI thread.
 */
package com.fenvitra.bridge.gen;

// 合并各模块的 JsApi 接口到单个 JavaScript 桥接类。
// 每个方法都转发到对应模块单例中的同名方法。
public class MergedJsBridge {

    /**
     * Every method carries this annotation because the WebView lets script call only annotated
     * public methods. A method added without it still compiles but cannot be reached from
     * JavaScript.
     */
    @android.webkit.JavascriptInterface
    public void quit() {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().quit();
    }

    /**
     * The getters from here to getOsDesc return the target's String unchanged, with no caching, so
     * each script call queries the target again.
     */
    @android.webkit.JavascriptInterface
    public String getAndroidID() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getAndroidID();
    }

    @android.webkit.JavascriptInterface
    public String getBrand() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getBrand();
    }

    @android.webkit.JavascriptInterface
    public String getAppPackageName() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getAppPackageName();
    }

    @android.webkit.JavascriptInterface
    public String getAppPackageVersionCode() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getAppPackageVersionCode();
    }

    @android.webkit.JavascriptInterface
    public String getOsDesc() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getOsDesc();
    }

    /**
     * The int is relayed as is and reaches script as a plain number; the bridge does no unit
     * conversion.
     */
    @android.webkit.JavascriptInterface
    public int keyboardGetBottomInset() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().keyboardGetBottomInset();
    }

    /**
     * Being void, this call gives script nothing back. Any outcome has to reach the page by a
     * route the target builds from the callback string.
     */
    @android.webkit.JavascriptInterface
    public void initExSDK(String callback) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().initExSDK(callback);
    }

    @android.webkit.JavascriptInterface
    public String getDeviceModel() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getDeviceModel();
    }

    /**
     * A long becomes a JavaScript number, which is a double, so in script it is exact only up to
     * 2^53.
     */
    @android.webkit.JavascriptInterface
    public long getProcessMemory() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getProcessMemory();
    }

    @android.webkit.JavascriptInterface
    public long getAvailableMemory() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getAvailableMemory();
    }

    /**
     * The key goes through untouched; lookup and the missing-key result are decided by the target.
     */
    @android.webkit.JavascriptInterface
    public String getAppStr(String key) {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getAppStr(key);
    }

    @android.webkit.JavascriptInterface
    public void openURL(String url) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().openURL(url);
    }

    /**
     * The hotUpdate_ steps are forwarded one by one. The bridge enforces no order between
     * cleaning, downloading, saving, queueing moves or deletes and applying, so any required
     * sequence is up to script and the target.
     */
    @android.webkit.JavascriptInterface
    public boolean hotUpdate_clean() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().hotUpdate_clean();
    }

    /**
     * tag, url and relativePath are all Strings passed by position. Swapping two of them here
     * would still compile but send, for example, a URL where a path is expected.
     */
    @android.webkit.JavascriptInterface
    public boolean hotUpdate_downloadFile(String tag, String url, String relativePath) {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().hotUpdate_downloadFile(tag, url, relativePath);
    }

    @android.webkit.JavascriptInterface
    public boolean hotUpdate_saveTextToFile(String text, String relativePath) {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().hotUpdate_saveTextToFile(text, relativePath);
    }

    /**
     * The push calls return nothing. Whether a queued move or delete actually happens only shows
     * up later, through hotUpdate_applyHotUpdateFile's boolean.
     */
    @android.webkit.JavascriptInterface
    public void hotUpdate_pushMoveFileAtApply(String relativePath) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().hotUpdate_pushMoveFileAtApply(relativePath);
    }

    @android.webkit.JavascriptInterface
    public void hotUpdate_pushDeleteFileAfterApply(String relativePath) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().hotUpdate_pushDeleteFileAfterApply(relativePath);
    }

    @android.webkit.JavascriptInterface
    public boolean hotUpdate_applyHotUpdateFile() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().hotUpdate_applyHotUpdateFile();
    }

    /**
     * The base URL is handed on as raw text, with no trimming or validation here.
     */
    @android.webkit.JavascriptInterface
    public void setupHotBaseUrl(String url) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().setupHotBaseUrl(url);
    }

    /**
     * jsonArrayStr is forwarded as raw text, so any JSON parsing and its failure handling happen
     * in the target.
     */
    @android.webkit.JavascriptInterface
    public void prunePngCacheByWhitelist(String jsonArrayStr) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().prunePngCacheByWhitelist(jsonArrayStr);
    }

    @android.webkit.JavascriptInterface
    public String getExternalFilesDir() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getExternalFilesDir();
    }

    @android.webkit.JavascriptInterface
    public String getStorageDir() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getStorageDir();
    }

    /**
     * The path-based calls from here to fileExists pass script-supplied paths straight through.
     * The bridge adds no base directory and does no normalization, so every path rule lives in the
     * target.
     */
    @android.webkit.JavascriptInterface
    public void writeText(String path, String content) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().writeText(path, content);
    }

    @android.webkit.JavascriptInterface
    public String readText(String path) {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().readText(path);
    }

    @android.webkit.JavascriptInterface
    public String listDir(String path) {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().listDir(path);
    }

    @android.webkit.JavascriptInterface
    public boolean makeDir(String path) {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().makeDir(path);
    }

    @android.webkit.JavascriptInterface
    public boolean delFile(String path) {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().delFile(path);
    }

    @android.webkit.JavascriptInterface
    public boolean fileExists(String path) {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().fileExists(path);
    }

    /**
     * options and tag are opaque Strings here. Being void, the picked result cannot return through
     * this call.
     */
    @android.webkit.JavascriptInterface
    public void filePick(String options, String tag) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().filePick(options, tag);
    }

    @android.webkit.JavascriptInterface
    public void fileRelease(String source) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().fileRelease(source);
    }

    /**
     * This sound_ call goes to DjWebAppInterface, while the other sound_ calls further down go to
     * the djbasesdk JsApi singleton. Moving one of them means changing its target too.
     */
    @android.webkit.JavascriptInterface
    public void sound_setSecretKey(String key) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().sound_setSecretKey(key);
    }

    @android.webkit.JavascriptInterface
    public void showToast(String message) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().showToast(message);
    }

    /**
     * The getui calls all go to DjWebAppInterface. The two that change permission or settings are
     * void and report nothing back through the bridge.
     */
    @android.webkit.JavascriptInterface
    public String getuiGetClientId() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getuiGetClientId();
    }

    @android.webkit.JavascriptInterface
    public boolean getuiIsNotificationEnabled() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getuiIsNotificationEnabled();
    }

    @android.webkit.JavascriptInterface
    public void getuiRequestNotificationPermission() {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getuiRequestNotificationPermission();
    }

    @android.webkit.JavascriptInterface
    public void getuiOpenSystemNotificationSetting() {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getuiOpenSystemNotificationSetting();
    }

    /**
     * The djad_ calls are routed through DjWebAppInterface, not any ad SDK class in this document.
     */
    @android.webkit.JavascriptInterface
    public void djad_trackLogin(String userId) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_trackLogin(userId);
    }

    @android.webkit.JavascriptInterface
    public void djad_trackRegistration(String userId) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_trackRegistration(userId);
    }

    @android.webkit.JavascriptInterface
    public void djad_trackCreateRole(String userId, String roleId) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_trackCreateRole(userId, roleId);
    }

    /**
     * amountMinor is whatever long the WebView built from the script number. There is no scaling
     * or rounding here, so script must send the value in the unit the target expects.
     */
    @android.webkit.JavascriptInterface
    public void djad_trackPayment(String userId, String orderId, long amountMinor, String currency, String productId) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_trackPayment(userId, orderId, amountMinor, currency, productId);
    }

    /**
     * Both identifier getters return the target's String unchanged.
     */
    @android.webkit.JavascriptInterface
    public String djad_getInstallationId() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_getInstallationId();
    }

    @android.webkit.JavascriptInterface
    public String djad_getFirstOpenEventId() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_getFirstOpenEventId();
    }

    /**
     * A flush is only requested here. Being void, its completion is not visible to script.
     */
    @android.webkit.JavascriptInterface
    public void djad_flush() {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_flush();
    }

    /**
     * From here to openSystemSetting the target is the djbasesdk JsApi singleton, the first class
     * named in JsApiLibList.CLASSES.
     */
    @android.webkit.JavascriptInterface
    public String getOAID() {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().getOAID();
    }

    @android.webkit.JavascriptInterface
    public String getVAID() {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().getVAID();
    }

    @android.webkit.JavascriptInterface
    public String getAAID() {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().getAAID();
    }

    @android.webkit.JavascriptInterface
    public void setOaidKey(String key) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().setOaidKey(key);
    }

    /**
     * The boolean from script is relayed as is. The bridge keeps no copy, so a later reader must
     * ask the target.
     */
    @android.webkit.JavascriptInterface
    public void setInitSkipOaid(boolean skip) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().setInitSkipOaid(skip);
    }

    /**
     * The setter and getWebContentsDebuggingEnabled form a pair, with both ends on the same
     * singleton.
     */
    @android.webkit.JavascriptInterface
    public void setWebContentsDebuggingEnabled(boolean enable) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().setWebContentsDebuggingEnabled(enable);
    }

    @android.webkit.JavascriptInterface
    public boolean getWebContentsDebuggingEnabled() {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().getWebContentsDebuggingEnabled();
    }

    @android.webkit.JavascriptInterface
    public boolean isWifi() {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().isWifi();
    }

    /**
     * loopCount and startTime go through as ints, and the String result is relayed unchanged. The
     * playerId-taking calls below forward whatever id script supplies.
     */
    @android.webkit.JavascriptInterface
    public String sound_play(String url, int loopCount, int startTime) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_play(url, loopCount, startTime);
    }

    @android.webkit.JavascriptInterface
    public void sound_stop(String playerId) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_stop(playerId);
    }

    @android.webkit.JavascriptInterface
    public void sound_pause(String playerId) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_pause(playerId);
    }

    @android.webkit.JavascriptInterface
    public void sound_resume(String playerId) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_resume(playerId);
    }

    @android.webkit.JavascriptInterface
    public boolean sound_checkIsStop(String playerId) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_checkIsStop(playerId);
    }

    /**
     * volume is passed with no clamping here, so its valid range is decided by the target.
     */
    @android.webkit.JavascriptInterface
    public void sound_setVolume(String playerId, int volume) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_setVolume(playerId, volume);
    }

    @android.webkit.JavascriptInterface
    public int sound_getVolume(String playerId) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_getVolume(playerId);
    }

    @android.webkit.JavascriptInterface
    public void sound_clearCacheWithPrefix(String prefix) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_clearCacheWithPrefix(prefix);
    }

    /**
     * The storage calls take boxName first. setStorageItem's three Strings are positional, so box,
     * key and value must stay in this order.
     */
    @android.webkit.JavascriptInterface
    public String getStorageKeys(String boxName) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().getStorageKeys(boxName);
    }

    @android.webkit.JavascriptInterface
    public String getStorageItem(String boxName, String key) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().getStorageItem(boxName, key);
    }

    @android.webkit.JavascriptInterface
    public void setStorageItem(String boxName, String key, String value) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().setStorageItem(boxName, key, value);
    }

    /**
     * The Base64 read and write pair forward raw Strings, with encoding and decoding done in the
     * target.
     */
    @android.webkit.JavascriptInterface
    public String loadBase64FromFile(String path) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().loadBase64FromFile(path);
    }

    @android.webkit.JavascriptInterface
    public boolean saveBase64ToFile(String base64Data, String targetPath) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().saveBase64ToFile(base64Data, targetPath);
    }

    /**
     * Gallery saving and its permission request both take a tag String and return nothing.
     */
    @android.webkit.JavascriptInterface
    public void saveImageToGallery(String path, String name, String tag) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().saveImageToGallery(path, name, tag);
    }

    @android.webkit.JavascriptInterface
    public void requestSaveGalleryPermission(String tag) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().requestSaveGalleryPermission(tag);
    }

    @android.webkit.JavascriptInterface
    public void openSystemSetting() {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().openSystemSetting();
    }

    /**
     * The alipay_ calls go to the djalipay JsApi singleton. All five Strings are positional, so
     * their order must match the target exactly.
     */
    @android.webkit.JavascriptInterface
    public void alipay_AuthV2(String prefix, String app_id, String msisdn, String email, String rsa2) {
        com.fenvitra.sdk.djalipay.JsApi.getInstance().alipay_AuthV2(prefix, app_id, msisdn, email, rsa2);
    }

    /**
     * signedStr and callback are relayed untouched.
     */
    @android.webkit.JavascriptInterface
    public void alipay_PayV2(String signedStr, String callback) {
        com.fenvitra.sdk.djalipay.JsApi.getInstance().alipay_PayV2(signedStr, callback);
    }

    /**
     * The remaining methods target the djwx JsApi singleton.
     */
    @android.webkit.JavascriptInterface
    public boolean isWXAppInstalled() {
        return com.fenvitra.sdk.djwx.JsApi.getInstance().isWXAppInstalled();
    }

    @android.webkit.JavascriptInterface
    public void signInWechat(String tag) {
        com.fenvitra.sdk.djwx.JsApi.getInstance().signInWechat(tag);
    }

    /**
     * Nine Strings are passed in one fixed order. The compiler cannot catch a swap between
     * parameters of the same type, so this list must mirror the target signature position by
     * position.
     */
    @android.webkit.JavascriptInterface
    public void payOnWechat(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign, String extData, String tag) {
        com.fenvitra.sdk.djwx.JsApi.getInstance().payOnWechat(appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign, extData, tag);
    }

    /**
     * share forwards the same first four parameters that wechat_ShareMiniProgram takes, without
     * the image path, userName and webpageUrl.
     */
    @android.webkit.JavascriptInterface
    public void share(String title, String desc, String query, int miniprogramType) {
        com.fenvitra.sdk.djwx.JsApi.getInstance().share(title, desc, query, miniprogramType);
    }

    @android.webkit.JavascriptInterface
    public void wechat_ShareMiniProgram(String title, String desc, String query, int miniprogramType, String imgPath, String userName, String webpageUrl) {
        com.fenvitra.sdk.djwx.JsApi.getInstance().wechat_ShareMiniProgram(title, desc, query, miniprogramType, imgPath, userName, webpageUrl);
    }

    /**
     * scene is an int relayed unchanged, and realpath is not checked here.
     */
    @android.webkit.JavascriptInterface
    public void wechat_ShareImage(String realpath, int scene) {
        com.fenvitra.sdk.djwx.JsApi.getInstance().wechat_ShareImage(realpath, scene);
    }

}
