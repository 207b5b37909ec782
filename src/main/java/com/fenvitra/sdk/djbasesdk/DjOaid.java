/*
 * Fetches the device OAID through MdidSdkHelper and stores it in the public oaid field, and
 * reports back only through onSuccess, never onFail. onApplicationCreate must run first to load
 * the native library and set a static flag, or initSdk throws an Error. initSdk then either
 * returns at once (skipInit or no certificate) or installs the certificate, sets a timeout and
 * starts the SDK. A listener records the OAID when the supplier supports it and posts onSuccess to
 * the UI thread; some result codes call that listener directly.
 */
package com.fenvitra.sdk.djbasesdk;

import android.app.Activity;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;

public class DjOaid implements IDjSdkBase{
    private final static String TAG = "DjOaid";

    private static final int SDK_INIT_TIMEOUT = 5000;
    /**
     * Static, so it is set once per process by onApplicationCreate and read by every initSdk call.
     */
    private static boolean initOnApplicationCreate = false;
    /**
     * When true, initSdk answers onSuccess without touching the SDK, leaving oaid as "".
     */
    public boolean skipInit = false;

    private static DjOaid msInstance = null;
    private Activity mMainActivity = null;
    /**
     * Stays "" unless the listener gets a supported supplier with a non-null OAID, so readers
     * should treat "" as not obtained.
     */
    public String oaid = "";
    public String vaid = "";
    public String aaid = "";
    /**
     * Certificate text for InitCert; while it is empty, initSdk skips the SDK entirely.
     */
    public String CERTIFICATE_STR = "";

    private DjOaid() {}

    public static DjOaid getInstance() {
        if(msInstance == null) {
            msInstance = new DjOaid();
        }
        return msInstance;
    }

    /**
     * Must run before initSdk, as the checked flag is only set here after the library loads.
     */
    public void onApplicationCreate() {
        System.loadLibrary("msaoaidsec");
        initOnApplicationCreate = true;
    }
    @Override
    public void initSdk(Activity mainActivity, IOnInitSdkCallback callback) {
        mMainActivity = mainActivity;
        if (!initOnApplicationCreate) {
            throw new Error("需要调用onApplicationCreate");
        }
        if (skipInit || CERTIFICATE_STR.isEmpty()) {
            callback.onSuccess();
            return;
        }
        boolean isCertCorrect;
        try {
            isCertCorrect = MdidSdkHelper.InitCert(mainActivity, CERTIFICATE_STR);
        } catch (Error e) {
            e.printStackTrace();
            isCertCorrect = false;
        }
        if (!isCertCorrect) {
            Log.w(TAG, "cert init failed");
            callback.onSuccess();
            return;
        }
        try {
            MdidSdkHelper.setGlobalTimeout(SDK_INIT_TIMEOUT);
        } catch (Error e) {
            e.printStackTrace();
        }
        IIdentifierListener listener = new IIdentifierListener() {
            @Override
            public void onSupport(IdSupplier idSupplier) {
                // A null supplier leaves oaid unchanged but still falls through to the posted
                // callback.
                if (null == idSupplier) {
                    Log.w(TAG, "onSupport: supplier is null");
                } else {
                    idSupplier.isLimited();
                    idSupplier.isSupportRequestOAIDPermission();
                    if (idSupplier.isSupported()) {
                        String oaid = idSupplier.getOAID();
                        if (null != oaid) {
                            DjOaid.this.oaid = oaid;
                        }
                    }
                }
                // runOnUiThread makes the caller's onSuccess run on the main thread, whichever
                // thread invoked the listener.
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }
        };
        int errorCode = 0;
        try {
            errorCode = MdidSdkHelper.InitSdk(mainActivity, false, true, false, false,  listener);
        } catch (Error e) {
            e.printStackTrace();
            errorCode = 1008615;
        }
        // Failure codes call the listener directly with an empty supplier so the init callback
        // still fires with oaid unchanged; an Error from InitSdk counts as 1008615. For 1008614,
        // 1008610 and unknown codes, the callback comes only from the SDK invoking the listener.
        IdSupplierImpl idsp = new IdSupplierImpl();
        if (errorCode == 1008616) {
            //证书未初始化或证书无效
            Log.w(TAG, "cert not init or check not pass");
            listener.onSupport(idsp);
        } else if (errorCode == 1008612) {
            //不支持的设备
            Log.w(TAG, "device not supported");
            listener.onSupport(idsp);
        } else if (errorCode == 1008615) {
            //SDK 调用出错
            Log.w(TAG, "sdk call error");
            listener.onSupport(idsp);
        } else if (errorCode == 1008613) {
            //加载配置文件出错
            Log.w(TAG, "failed to load config file");
            listener.onSupport(idsp);
        } else if (errorCode == 1008614) {
            Log.i(TAG, "result delay (async)");
        } else if (errorCode == 1008611) {
            Log.w(TAG, "manufacturer not supported");
            listener.onSupport(idsp);
        } else if (errorCode == 1008610) {
            Log.i(TAG, "result ok (sync)");
        } else {
            Log.w(TAG, "getDeviceIds: unknown code: " + errorCode);
        }

    }
}
