/*
 * Loads the bytes of a sound resource from a URI and passes them, with a process-wide key, to
 * AssetDecryptor.process. load() picks the route by scheme: http and https go through this
 * loader's OkHttpClient as a blocking call, and any other URI's path, or the whole string when it
 * has no path, goes to DjWebCacheInit.readLocalOrAssetBytes. Blank input, a bad URL, a non-2xx
 * status, an IO error or missing bytes all come back as null rather than as an exception. The
 * static key is read at each load, so changing it affects only later loads.
 */
package com.fenvitra.bcm;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.fenvitra.bcm.webview.DjWebCacheInit;
import com.fenvitra.sdk.djbasesdk.IDjSoundResourceLoader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 读取资源字节的实现：
 * <ul>
 *   <li>URI 是 http/https：{@link OkHttpClient} 直接拉远端</li>
 *   <li>其他（file / 相对路径等）：走 {@link DjWebCacheInit} 的本地或 assets 读取</li>
 * </ul>
 * 拿到字节后交给 {@link AssetDecryptor#process(byte[], String)} 处理。
 */
public class DjSoundResourceLoaderImpl implements IDjSoundResourceLoader {

    private static final String TAG = "DjSoundResourceLoader";

    /** 进程级密钥，通过 {@link #setSecretKey(String)} 写入，加载资源时传给 AssetDecryptor。 */
    private static volatile String sSecretKey = null;

    public static void setSecretKey(String key) {
        sSecretKey = key;
    }

    public static String getSecretKey() {
        return sSecretKey;
    }

    private final OkHttpClient mClient;
    private final Context mContext;

    public DjSoundResourceLoaderImpl(Context ctx) {
        mClient = new OkHttpClient.Builder().build();
        // The application context is kept, so the loader does not hold on to the Activity it was
        // built from.
        mContext = ctx.getApplicationContext();
    }

    @Override
    public byte[] load(String mapUri) {
        if (mapUri == null || mapUri.trim().isEmpty()) return null;
        // Uri.parse does not validate; for example "sounds/a.bin" parses with a null scheme and
        // takes the local branch.
        Uri uri = Uri.parse(mapUri);

        String scheme = uri.getScheme();
        byte[] bytes;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // execute() runs synchronously, so load blocks its caller until the download finishes
            // or fails.
            bytes = _downloadHttp(mapUri);
        } else {
            // 非 http(s) 走 DjWebCacheInit 的本地/assets 读取；没有 path 时用原串
            String resolved = uri.getPath();
            bytes = DjWebCacheInit.readLocalOrAssetBytes(mContext,
                    resolved != null ? resolved : mapUri);
        }

        // A null from either branch stops here, so AssetDecryptor is never called with null bytes.
        if (bytes == null) return null;
        // 交给 AssetDecryptor 按当前 SecretKey 处理
        return AssetDecryptor.process(bytes, sSecretKey);
    }

    private byte[] _downloadHttp(String url) {
        Request req;
        try {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL, which the
            // catch below turns into null.
            req = new Request.Builder().url(url).build();
        } catch (Throwable e) {
            // 非法 URL 不抛异常，直接返回 null
            Log.w(TAG, "非法 URL: " + url + ", " + e.getMessage());
            return null;
        }
        // try-with-resources closes the response and its body on every return path, including the
        // early failure return.
        try (Response resp = mClient.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                Log.w(TAG, "下载失败(" + resp.code() + "): " + url);
                return null;
            }
            ResponseBody body = resp.body();
            // bytes() reads the whole body into memory in one array.
            return body != null ? body.bytes() : null;
        } catch (Throwable e) {
            // 网络异常、超时、IO 错误——统一返回 null
            Log.w(TAG, "下载异常: " + url + ", " + e.getMessage());
            return null;
        }
    }
}
