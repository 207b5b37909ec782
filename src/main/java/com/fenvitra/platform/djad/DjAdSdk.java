/*
 * Drives the ad SDK from the app lifecycle through a lazily created singleton. preInit initializes
 * the SDK once, with the application context and a new OkHttpClient, then records a first-open
 * event with no identities. initSdk calls preInit, refreshes those identities with a filtered OAID
 * and ANDROID_ID, starts a session and reporting, then reports success. onResume and onPause map
 * to session start and stop, so they are meant to follow initSdk.
 */
package com.fenvitra.platform.djad;

import android.app.Activity;
import android.content.Context;

import com.fenvitra.sdk.djbasesdk.DjOaid;
import com.fenvitra.sdk.djbasesdk.IDjSdkBase;
import com.elmerex.sdk.DJAdConfig;
import com.elmerex.sdk.DJAdSDK;

import okhttp3.OkHttpClient;

public class DjAdSdk implements IDjSdkBase {
    private final static String TAG = "DjAdSdk";
    private static DjAdSdk msInstance = null;
    private Activity mActivity = null;

    private DjAdSdk() {
    }

    public static DjAdSdk getInstance() {
        if (msInstance == null) {
            msInstance = new DjAdSdk();
        }
        return msInstance;
    }

    private boolean mPreInited = false;

    public synchronized void preInit(Activity activity) {
        // The flag is set before any SDK call. Only the first call with a non-null activity does
        // the setup, and the lock stops two racing callers from both passing.
        if (mPreInited || activity == null) {
            return;
        } else {
            mPreInited = true;
        }

        mActivity = activity;

        // 初始化SDK配置
        Context context = mActivity.getApplicationContext();
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        // 初始化广告SDK
        DJAdSDK.init(context, new DJAdConfig.Builder()
                .setAppKey("YOUR_DJAD_APP_KEY")
                .setServerUrl("https://adserver.example")
                .build(), httpClient);
        DJAdSDK.trackFirstOpen(null, null);
    }

    @Override
    public void initSdk(Activity activity, IOnInitSdkCallback callback) {
        // 初始化广告SDK
        mActivity = activity;
        preInit(mActivity);

        // 刷新首次打开事件携带的设备标识（OAID/ANDROID_ID）
        String oaid = DjOaid.getInstance().oaid;
        // 校验 OAID：仅允许十六进制与连字符，排除纯 0/- 的异常值
        if (oaid != null) {
            // For example, "3f2a-9c" passes, while "0000-0000" passes the first pattern but
            // matches the all-zero one, so it becomes null.
            boolean validOaid = oaid.matches("^[0-9a-fA-F-]+$") && !oaid.matches("^[0-]+$");
            if (!validOaid) {
                oaid = null;
            }
        }
        // ANDROID_ID 同样校验，避免写入异常字符或纯 0/- 的占位值
        String androidId = null;
        // A null activity throws inside this try and is swallowed, which leaves androidId null.
        try {
            androidId = android.provider.Settings.Secure.getString(
                    activity.getApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID
            );
            if (androidId != null) {
                boolean validAndroidId = androidId.matches("^[0-9a-fA-F-]+$") && !androidId.matches("^[0-]+$");
                if (!validAndroidId) {
                    androidId = null;
                }
            }
        } catch (Exception ignored) {
        }
        // This runs even when both identities were rejected, passing nulls.
        DJAdSDK.updateFirstOpenIdentities(oaid, androidId);

        DJAdSDK.onSessionStart();
        DJAdSDK.startReporting();
        // Success is reported without waiting on any result from the SDK calls above.
        if (callback != null) callback.onSuccess();
    }

    public void onResume(Activity activity) {
        DJAdSDK.onSessionStart();
    }

    public void onPause(Activity activity) {
        DJAdSDK.onSessionStop();
    }
}
