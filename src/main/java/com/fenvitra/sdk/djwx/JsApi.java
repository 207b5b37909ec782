/*
 * Exposes WeChat login, payment and sharing to WebView JavaScript under the DjWX namespace by
 * forwarding to the DjWx singleton. Every call except isWXAppInstalled is posted to the UI thread
 * through DjJsBridgeContext.runOnUiThread. Login and payment later emit their result string under
 * the caller's tag, where an empty string means the request could not be sent.
 */
package com.fenvitra.sdk.djwx;

import android.webkit.JavascriptInterface;

import com.fenvitra.sdk.jsbridge.DjJsApi;
import com.fenvitra.sdk.jsbridge.DjJsBridgeContext;

@DjJsApi(namespace="DjWX")
public class JsApi {
    private static final JsApi INSTANCE = new JsApi();
    public static JsApi getInstance() { return JsApi.INSTANCE; }
    private JsApi() {

    }

    // 判断是否安装了微信客户端
    @JavascriptInterface
    public boolean isWXAppInstalled() {
        // Answers directly on the bridge thread, and returns false before DjWx.initSdk has run.
        return DjWx.getInstance().isWXAppInstalled();
    }

    @JavascriptInterface
    public void signInWechat(final String tag) {
        DjJsBridgeContext.runOnUiThread(new Runnable() {
            @Override public void run() {
                DjWx.OnDjLoginListener loginListener = new DjWx.OnDjLoginListener() {
                    @Override
                    public void onComplete(String data) {
                        DjJsBridgeContext.emit(tag, data);
                    }
                };
                DjWx.getInstance().SignInWechat(loginListener);
            }
        });
    }

    @JavascriptInterface
    public void payOnWechat(final String appId,
                            final String partnerId,
                            final String prepayId,
                            final String nonceStr,
                            final String timeStamp,
                            final String packageValue,
                            final String sign,
                            final String extData,
                            final String tag)
    {
        DjJsBridgeContext.runOnUiThread(new Runnable() {
            @Override public void run() {
                DjWx.OnDjPayListener payListener = new DjWx.OnDjPayListener() {
                    @Override
                    public void onComplete(String data) {
                        DjJsBridgeContext.emit(tag, data);
                    }
                };

                // The eight payment fields pass through unchanged, and DjWx matches the later
                // response by prepayId before emitting under the tag.
                DjWx.getInstance().PayOnWechat(appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign, extData, payListener);
            }
        });
    }

    @JavascriptInterface
    public void share(String title, String desc, String query, int miniprogramType) {
        DjJsBridgeContext.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Uses the default thumbnail plus a fixed user name and webpage URL; query becomes
                // the mini-program path.
                DjWx.getInstance().share(title, desc, query, "", miniprogramType, "gh_placeholder", "https://www.game.example");
            }
        });
    }

    @JavascriptInterface
    public void wechat_ShareMiniProgram(String title, String desc, String query, int miniprogramType, String img_path, String userName, String webpageUrl) {
        DjJsBridgeContext.runOnUiThread(new Runnable() {
            @Override public void run() {
                // img_path must not be null, because DjWx.share calls equals on it; an empty
                // string selects the default thumbnail.
                DjWx.getInstance().share(title, desc, query, img_path,  miniprogramType, userName, webpageUrl);
            }
        });
    }


    @JavascriptInterface
    public void wechat_ShareImage(String img_path, int scene) {
        DjJsBridgeContext.runOnUiThread(new Runnable() {
            @Override public void run() {
                // The scene value is passed to WeChat unchanged.
                DjWx.getInstance().shareImage(img_path, scene);
            }
        });
    }
}
