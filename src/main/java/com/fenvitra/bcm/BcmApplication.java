package com.fenvitra.bcm;

import android.app.Application;

import com.fenvitra.sdk.djbasesdk.DjOaid;

/**
 * Application 类
 * 用于在应用启动时初始化 SDK
 */
public class BcmApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 在这里初始化 SDK，确保在 Activity 之前完成
        DjOaid.getInstance().onApplicationCreate();
    }
}
