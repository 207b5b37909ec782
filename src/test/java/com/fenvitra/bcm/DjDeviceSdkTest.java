/*
 * Robolectric tests that call MergedJsBridge methods the way the page does. They check the return
 * values, the page answers DjAppHost records and the system state left in Robolectric's shadows.
 * Most tests start with DjAppHost.start. The SDK-failure test instead edits the package metadata
 * between DjAppHost.newProcess and DjAppHost.launch. initExSdk starts the extended SDKs and waits
 * for their JSON answer, and the push and WeChat checks call it first. The WeChat tests install a
 * WeChat package built with the SDK's own signature and feed responses through the app's
 * WXEntryActivity and WXPayEntryActivity.
 */
package com.fenvitra.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;

import com.fenvitra.bridge.gen.MergedJsBridge;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivemex.bcm2.wxapi.WXEntryActivity;
import com.mivemex.bcm2.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Device facts, SDK init, keyboard, network, OAID, debugging, toast/URL, push and WeChat (J3-J7, J16-J19). */
@RunWith(RobolectricTestRunner.class)
public class DjDeviceSdkTest {

    /**
     * Calls initExSDK under the key init and waits up to five seconds for the page answer. The
     * answer is parsed as a JSON object whose code and errid fields the callers read.
     */
    private static JsonObject initExSdk(MergedJsBridge bridge) throws Exception {
        bridge.initExSDK("init");
        return JsonParser.parseString(DjAppHost.awaitPageAnswer("init", 5000)).getAsJsonObject();
    }

    @Test
    public void deviceAndAppFacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ANDROID_ID is set before the app starts, so the value is already in place whenever
        // the bridge reads it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        MergedJsBridge bridge = DjAppHost.bridge(DjAppHost.start());

