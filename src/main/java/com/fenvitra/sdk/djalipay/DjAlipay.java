/*
 * Runs the Alipay SDK's blocking pay and auth calls on a new worker thread each and hands their
 * result map back on the main thread. initSdk stores the activity that PayV2 and AuthV2 later pass
 * to PayTask and AuthTask, so it must run before them; until it does, the tasks get null. One
 * lazily created instance is shared through getInstance.
 */
package com.fenvitra.sdk.djalipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.fenvitra.sdk.djbasesdk.IDjSdkBase;

import java.util.Map;
import java.util.function.Supplier;

// 支付宝支付（PayTask）与授权（AuthTask），SDK 调用放在子线程，结果切回主线程
public class DjAlipay implements IDjSdkBase {
    private static DjAlipay msInstance = null;
    public static DjAlipay getInstance() {
        if (msInstance == null) {
            msInstance = new DjAlipay();
        }
        return msInstance;
    }

    /**
     * Bound to the main looper, so every listener is called on the UI thread.
     */
    private Handler m_Handler = new Handler(Looper.getMainLooper());
    private Activity mMainActivity = null;

    private DjAlipay() {
    }

    @Override
    public void initSdk(Activity activity, IOnInitSdkCallback callbak) {
        mMainActivity = activity;
        // Reports success at once; storing the activity is the only setup.
        callbak.onSuccess();
    }

    public interface OnDjAlipayListener {
        void onComplete(Map<String, String> result);
    }

    // 支付：signedStr 为服务端签名后的订单串
    public void PayV2(final String signedStr, final OnDjAlipayListener listener) {
        final Activity activity = mMainActivity;
        _runOffUiThread(() -> new PayTask(activity).payV2(signedStr, true), listener);
    }

    // 授权：authInfo 为签名后的授权串
    public void AuthV2(final String authInfo, final OnDjAlipayListener listener) {
        final Activity activity = mMainActivity;
        _runOffUiThread(() -> new AuthTask(activity).authV2(authInfo, true), listener);
    }

    // SDK 调用会阻塞，放在子线程；结果切回主线程交给 listener
    private void _runOffUiThread(final Supplier<Map<String, String>> task, final OnDjAlipayListener listener) {
        new Thread(new Runnable() {
            @Override public void run() {
                // If the task throws, this thread ends before the post and the listener gets no
                // call.
                final Map<String, String> result = task.get();
                Log.i("DjAlipay", "result: " + result);
                m_Handler.post(new Runnable() {
                    @Override public void run() {
                        listener.onComplete(result);
                    }
                });
            }
        }).start();
    }
}
