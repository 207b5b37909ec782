/*
 * Hosts the app's single WebView page. onCreate sets immersive, keep-awake window flags, registers
 * a permission launcher, pre-initialises several SDKs, then runs initBasicSDKs. Only when every
 * basic SDK reports success is a WebView created and pointed at rxlq.html under the web cache
 * directory. JavaScript calls into Java through a MergedJsBridge registered as DjAppJsBridge. Java
 * events, including the back key, go to the page through onDjAppJsBridgeCallback with base64 data.
 * initExSDKs runs a second SDK list through the same sequential chain. The ad SDK is told about
 * pause and resume, and onDestroy releases sound and the file picker before ending the process.
 */
package com.fenvitra.bcm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.fenvitra.bcm.GeTui.DjGeTui;
import com.fenvitra.bcm.webview.DjFilePicker;
import com.fenvitra.bcm.webview.DjKeyboard;
import com.fenvitra.bcm.webview.DjWebAppInterface;
import com.fenvitra.bcm.webview.DjWebCacheInit;
import com.fenvitra.bcm.webview.DjWebCacheMgr;
import com.fenvitra.bcm.webview.DjWebViewClient;
import com.fenvitra.bridge.gen.MergedJsBridge;
import com.fenvitra.platform.djad.DjAdSdk;
import com.fenvitra.sdk.djalipay.DjAlipay;
import com.fenvitra.sdk.djbasesdk.DjNet;
import com.fenvitra.sdk.djbasesdk.DjOaid;
import com.fenvitra.sdk.djbasesdk.DjSaveGallery;
import com.fenvitra.sdk.djbasesdk.DjSound;
import com.fenvitra.sdk.djbasesdk.DjStorage;
import com.fenvitra.sdk.djbasesdk.IDjSdkBase;
import com.fenvitra.sdk.djwx.DjWx;
import com.fenvitra.sdk.jsbridge.DjJsBridgeCallback;
import com.fenvitra.sdk.jsbridge.DjJsBridgeContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DjMainActivity extends ComponentActivity {

    public static final String TAG = "DjMainActivity";

    // 回调接口
    public interface OnInitSdkCallback {
        /**
         * error_code is 0 on success and 1 when an SDK failed. The subSDK fields then carry the
         * failing SDK's own code and message.
         */
        void onCallback(final int error_code, final String error_msg, final int subSDK_error_code, final String subSDK_error_data);
    }

    private static final int INIT_SDK_ERROR_success = 0;           // 成功
    private static final int INIT_SDK_ERROR_sdk_init_fail = 1;     // sdk 初始化失败

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    /**
     * Created in onCreate and closed in onDestroy.
     */
    public DjFilePicker filePicker;

    /**
     * 启动时是否已初始化过一次sdk
     */
    private static boolean _basicSdksInited = false;
    /**
     * These flags are static while the lists are per instance, so a new activity in the same
     * process sees the flag set but an empty list. It is then reported as already initialised.
     */
    private static boolean _exSdksInited = false;

    /**
     * 要初始化的sdk列表
     */
    private final ArrayList<IDjSdkBase> _lstBasicSdks = new ArrayList<IDjSdkBase>();
    /**
     * Each list is drained from the front as SDKs succeed. An empty list after init means every
     * SDK succeeded; a non-empty one means init is still running or stopped on a failure.
     */
    private final ArrayList<IDjSdkBase> _lstExSdks = new ArrayList<IDjSdkBase>();

    public WebView myWebView = null;
    public String webCacheDir = "";

    /**
     * Results from this launcher go to mCurrentCallback, which is only set while initExSDKs waits
     * on the phone-state check.
     */
    private ActivityResultLauncher<String> mReadPhoneStatePermissionLauncher = null;
    private PermissionCallback mCurrentCallback = null;

    // 用于记录页面初始systemUiVisibility
    private int _initSystemUiVisibility = 0;

    // 初始化 基础sdk
    public void initBasicSDKs(final OnInitSdkCallback callback) {
        // A repeat call during init, or after a failure, returns with no callback at all. Only a
        // fully drained list answers with success.
        if(_basicSdksInited) {
            if(_lstBasicSdks.isEmpty()) {
                //sdk已经初始化
                callback.onCallback(INIT_SDK_ERROR_success, "sdk已经初始化", INIT_SDK_ERROR_success, "");
            }
            return;
        }
        // Set before the asynchronous chain starts, so a second call while SDKs are still
        // initialising takes the early return.
        _basicSdksInited = true;
        // sdk列表
        _lstBasicSdks.add(DjNet.getInstance());
        _lstBasicSdks.add(DjStorage.getInstance());
        _lstBasicSdks.add(DjSound.getInstance());
        _lstBasicSdks.add(DjWebCacheMgr.getInstance());
        _lstBasicSdks.add(DjSaveGallery.getInstance());

        // 逐个初始化sdk
        _continueInitDjSDKs(_lstBasicSdks, callback);
    }

    // 初始化 非基础sdk
    public void initExSDKs(final OnInitSdkCallback callback) {
        if(_exSdksInited) {
            if(_lstExSdks.isEmpty()) {
                //sdk已经初始化
                _OnInitExSdkResp(callback, INIT_SDK_ERROR_success, "sdk已经初始化", INIT_SDK_ERROR_success, "");
            }
            return;
        }
        _exSdksInited = true;

        // 自研
        _lstExSdks.add(DjKeyboard.getInstance());
        _lstExSdks.add(DjOaid.getInstance());

        // 第三方
        _lstExSdks.add(DjWx.getInstance());
        _lstExSdks.add(DjAlipay.getInstance());
        _lstExSdks.add(DjGeTui.getInstance());
        
        // 广告SDK初始化
        _lstExSdks.add(DjAdSdk.getInstance());

        // 依次初始化sdk
        OnInitSdkCallback subInitCallback = new OnInitSdkCallback() {
            @Override
            public void onCallback(int error_code, String error_msg, int subSDK_error_code, String subSDK_error_data) {
                _OnInitExSdkResp(callback, error_code, error_msg, subSDK_error_code, subSDK_error_data);
            }
        };

        // 初始化前，先检查权限
        int res = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (res == PackageManager.PERMISSION_GRANTED) {
            _continueInitDjSDKs(_lstExSdks, subInitCallback);
        } else {
            mCurrentCallback = granted -> {
                // Cleared first so that a later launcher result cannot start the chain a second
                // time.
                mCurrentCallback = null;
                _continueInitDjSDKs(_lstExSdks, subInitCallback);
            };
            // 不实际请求权限，直接按未授权继续初始化
            mCurrentCallback.onResult(false);
        }
    }

    // 依次初始化sdk
    private void _continueInitDjSDKs(final ArrayList<IDjSdkBase> lstSdks, final OnInitSdkCallback callback) {
        // Recursive chain: each SDK's onSuccess starts the next, so five basic SDKs mean five
        // nested initSdk calls. onFail stops the chain and leaves the failed SDK at the head of
        // the list.
        if (lstSdks.isEmpty()) {
            // 所有sdk初始化完毕
            if(callback != null) {
                callback.onCallback(INIT_SDK_ERROR_success, "sdk初始化成功", INIT_SDK_ERROR_success, "");
            }
        } else {
            lstSdks.get(0).initSdk(this, new IDjSdkBase.IOnInitSdkCallback() {
                @Override
                public void onSuccess() {
                    // Removing before recursing makes the next SDK the new head; with an empty
                    // list, the next call reports overall success.
                    lstSdks.remove(0);
                    _continueInitDjSDKs(lstSdks, callback);
                }

                @Override
                public void onFail(int error_code, String error_msg) {
                    if(callback != null) {
                        callback.onCallback(INIT_SDK_ERROR_sdk_init_fail, "sdk初始化失败", error_code, error_msg);
                    }
                }
            });
        }
    }

    /**
     * Logs only failures, then passes every result through unchanged.
     */
    private void _OnInitExSdkResp(OnInitSdkCallback callback, int error_code, String error_msg, int subSDK_error_code, String subSDK_error_data) {
        if(error_code != INIT_SDK_ERROR_success) {
            Log.e(TAG, "_OnInitExSdkResp: " + error_code + " : " + error_msg + " : " + subSDK_error_code + " : " + subSDK_error_data);
        }

        if(callback != null) {
            callback.onCallback(error_code, error_msg, subSDK_error_code, subSDK_error_data);
        }
    }

    public void onDjAppJsBridgeCallback(String key, String data) {
        // Posted to the UI thread because WebView methods must be called there, while bridge
        // events may come from other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 回调到js，数据以base64传递
                if (myWebView != null) {
                    String newData = stringToBase64(data);
                    // Only data is base64-encoded; key goes into the JS string unchanged. Example:
                    // the back key yields javascript:onDjAppJsBridgeCallback('onBackPressed', '').
                    String jscode = "javascript:onDjAppJsBridgeCallback('" + key + "', '" + newData + "')";
                    myWebView.evaluateJavascript(jscode, null);
                }
            }
        });
    }

    private void _resetSystemUiVisibility() {
        // Puts back the flags captured in onCreate.
        getWindow().getDecorView().setSystemUiVisibility(_initSystemUiVisibility);
    }

    private void _createWebView(String jsIndexFile, final boolean FixTo750BySize)
    {
        // 初始化 jsbridge 上下文，事件转发给js
        DjJsBridgeContext.init(getApplicationContext(), this, new DjJsBridgeCallback() {
            @Override
            public void emit(String key, String data) {
                onDjAppJsBridgeCallback(key, data);
            }
        });
        DjWebViewClient webViewClient = new DjWebViewClient(this);

        String interfaceName = "DjAppJsBridge";
        myWebView = new WebView(this);
        myWebView.setWebViewClient(webViewClient);
        myWebView.setBackgroundColor(android.R.attr.windowBackground);
        WebSettings settings = myWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // 设置允许音频自动播放
        settings.setMediaPlaybackRequiresUserGesture(false);
        String ua = settings.getUserAgentString();
        // The added suffix lets page scripts tell they are running inside this host.
        String newUa = ua + " DjHtml5/1.0";
        settings.setUserAgentString(newUa);
        // 注册供js调用的java对象
        myWebView.addJavascriptInterface(new MergedJsBridge(), interfaceName);
        // 设置界面
        setContentView(myWebView);
        // 加载页面
        myWebView.loadUrl(jsIndexFile);

        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bar areas, so screenHeight is the full panel height.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm); // 获取 getRealMetrics (DisplayMetrics outMetrics)

        if(FixTo750BySize) {
            // 保持布局为750 1624
            final int designWidth = 750;
            final int designHeight = 1624;
            // Taking min and max gives portrait dimensions whatever the current rotation.
            final int screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
            final int screenHeight = Math.max(dm.widthPixels, dm.heightPixels);
            // 使用ViewTreeObserver来精确监听布局变化
            myWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final int viewWidth = myWebView.getWidth();
                    final int viewHeight = myWebView.getHeight();

                    int topMargin = 0;
                    int bottomMargin = 0;

                    // 竖屏时按宽度缩放，上下留边
                    if(viewWidth < viewHeight)
                    {
                        // Example: a 1080×2400 screen gives realHeight (int)(1080/750×1624) =
                        // 2338, so 62 spare pixels split into 31 top and 31 bottom.
                        int realHeight = (int)(screenWidth / (double)designWidth * designHeight);
                        if(screenHeight > realHeight) {
                            topMargin = (screenHeight - realHeight) / 2;
                            bottomMargin = screenHeight - realHeight - topMargin;
                        }
                    }

                    // 复用现有 LayoutParams
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) myWebView.getLayoutParams();
                    // setLayoutParams asks for another layout pass, which would fire this listener
                    // again; skipping it when nothing changed prevents a loop.
                    if(params.topMargin == topMargin
                            && params.bottomMargin == bottomMargin) {
                        // 无需修改
                    } else {
                        params.topMargin = topMargin;
                        params.bottomMargin = bottomMargin;
                        myWebView.setLayoutParams(params);
                    }

                    Log.d(TAG, "webView size changed: " + viewWidth + "x" + viewHeight);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hide-navigation, immersive-sticky flags are stored so that onWindowFocusChanged can
        // apply them again.
        _initSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(_initSystemUiVisibility);

        // 避免休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 请求sdk之前，注册权限请求
        mReadPhoneStatePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if(mCurrentCallback != null) {
                        mCurrentCallback.onResult(isGranted);
                    }
                }
        );

        filePicker = new DjFilePicker(this);

        // The pre-inits run before initBasicSDKs and before any SDK chain starts.
        DjKeyboard.getInstance().preInit(this);
        DjWebAppInterface.getInstance().preInit(this);
        
        // 预初始化个推SDK
        DjGeTui.getInstance().preInit(this);
        
        // 预初始化广告SDK
        DjAdSdk.getInstance().preInit(this);

        // 开始请求sdk列表
        initBasicSDKs(new DjMainActivity.OnInitSdkCallback() {
            @Override
            public void onCallback(int error_code, String error_msg, int subSDK_error_code, String subSDK_error_data) {
                // On failure no WebView is created, so the window stays empty.
                if(error_code != INIT_SDK_ERROR_success) {
                    // 初始化sdk失败，不继续加载
                    return;
                }

                // 设置声音播放需要的处理对象
                DjSound.getInstance().setResourceLoader(new DjSoundResourceLoaderImpl(DjMainActivity.this));

                // 成功后才进入webView加载逻辑
                String jsIndexFile = "";
                // With false, the letterbox listener in _createWebView is never installed.
                boolean FixTo750BySize = false;
                File cacheDir = new File(DjWebCacheInit.cacheDir, "rxlq");
                webCacheDir = cacheDir.toString();
                jsIndexFile = "file://" + webCacheDir + "/rxlq.html";
                // 创建WebView进行页面加载
                _createWebView(jsIndexFile, FixTo750BySize);
            }
        });

        // Portrait is locked on every API level except 26 and 27, where the requested orientation
        // is left as is.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O
                && Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The ad SDK receives the same lifecycle as this activity.
        DjAdSdk.getInstance().onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DjAdSdk.getInstance().onResume(this);
    }

    @Override
    public void onDestroy() {
        // Released before super.onDestroy, while the activity is still valid.
        DjSound.getInstance().clearAll();

        if (null != filePicker) {
            filePicker.close();
        }

        super.onDestroy();

        // Ending the process also resets the static init flags, so the next launch runs both SDK
        // chains from scratch.
        System.exit(0); // 强制结束进程
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // System UI can clear the immersive flags, for example when the bars are swiped in, so
        // they are set again whenever focus comes back.
        if(hasFocus) {
            // 重新应用初始的系统UI标志
            _resetSystemUiVisibility();
        }
    }

    @Override
    public void onBackPressed() {
        // 返回键交给网页处理
        onDjAppJsBridgeCallback("onBackPressed", "");
    }

    // callback javascript use 'onDjAppJsBridgeCallback(_cmd,base64(data));'
    public static String stringToBase64(String src) {
        // android 用法
        return Base64.encodeToString(src.getBytes(), Base64.NO_WRAP);
    }

        /**
         * Reads an asset as text and joins its lines with \n, which drops a trailing newline and
         * turns \r\n into \n. Example: "a\r\nb\n" becomes "a\nb". An empty file gives "", and any
         * IOException gives null.
         */
        public String ReadAssetsTextFile(String path)
        {
           String ret = null;
           AssetManager assetManager = getApplicationContext().getAssets();
           InputStream inputStream = null;
           InputStreamReader isReader = null;
           BufferedReader reader = null;
           try {
           inputStream = assetManager.open(path);
           isReader = new InputStreamReader(inputStream);
           reader = new BufferedReader(isReader);

           StringBuilder builder = new StringBuilder();
           String firstLine = reader.readLine();
           if (firstLine != null) {
              builder.append(firstLine);
           }
           String line = null;
           while ((line = reader.readLine()) != null) {
              builder.append("\n" + line);
           }

           ret = builder.toString();
           } catch (IOException e){
              e.printStackTrace();
            } finally {
             // Each stream is closed on its own, so a failure closing one still lets the others
             // close.
             if (reader != null) {
               try {
                   reader.close();
                } catch (IOException e) {
                   e.printStackTrace();
               }
            }
           if (isReader != null) {
               try {
                   isReader.close();
                } catch (IOException e) {
                   e.printStackTrace();
                }
           }
           if (inputStream != null) {
               try {
                    inputStream.close();
           } catch (IOException e) {
                  e.printStackTrace();
               }
           }
        }

        return ret;
    }
}
