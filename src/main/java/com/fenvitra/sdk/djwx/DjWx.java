/*
 * Wraps the WeChat Open SDK for login, payment, and mini-program or image sharing. initSdk must
 * run first: it reads the app id from the manifest meta-data key DJ_WX_APP_ID, creates the IWXAPI
 * and loads a default share thumbnail from assets. Every later call goes through
 * getWechatEntryAPI, which registers the app once and yields null while registration fails. Login
 * and payment each keep one pending listener plus a matching tag (the login state or the prepay
 * id). The entry activities route responses back here, and a response whose tag does not match is
 * dropped. The pending listener is cleared before it is called, so each request completes at most
 * once.
 */
package com.fenvitra.sdk.djwx;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvitra.sdk.djbasesdk.IDjSdkBase;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;

// WXEntryActivity微信登录，WXPayEntryActivity微信支付
public class DjWx implements IDjSdkBase {
    /**
     * Lazily created shared instance; the Activity, the IWXAPI and all pending-request state live
     * on it.
     */
    private static DjWx msInstance = null;
    public static DjWx getInstance() {
        if (msInstance == null) {
            msInstance = new DjWx();
        }
        return msInstance;
    }

    @Override
    public void initSdk(Activity activity, IOnInitSdkCallback callbak) {
        // The Activity is kept for reading assets and package meta-data and as the context for the
        // IWXAPI.
        mMainActivity = activity;
        {
            String strAppid = "";
            try {
                PackageManager packageManager = mMainActivity.getPackageManager();
                // If the application has no meta-data bundle, metaData is null and the lookup
                // throws, which is reported as code 1. If the bundle exists but the key is absent
                // or empty, the result is code 2.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(mMainActivity.getPackageName(), PackageManager.GET_META_DATA);
                strAppid = appInfo.metaData.getString("DJ_WX_APP_ID");
                this.strAppid = strAppid;
            } catch (Exception e) {
                callbak.onFail(1, "获取manifestPlaceholders.DJ_WX_APP_ID失败");
                return;
            }
            if (strAppid == null || strAppid.isEmpty()) {
                callbak.onFail(2, "未配置manifestPlaceholders.DJ_WX_APP_ID");
                return;
            }
        }
        // The last argument true turns on the SDK's signature check for this app id.
        mWechatEntryAPI = WXAPIFactory.createWXAPI(mMainActivity, strAppid, true);
        // The default thumbnail is read before success is reported, so shares made after init can
        // fall back to it.
        _ReadSharePng();
        callbak.onSuccess();
    }

//---------------------------------------------------------------------------------------

    private String strAppid = "";
    /**
     * Handler on the main looper; login and payment requests are posted through it, so their
     * pending state is written on the main thread.
     */
    private Handler m_Handler = new Handler(Looper.getMainLooper());
    private Activity mMainActivity = null;
    private IWXAPI mWechatEntryAPI = null;
    /**
     * Attempts registration on each call until it succeeds, then returns the same IWXAPI. Returns
     * null before initSdk or while registerApp keeps failing.
     */
    public IWXAPI getWechatEntryAPI() {
        boolean bOK = _RegWeichat();
        if (bOK) {
            return mWechatEntryAPI;
        }
        return null;
    }

