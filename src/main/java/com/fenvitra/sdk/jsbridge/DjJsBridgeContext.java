package com.fenvitra.sdk.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * JSBridge 运行时上下文。
 *
 * <ul>
 *   <li>提供 {@link Context} 和 {@link Activity} 引用，供需要 Android API 的功能使用。</li>
 *   <li>提供 {@link #runOnUiThread} 方法，确保任务在主线程执行。</li>
 *   <li>事件回调通过 {@link DjJsBridgeCallback} 接口转发，由 {@link #init} 设置。</li>
 * </ul>
 */
public class DjJsBridgeContext {

    public static final String TAG = "DjJsBridgeContext";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /** 应用级 Context（可能为 null） */
    private static volatile Context sAppContext;
    /** 当前 Activity 引用（可能为 null） */
    private static volatile WeakReference<Activity> sActivityRef;
    /** 事件回调接口 */
    private static volatile DjJsBridgeCallback sCallback;

    private DjJsBridgeContext() {}

    /**
     * 初始化上下文。
     *
     * @param appContext 用于取得应用级 Context（可为 null）
     * @param activity   当前 Activity（可为 null）
     * @param callback   事件回调接口实现
     */
    public static void init(Context appContext, Activity activity, DjJsBridgeCallback callback) {
        // Store only the application Context so no Activity is retained here.
        sAppContext = appContext != null ? appContext.getApplicationContext() : null;
        // A weak reference keeps this static field from holding the Activity alive; getActivity
        // returns null once it is collected.
        sActivityRef = activity != null ? new WeakReference<>(activity) : null;
        sCallback = callback;
    }

    /**
     * 获取应用级 Context（可能为 null）。
     */
    public static Context getAppContext() {
        return sAppContext;
    }

    /**
     * 获取当前 Activity（可能为 null）。
     */
    public static Activity getActivity() {
        return sActivityRef != null ? sActivityRef.get() : null;
    }

    /**
     * 发送事件回调；未初始化回调时记录警告并丢弃。
     *
     * @param event 事件名称
     * @param data  事件数据
     */
    public static void emit(String event, String data) {
        // Read the volatile field once so a concurrent init cannot swap it between the null check
        // and the call.
        DjJsBridgeCallback callback = sCallback;
        if (callback != null) {
            callback.emit(event, data);
        } else {
            Log.w(TAG, "DjJsBridgeCallback 未初始化，丢弃回调: " + event);
        }
    }

    /**
     * 确保 runnable 在主线程执行。
     *
     * @param runnable 待执行的任务
     */
    public static void runOnUiThread(Runnable runnable) {
        if (runnable == null) return;
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            // Without a live Activity, post to the main looper; this always queues, even when
            // already on the main thread.
            sMainHandler.post(runnable);
        }
    }
}