        assertEquals("a1b2c3d4e5f60789", bridge.getAndroidID());
        assertEquals(Build.BRAND, bridge.getBrand());
        assertEquals(Build.MODEL, bridge.getDeviceModel());
        assertEquals("Android " + Build.VERSION.RELEASE, bridge.getOsDesc());
        // The package name and version code are fixed values of the built app, and the version
        // code comes back as a string.
        assertEquals("com.mivemex.bcm2", bridge.getAppPackageName());
        assertEquals("22", bridge.getAppPackageVersionCode());
        assertTrue(bridge.getProcessMemory() >= 0);
        assertTrue(bridge.getAvailableMemory() >= 0);
        // getAppStr reads named app strings. Keys with no value, such as tracker and sub_channel,
        // answer an empty string.
        assertEquals("https://cdn.example/rxlq/31/", bridge.getAppStr("html5BaseUrlPath"));
        // hideSplash answers empty on the first read and 1 on the next, so the order of these two
        // asserts matters.
        assertEquals("", bridge.getAppStr("hideSplash"));
        assertEquals("1", bridge.getAppStr("hideSplash"));
        assertEquals("", bridge.getAppStr("tracker"));
        assertEquals("", bridge.getAppStr("sub_channel"));
    }

    @Test
    public void extendedSdksInitialiseInOrderAndKeyboardInsetReachesThePage() throws Exception {
        DjMainActivity activity = DjAppHost.start();
        MergedJsBridge bridge = DjAppHost.bridge(activity);

        JsonObject answer = initExSdk(bridge);

        // code 0 with errid 0 is the all-started answer. The failure test below expects code 1
        // with errid 2.
        assertEquals(0, answer.get("code").getAsInt());
        assertEquals(0, answer.get("errid").getAsInt());
        // An IME inset of 300 pixels at the bottom, marked visible, is how the test opens the
        // keyboard.
        WindowInsets ime = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsets.Type.ime(), true).build();
        // A device's WebView fills the window; Robolectric's has no view delegate to take a frame.
        Field bottom = View.class.getDeclaredField("mBottom");
        bottom.setAccessible(true);
        // With the WebView's bottom edge at the root view's height, the whole 300-pixel inset
        // falls on the WebView.
        bottom.setInt(activity.myWebView, activity.myWebView.getRootView().getHeight());
        activity.myWebView.dispatchApplyWindowInsets(ime);
        // The page is told the new inset under keyboardBottomInsetChanged, and
        // keyboardGetBottomInset must then report the same number.
        String inset = DjAppHost.awaitPageAnswer("keyboardBottomInsetChanged", 1000);
        assertEquals("300", inset);
        assertEquals(Integer.parseInt(inset), bridge.keyboardGetBottomInset());
    }

    @Test
    public void initStopsAtTheFailingSdk() throws Exception {
        DjAppHost.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Removing DJ_WX_APP_ID from the app's metadata before launch makes the WeChat step of the
        // SDK init fail.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("DJ_WX_APP_ID");
        MergedJsBridge bridge = DjAppHost.bridge(DjAppHost.launch());

        JsonObject answer = initExSdk(bridge);

        // code 1 marks a failed init, and errid 2 is the value carried when the WeChat step is the
        // one that fails.
        assertEquals(1, answer.get("code").getAsInt());
        assertEquals(2, answer.get("errid").getAsInt());
        // Queued work is allowed to run first, so a push SDK started after the failure would have
        // had the chance to set its client id.
        DjAppHost.idle();
        assertEquals("the SDKs after WeChat are not started", "", bridge.getuiGetClientId());
    }

    /**
     * Builds capabilities that name one transport plus internet access, for setting as a network's
     * state in the shadow.
     */
    private static NetworkCapabilities internetOver(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        return capabilities;
    }

    @Test
    public void wifiFollowsTheDefaultNetwork() throws Exception {
        DjMainActivity activity = DjAppHost.start();
        MergedJsBridge bridge = DjAppHost.bridge(activity);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager system = shadowOf(cm);
        // This lets the shadow deliver network callbacks when capabilities change.
        system.setNetworkCallbacksEnabled(true);
        assertFalse(bridge.isWifi());

        // Wi-Fi is made the active network first so getActiveNetwork returns it, and then it is
        // given Wi-Fi capabilities.
        system.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network wifi = cm.getActiveNetwork();
        system.setNetworkCapabilities(wifi, internetOver(NetworkCapabilities.TRANSPORT_WIFI));
        DjAppHost.idle();
        assertTrue(bridge.isWifi());

        // A second, cellular network gains capabilities, and isWifi stays true because it follows
        // the default network.
        system.setNetworkCapabilities(ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE),
                internetOver(NetworkCapabilities.TRANSPORT_CELLULAR));
        DjAppHost.idle();
        assertTrue("mobile data beside the default Wi-Fi", bridge.isWifi());

        // With no active network left, a fresh Wi-Fi capability update for the old network must
        // not turn isWifi back on.
        system.setActiveNetworkInfo(null);
        system.setNetworkCapabilities(wifi, internetOver(NetworkCapabilities.TRANSPORT_WIFI));
        DjAppHost.idle();
        assertFalse("Wi-Fi lost, no default network", bridge.isWifi());
    }

    @Test
    public void oaidStaysUnchangedBehindTheRefusedCertificate() throws Exception {
        MergedJsBridge bridge = DjAppHost.bridge(DjAppHost.start());
        // The key is only a PEM header with no body, so the certificate is refused. Init still
        // answers code 0, and every advertising id stays empty.
        bridge.setOaidKey("-----BEGIN CERTIFICATE-----");
        bridge.setInitSkipOaid(false);

        assertEquals(0, initExSdk(bridge).get("code").getAsInt());

        assertEquals("", bridge.getOAID());
        assertEquals("", bridge.getVAID());
        assertEquals("", bridge.getAAID());
    }

    @Test
    public void debuggingToastUrl() throws Exception {
        DjMainActivity activity = DjAppHost.start();
        MergedJsBridge bridge = DjAppHost.bridge(activity);

        // Turns WebView remote debugging on and off, reading the flag back after each change.
        bridge.setWebContentsDebuggingEnabled(true);
        assertTrue(bridge.getWebContentsDebuggingEnabled());
        bridge.setWebContentsDebuggingEnabled(false);
        assertFalse(bridge.getWebContentsDebuggingEnabled());

        // The toast must show the text exactly as given, non-ASCII characters included.
        bridge.showToast("保存成功");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        // openURL hands the address to the system as an ACTION_VIEW intent carrying the same URL.
        bridge.openURL("https://www.game.example/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.game.example/help", view.getDataString());
    }

    @Test
    public void pushClientIdNotificationsAndPermission() throws Exception {
        DjMainActivity activity = DjAppHost.start();
        MergedJsBridge bridge = DjAppHost.bridge(activity);
        // Before init, the push client id is an empty string.
        assertEquals("", bridge.getuiGetClientId());

        initExSdk(bridge);
        DjAppHost.idle();

        // After init and idling, the client id is 32 lowercase hexadecimal characters.
        assertTrue(bridge.getuiGetClientId().matches("[0-9a-f]{32}"));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(bridge.getuiIsNotificationEnabled());
        shadowOf(notifications).setNotificationsEnabled(true);
        assertTrue(bridge.getuiIsNotificationEnabled());

        // The request is denied through onRequestPermissionsResult, using the request code the
        // activity asked with, so the page gets 0.
        bridge.getuiRequestNotificationPermission();
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("0", DjAppHost.awaitPageAnswer("getuiRequestNotificationPermission", 1000));
        // Once the permission is granted, a new request answers 1 at once, read without waiting.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.getuiRequestNotificationPermission();
        assertEquals("1", DjAppHost.pageAnswer("getuiRequestNotificationPermission"));

        bridge.getuiOpenSystemNotificationSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The notification settings screen opens for this app's own package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.mivemex.bcm2", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void wechatWithoutTheWechatAppAnswersEmpty() throws Exception {
        MergedJsBridge bridge = DjAppHost.bridge(DjAppHost.start());
        initExSdk(bridge);

        // With no WeChat package installed, login and pay must still answer the page, each with an
        // empty string.
        assertFalse(bridge.isWXAppInstalled());
        bridge.signInWechat("wxLogin");
        bridge.payOnWechat("wx0000000000000000", "1900000109", "wx2017033010242291fcfe0db70013231072",
                "nonce", "1490840662", "Sign=WXPay", "sign", "order-1", "wxPay");
        bridge.share("title", "desc", "pages/index", 0);
        bridge.wechat_ShareImage("/none.png", 0);

        assertEquals("", DjAppHost.awaitPageAnswer("wxLogin", 1000));
        assertEquals("", DjAppHost.awaitPageAnswer("wxPay", 1000));
    }

    /** WeChat as the device has it: installed with its signing certificate. */
    private static void installWechat() throws Exception {
        // Reads the SDK's private expected signature, so the installed package carries the
        // certificate the SDK checks for.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        // The package metadata also names WeChat's pay entry class.
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /**
     * Reads a private field of the DjWx singleton, such as mLoginTag, the state a login response
     * must carry.
     */
    private static String pending(String field) throws Exception {
        Field f = com.fenvitra.sdk.djwx.DjWx.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String) f.get(com.fenvitra.sdk.djwx.DjWx.getInstance());
    }

    @Test
    public void wechatAnswersOnlyTheMatchingResponse() throws Exception {
        installWechat();
        MergedJsBridge bridge = DjAppHost.bridge(DjAppHost.start());
        initExSdk(bridge);
        bridge.signInWechat("wxLogin");
        bridge.payOnWechat("wx0000000000000000", "1900000109", "prepay-1", "nonce", "1490840662",
                "Sign=WXPay", "sign", "order-1", "wxPay");
        DjAppHost.idle();

        SendAuth.Resp login = new SendAuth.Resp();
        // A response whose state differs from the pending login tag is dropped, so the page has no
        // answer (null).
        login.state = "another-state";
        login.code = "code-1";
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        entry.onResp(login);
        assertNull(DjAppHost.pageAnswer("wxLogin"));
        // Copying the pending tag into state makes the same response match, and its code reaches
        // the page inside a JSON object.
        login.state = pending("mLoginTag");
        entry.onResp(login);
        assertEquals("code-1", JsonParser.parseString(DjAppHost.pageAnswer("wxLogin")).getAsJsonObject().get("code").getAsString());

        PayResp pay = new PayResp();
        // A pay response is matched by prepayId, so prepay-2 does not match the pending prepay-1
        // and is dropped.
        pay.prepayId = "prepay-2";
        pay.errCode = 0;
        WXPayEntryActivity payEntry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        payEntry.onResp(pay);
        assertNull(DjAppHost.pageAnswer("wxPay"));
        pay.prepayId = "prepay-1";
        payEntry.onResp(pay);
        assertEquals("prepay-1", JsonParser.parseString(DjAppHost.pageAnswer("wxPay")).getAsJsonObject().get("prepayId").getAsString());
    }

    @Test
    public void wechatRemovedAfterRegisteringAnswersLoginAndPayEmpty() throws Exception {
        installWechat();
        MergedJsBridge bridge = DjAppHost.bridge(DjAppHost.start());
        initExSdk(bridge);
        // share first registers with the installed WeChat, and the package is then removed before
        // login and pay are called.
        bridge.share("title", "desc", "pages/index", 0);
        DjAppHost.idle();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.tencent.mm");

        bridge.signInWechat("wxLogin");
        bridge.payOnWechat("wx0000000000000000", "1900000109", "prepay-1", "nonce", "1490840662",
                "Sign=WXPay", "sign", "order-1", "wxPay");

        // Both login and pay answer an empty string once WeChat is gone.
        assertEquals("", DjAppHost.awaitPageAnswer("wxLogin", 1000));
        assertEquals("", DjAppHost.awaitPageAnswer("wxPay", 1000));
    }
}