    /**
     * Set once registerApp succeeds and never reset, so registration is retried only after
     * failures.
     */
    private boolean mIsReg = false;
    private DjWx() {
    }
    private boolean _RegWeichat() {
        if (!mIsReg) {
            try {
                // The null check comes first: before initSdk there is no API, and registration
                // counts as failed.
                boolean bRes = mWechatEntryAPI != null && mWechatEntryAPI.registerApp(strAppid);
                if (bRes) {
                    Log.i("wxapi", "msgApi.registerApp ok");
                    mIsReg = true;
                } else {
                    Log.e("wxapi", "msgApi.registerApp fail");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    // 判断是否安装了微信客户端
    public boolean isWXAppInstalled() {
        // Does not trigger registration and returns false before initSdk.
        return mWechatEntryAPI != null && mWechatEntryAPI.isWXAppInstalled();
    }

    public void onPaymentResp(BaseResp var){
        Log.e("JSBridge", "pay resp");
        PayResp payResp = (PayResp) var;
        // Only the response for the payment in flight passes. After completion mPrepayId is empty,
        // so a repeated response is dropped.
        if (!mPrepayId.equals(payResp.prepayId)) { return; }
        // The listener receives JSON with prepayId, returnKey, extData, errcode and errmsg. If put
        // throws, the fields added before the exception are still sent.
        JSONObject data = new JSONObject();
        try {
            data.put("prepayId", payResp.prepayId);// 商户在使用统一下单的Client 预下单获取得到的prepayId。
            data.put("returnKey", payResp.returnKey);// 商户自定义签名字段
            data.put("extData", payResp.extData);// 商户在调起 SDK 前可设置 extdata 透传值，该字段会原样返回供商户参考，不会参与签名。
            data.put("errcode", payResp.errCode);// int类型，支付结果码
            data.put("errmsg", payResp.errStr);// String类型，调起失败时的错误提示信息
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("JSBridge", data.toString());
        _onPayCallback(data.toString());
    }

    public interface OnDjPayListener {
        void onComplete(String dataString);
    }
    /**
     * Listener of the one payment in flight. A new PayOnWechat replaces it together with
     * mPrepayId, so an earlier listener is then never called.
     */
    private OnDjPayListener mPayListener = null;
    private String mPrepayId = "";
    public void PayOnWechat(
            final String appId,
            final String partnerId,
            final String prepayId,
            final String nonceStr,
            final String timeStamp,
            final String packageValue,
            final String sign,
            final String extData,
            final OnDjPayListener payListener)
    {
        Log.i("PayOnWechat", "------------------------------------------------------------------");
        Log.i("appId", String.valueOf(appId));
        Log.i("partnerId", String.valueOf(partnerId));
        Log.i("prepayId", String.valueOf(prepayId));
        Log.i("nonceStr", String.valueOf(nonceStr));
        Log.i("timeStamp", String.valueOf(timeStamp));
        Log.i("packageValue", String.valueOf(packageValue));
        Log.i("sign", String.valueOf(sign));
        Log.i("extData", String.valueOf(extData));
        Log.i("PayOnWechat", "------------------------------------------------------------------");
        final PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.packageValue = packageValue;
        request.sign = sign;
        request.extData = extData;

        // Pending state is written on the main thread just before sendReq, so it is in place
        // before any response is handled.
        m_Handler.post(new Runnable() {
            @Override public void run() {
                mPrepayId = prepayId;
                mPayListener = payListener;
                IWXAPI api = getWechatEntryAPI();
                // If the app cannot be registered or sendReq returns false, the listener completes
                // at once with an empty string instead of JSON.
                if (api == null || !api.sendReq(request)) {
                    _onPayCallback("");
                }
            }
        });
    }
    /**
     * Clearing the listener and prepay id before the call makes each pending payment complete at
     * most once. With no listener pending, it does nothing.
     */
    private void _onPayCallback(String param) {
        OnDjPayListener listener = mPayListener;
        if (listener == null) { return; }
        mPayListener = null;
        mPrepayId = "";
        listener.onComplete(param);
    }


    public interface OnDjLoginListener { void onComplete(String dataString); }
    /**
     * Listener and state tag of the one login in flight; a new SignInWechat replaces both.
     */
    private OnDjLoginListener mLoginListener = null;
    private String mLoginTag = "";
    public void onSignInWechatResp(BaseResp baseResp) {
        Log.e("JSBridge", "SignInWechat resp");
        SendAuth.Resp resp = (SendAuth.Resp)baseResp;
        String code = resp.code;
        // A response that carries a state must match the current login tag; a response with a null
        // state is accepted whatever the tag.
        if (resp.state != null && !mLoginTag.equals(resp.state)) { return; }
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
            data.put("errcode", resp.errCode);
            data.put("errmsg", resp.errStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("JSBridge", data.toString());
        _onSignInWechatCallback(data.toString());
    }

    public void SignInWechat(final OnDjLoginListener jbLoginCallback) {
        m_Handler.post(new Runnable() {
            @Override public void run() {
                mLoginListener = jbLoginCallback;
                // The tag has the form "Login_" + current millis + "_" + a random int, for example
                // Login_<millis>_-42. It is sent as the SendAuth state and compared in
                // onSignInWechatResp.
                mLoginTag = "Login_" + System.currentTimeMillis() + "_" + ThreadLocalRandom.current().nextInt();
                IWXAPI api = getWechatEntryAPI();
                if (api != null) {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = mLoginTag;
                    Log.w("WQSG", "SignInWechat start...");
                    boolean res = api.sendReq(req);
                    Log.w("WQSG", "SignInWechat:" + (res ? "true" : "false"));
                    // A false sendReq, like a missing API below, completes the login at once with
                    // an empty string.
                    if (!res) {
                        _onSignInWechatCallback("");
                    }
                } else {
                    _onSignInWechatCallback("");
                }
            }
        });
    }

    /**
     * Clears the listener and tag before calling, so each login completes at most once; with no
     * listener pending, it does nothing.
     */
    private void _onSignInWechatCallback(String code) {
        OnDjLoginListener listener = mLoginListener;
        if (listener == null) { return; }
        mLoginListener = null;
        mLoginTag = "";
        listener.onComplete(code);
    }

//---------------------------------------------------------------------------------------

    private byte[] mSharePng = new byte[0];
    /**
     * Fills mSharePng, the default thumbnail, which stays an empty array until assets/share.png is
     * read. Read errors are only logged, and the previous bytes are kept.
     */
    private void _ReadSharePng() {
        InputStream is = null;
        try {
            is = mMainActivity.getAssets().open("share.png");
            // The buffer is sized from available() and filled by a single read call.
            byte[] sharePng = new byte[ is.available() ];
            is.read(sharePng);
            mSharePng = sharePng;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The stream is closed after the read attempt, whether or not it succeeded.
        try {
            if (is != null) { is.close(); }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Tries seven fixed sizes from 500x400 down to 200x160, all 5:4 whatever the source shape.
     * Each is encoded as PNG, and the first encoding no larger than nMaxFileSize is returned.
     * Returns null if the file cannot be decoded or even 200x160 is too large. Example with a
     * 131072-byte limit: a 140 KB encoding at 500x400 is rejected, and if 450x360 yields 110 KB
     * that one is returned.
     */
    public byte[] LoadImgThumb(String path, int nMaxFileSize) {
        int[] widths = new int[] { 500, 450, 400, 350, 300, 250, 200 };
        int[] heights = new int[] { 400, 360, 320, 280, 240, 200, 160 };

        Bitmap img = BitmapFactory.decodeFile(path);
        if (img == null) {
            return null;
        }
        byte[] sharePng = null;
        for (int i = 0; i < widths.length; ++i) {
            Bitmap thumb = Bitmap.createScaledBitmap(img, widths[i], heights[i], true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless and the quality value is ignored for it, so only the smaller pixel
            // size reduces the output.
            thumb.compress(Bitmap.CompressFormat.PNG,100, baos);
            byte[] bytes = baos.toByteArray();
            if (bytes.length <= nMaxFileSize) {
                sharePng = bytes;
                break;
            }
        }
        return sharePng;
    }

    /**
     * Shares a mini-program card to a single chat session. The thumbnail is the default one unless
     * pngPath names a file whose PNG thumbnail fits in 128 * 1024 = 131072 bytes.
     */
    public void share(String title, String description, String path, String pngPath, int miniprogramType, String userName, String webpageUrl) {
        Log.i("WQSG", "share2");
        byte[] sharePng = mSharePng;
        // pngPath must be non-null; an empty string skips the custom thumbnail. A failed or
        // oversized custom thumbnail leaves the default in place.
        if (!pngPath.equals("")) {
            try {
                byte[] sharePng2 = LoadImgThumb(pngPath, 128 * 1024);
                if (sharePng2 != null) { sharePng = sharePng2; }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        WXMiniProgramObject msgobj = new WXMiniProgramObject();
        msgobj.webpageUrl = webpageUrl;
        msgobj.userName = userName;
        msgobj.path = path;
        msgobj.miniprogramType = miniprogramType;
        WXMediaMessage msg = new WXMediaMessage(msgobj);
        msg.title = title;
        msg.description = description;
        msg.thumbData = sharePng;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "miniProgram";
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        // Registration failure and the sendReq result are only logged; nothing is reported back to
        // the caller.
        IWXAPI api = getWechatEntryAPI();
        if (api != null) {
            Log.i("WQSG", "_RegWeichat ok");
            boolean bSend = api.sendReq(req);
            Log.i("WQSG", "sendReq:" + (bSend ? "ok" : "false"));
        } else {
            Log.i("WQSG", "_RegWeichat f");
        }
    }


    /**
     * Shares the full image file decoded to a Bitmap, with no resizing, to the caller's scene
     * value. As with share, the outcome is only logged.
     */
    public void shareImage(String imgPath, int scene) {
        Bitmap img = BitmapFactory.decodeFile(imgPath);
        WXImageObject imgObj = new WXImageObject(img);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img";
        req.message = msg;
        req.scene = scene;

        IWXAPI api = getWechatEntryAPI();
        if (api != null) {
            Log.i("WQSG", "_RegWeichat ok");
            boolean bSend = api.sendReq(req);
            Log.i("WQSG", "sendReq:" + (bSend ? "ok" : "false"));
        } else {
            Log.i("WQSG", "_RegWeichat f");
        }
    }
}
