package com.fenvitra.bridge.gen;

// 合并各模块的 JsApi 接口到单个 JavaScript 桥接类。
// 每个方法都转发到对应模块单例中的同名方法。
public class MergedJsBridge {

    @android.webkit.JavascriptInterface
    public void quit() {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().quit();
    }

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

    @android.webkit.JavascriptInterface
    public int keyboardGetBottomInset() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().keyboardGetBottomInset();
    }

    @android.webkit.JavascriptInterface
    public void initExSDK(String initParams) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().initExSDK(initParams);
    }

    @android.webkit.JavascriptInterface
    public String getDeviceModel() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getDeviceModel();
    }

    @android.webkit.JavascriptInterface
    public long getProcessMemory() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getProcessMemory();
    }

    @android.webkit.JavascriptInterface
    public long getAvailableMemory() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getAvailableMemory();
    }

    @android.webkit.JavascriptInterface
    public String getAppStr(String key) {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().getAppStr(key);
    }

    @android.webkit.JavascriptInterface
    public void openURL(String url) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().openURL(url);
    }

    @android.webkit.JavascriptInterface
    public boolean hotUpdate_clean() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().hotUpdate_clean();
    }

    @android.webkit.JavascriptInterface
    public boolean hotUpdate_downloadFile(String filePath, String targetPath, String md5Hex) {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().hotUpdate_downloadFile(filePath, targetPath, md5Hex);
    }

    @android.webkit.JavascriptInterface
    public boolean hotUpdate_saveTextToFile(String content, String targetPath) {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().hotUpdate_saveTextToFile(content, targetPath);
    }

    @android.webkit.JavascriptInterface
    public void hotUpdate_pushMoveFileAtApply(String absPath) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().hotUpdate_pushMoveFileAtApply(absPath);
    }

    @android.webkit.JavascriptInterface
    public void hotUpdate_pushDeleteFileAfterApply(String absPath) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().hotUpdate_pushDeleteFileAfterApply(absPath);
    }

    @android.webkit.JavascriptInterface
    public boolean hotUpdate_applyHotUpdateFile() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().hotUpdate_applyHotUpdateFile();
    }

    @android.webkit.JavascriptInterface
    public void setupHotBaseUrl(String url) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().setupHotBaseUrl(url);
    }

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

    @android.webkit.JavascriptInterface
    public void filePick(String mode, String callbackId) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().filePick(mode, callbackId);
    }

    @android.webkit.JavascriptInterface
    public void fileRelease(String uri) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().fileRelease(uri);
    }

    @android.webkit.JavascriptInterface
    public void sound_setSecretKey(String key) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().sound_setSecretKey(key);
    }

    @android.webkit.JavascriptInterface
    public void showToast(String message) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().showToast(message);
    }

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

    @android.webkit.JavascriptInterface
    public void djad_trackLogin(String jsonParams) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_trackLogin(jsonParams);
    }

    @android.webkit.JavascriptInterface
    public void djad_trackRegistration(String jsonParams) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_trackRegistration(jsonParams);
    }

    @android.webkit.JavascriptInterface
    public void djad_trackCreateRole(String roleId, String jsonParams) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_trackCreateRole(roleId, jsonParams);
    }

    @android.webkit.JavascriptInterface
    public void djad_trackPayment(String orderId, String price, long quantity, String productId, String jsonParams) {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_trackPayment(orderId, price, quantity, productId, jsonParams);
    }

    @android.webkit.JavascriptInterface
    public String djad_getInstallationId() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_getInstallationId();
    }

    @android.webkit.JavascriptInterface
    public String djad_getFirstOpenEventId() {
        return com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_getFirstOpenEventId();
    }

    @android.webkit.JavascriptInterface
    public void djad_flush() {
        com.fenvitra.bcm.webview.DjWebAppInterface.getInstance().djad_flush();
    }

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

    @android.webkit.JavascriptInterface
    public void setInitSkipOaid(boolean skip) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().setInitSkipOaid(skip);
    }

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

    @android.webkit.JavascriptInterface
    public String sound_play(String path, int isLoop, int volume) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_play(path, isLoop, volume);
    }

    @android.webkit.JavascriptInterface
    public void sound_stop(String path) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_stop(path);
    }

    @android.webkit.JavascriptInterface
    public void sound_pause(String path) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_pause(path);
    }

    @android.webkit.JavascriptInterface
    public void sound_resume(String path) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_resume(path);
    }

    @android.webkit.JavascriptInterface
    public boolean sound_checkIsStop(String path) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_checkIsStop(path);
    }

    @android.webkit.JavascriptInterface
    public void sound_setVolume(String path, int volume) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_setVolume(path, volume);
    }

    @android.webkit.JavascriptInterface
    public int sound_getVolume(String path) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_getVolume(path);
    }

    @android.webkit.JavascriptInterface
    public void sound_clearCacheWithPrefix(String keepPrefix) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().sound_clearCacheWithPrefix(keepPrefix);
    }

    @android.webkit.JavascriptInterface
    public String getStorageKeys(String group) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().getStorageKeys(group);
    }

    @android.webkit.JavascriptInterface
    public String getStorageItem(String key, String group) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().getStorageItem(key, group);
    }

    @android.webkit.JavascriptInterface
    public void setStorageItem(String key, String group, String value) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().setStorageItem(key, group, value);
    }

    @android.webkit.JavascriptInterface
    public String loadBase64FromFile(String path) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().loadBase64FromFile(path);
    }

    @android.webkit.JavascriptInterface
    public boolean saveBase64ToFile(String base64Data, String targetPath) {
        return com.fenvitra.sdk.djbasesdk.JsApi.getInstance().saveBase64ToFile(base64Data, targetPath);
    }

    @android.webkit.JavascriptInterface
    public void saveImageToGallery(String base64Data, String subDir, String galleryType) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().saveImageToGallery(base64Data, subDir, galleryType);
    }

    @android.webkit.JavascriptInterface
    public void requestSaveGalleryPermission(String callback) {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().requestSaveGalleryPermission(callback);
    }

    @android.webkit.JavascriptInterface
    public void openSystemSetting() {
        com.fenvitra.sdk.djbasesdk.JsApi.getInstance().openSystemSetting();
    }

    @android.webkit.JavascriptInterface
    public void alipay_AuthV2(String prefix, String app_id, String msisdn, String email, String rsa2) {
        com.fenvitra.sdk.djalipay.JsApi.getInstance().alipay_AuthV2(prefix, app_id, msisdn, email, rsa2);
    }

    @android.webkit.JavascriptInterface
    public void alipay_PayV2(String signedStr, String callback) {
        com.fenvitra.sdk.djalipay.JsApi.getInstance().alipay_PayV2(signedStr, callback);
    }

    @android.webkit.JavascriptInterface
    public boolean isWXAppInstalled() {
        return com.fenvitra.sdk.djwx.JsApi.getInstance().isWXAppInstalled();
    }

    @android.webkit.JavascriptInterface
    public void signInWechat(String scope) {
        com.fenvitra.sdk.djwx.JsApi.getInstance().signInWechat(scope);
    }

    @android.webkit.JavascriptInterface
    public void payOnWechat(String orderId, String partnerId, String prepayId, String nonceStr, String timeStamp, String sign, String packageValue, String appId, String callback) {
        com.fenvitra.sdk.djwx.JsApi.getInstance().payOnWechat(orderId, partnerId, prepayId, nonceStr, timeStamp, sign, packageValue, appId, callback);
    }

    @android.webkit.JavascriptInterface
    public void share(String shareTo, String content, String imgPath, int isCircle) {
        com.fenvitra.sdk.djwx.JsApi.getInstance().share(shareTo, content, imgPath, isCircle);
    }

    @android.webkit.JavascriptInterface
    public void wechat_ShareMiniProgram(String title, String desc, String picUrl, int isCircle, String userName, String url, String path) {
        com.fenvitra.sdk.djwx.JsApi.getInstance().wechat_ShareMiniProgram(title, desc, picUrl, isCircle, userName, url, path);
    }

    @android.webkit.JavascriptInterface
    public void wechat_ShareImage(String realpath, int scene) {
        com.fenvitra.sdk.djwx.JsApi.getInstance().wechat_ShareImage(realpath, scene);
    }

}
