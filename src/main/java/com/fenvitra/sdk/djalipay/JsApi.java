/*
 * Exposes Alipay auth and pay to the page under the DjAlipay namespace. Each result map goes back
 * to the page as a JSON string through DjJsBridgeContext.emit, on the main thread where DjAlipay
 * calls its listeners.
 */
package com.fenvitra.sdk.djalipay;

import android.webkit.JavascriptInterface;

import com.fenvitra.sdk.jsbridge.DjJsApi;
import com.fenvitra.sdk.jsbridge.DjJsBridgeContext;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

@DjJsApi(namespace="DjAlipay")
public class JsApi {
    private static final JsApi INSTANCE = new JsApi();
    public static JsApi getInstance() { return JsApi.INSTANCE; }
    private JsApi() {

    }

    // 授权：结果以 "alipay_AuthV2" 回调
    @JavascriptInterface
    public void alipay_AuthV2(String prefix, String app_id, String msisdn, String email, String rsa2) {
        String authInfo;
        try {
            // Only the signature is URL-encoded; the other values go in as given. For example,
            // prefix a=1, app_id 7, empty msisdn and email, and rsa2 x+y give
            // a=1&app_id=7&msisdn=&email=&sign_type=RSA2&sign=x%2By.
            authInfo = prefix + "&app_id=" + app_id + "&msisdn=" + msisdn + "&email=" + email
                    + "&sign_type=RSA2&sign=" + URLEncoder.encode(rsa2, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this branch only satisfies the checked exception.
            throw new IllegalStateException(e);
        }
        DjAlipay.getInstance().AuthV2(authInfo, new DjAlipay.OnDjAlipayListener() {
            @Override
            public void onComplete(Map<String, String> result) {
                // Auth answers use this fixed key whatever the caller passes, unlike pay, whose
                // key is its callback argument.
                DjJsBridgeContext.emit("alipay_AuthV2", new JSONObject(result).toString());
            }
        });
    }

    // 支付：结果以 callback 回调
    @JavascriptInterface
    public void alipay_PayV2(String signedStr, final String callback) {
        DjAlipay.getInstance().PayV2(signedStr, new DjAlipay.OnDjAlipayListener() {
            @Override
            public void onComplete(Map<String, String> result) {
                DjJsBridgeContext.emit(callback, new JSONObject(result).toString());
            }
        });
    }
}
