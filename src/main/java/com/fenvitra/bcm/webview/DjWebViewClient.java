package com.fenvitra.bcm.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvitra.bcm.DjMainActivity;
import com.fenvitra.sdk.djbasesdk.DjSound;

import java.io.File;
import java.io.InputStream;

public class DjWebViewClient extends WebViewClient {

    public static String TAG = DjWebViewClient.class.getSimpleName();

    private final DjMainActivity _context;

    public DjWebViewClient(DjMainActivity _context) {
        this._context = _context;
    }

    // 页面加载开始時调用
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // 清空所有音频
        DjSound.getInstance().clearAll();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri requestUri = request.getUrl();

        if (DjFilePicker.LOCAL_HOST.equals(requestUri.getHost())
                || (requestUri.getPath() != null && requestUri.getPath().startsWith("/__local_file__/"))) {
            return _context.filePicker.intercept(request);
        }

        if ("get".equalsIgnoreCase(request.getMethod()) && ("file".equalsIgnoreCase(requestUri.getScheme()))){
            String path = requestUri.getPath();
            // Only paths under the web cache directory get fallback handling; other file URLs load
            // normally.
            if (path != null && path.startsWith((_context.webCacheDir))) {
                File f = new File(path);
                if (f.exists()) {
                    // Returning null lets the WebView read the existing file itself.
                    return null;
                }

                // 文件不存在，尝试从Assets侧获取
                InputStream is = DjWebCacheInit.openAssetFallbackStream(_context, path);
                if (is!=null) {
                    // For example, "a.js" maps to its registered MIME type, while an unknown
                    // extension falls back to application/octet-stream.
                    String mimeType = _getMimeType(path);
                    return new WebResourceResponse(mimeType, "UTF-8", is);
                }

                if (path.toLowerCase().endsWith(".png")) {
                    // 查询png缓存
                    WebResourceResponse wr = DjWebCacheMgr.getInstance().getPngResourceResponse(path);
                    if (wr != null) {
                        return wr;
                    }
                }
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    private String _getMimeType(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false keeps every navigation inside this WebView instead of handing it to
        // another app.
        return false;
    }
}
