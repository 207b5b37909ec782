/*
 * Measures how many pixels of the WebView the on-screen keyboard covers and reports changes to the
 * page. preInit must store the activity before initSdk runs. initSdk then attaches an insets
 * listener and an insets-animation callback to the WebView. Both feed one update routine that
 * caches the covered height and sends a keyboardBottomInsetChanged event only when the value
 * changes.
 */
package com.fenvitra.bcm.webview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fenvitra.bcm.DjMainActivity;
import com.fenvitra.sdk.djbasesdk.IDjSdkBase;

import java.util.List;

public class DjKeyboard implements IDjSdkBase {

    private static DjKeyboard msInstance = null;

    private DjKeyboard() {
    }

    public static DjKeyboard getInstance() {
        if (msInstance == null)
            msInstance = new DjKeyboard();
        return msInstance;
    }

    private DjMainActivity mMainActivity = null;

    /**
     * Covered height in pixels, 0 while the keyboard is hidden; volatile because it is written on
     * the UI thread and read by JavaScript bridge calls on another thread.
     */
    private volatile int _keyboardBottomInsetPx = 0;

    public void preInit(DjMainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    @Override
    public void initSdk(Activity mainActivity, IOnInitSdkCallback callback) {
        // preInit must have stored this same activity first; otherwise init fails with code 1 and
        // no listeners are installed.
        if (mainActivity != mMainActivity) {
            callback.onFail(1, "mainActivity != mMainActivity");
            return;
        }
        // Keyboard Insets
        _setupKeyboardInsets();
        callback.onSuccess();
    }

    public int getKeyboardBottomInset() {
        return _keyboardBottomInsetPx;
    }

    private void _setupKeyboardInsets() {

        // Catches inset changes that are not animated; the insets are returned unconsumed so the
        // WebView's normal inset handling still sees them.
        ViewCompat.setOnApplyWindowInsetsListener(mMainActivity.myWebView, (v, insets) -> {
            _updateKeyboardInsets(insets);
            return insets;
        });

        // CONTINUE_ON_SUBTREE lets child views receive the animation too, and onProgress
        // recomputes the value on every frame of the keyboard slide.
        ViewCompat.setWindowInsetsAnimationCallback(
                mMainActivity.myWebView,
                new WindowInsetsAnimationCompat.Callback(
                        WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
                    @Override
                    public WindowInsetsCompat onProgress(
                            WindowInsetsCompat insets,
                            List<WindowInsetsAnimationCompat> runningAnimations) {
                        _updateKeyboardInsets(insets);
                        return insets;
                    }
                });

        // Posted so the first inset pass runs after the WebView is attached and measured, giving
        // an initial value without waiting for a keyboard change.
        mMainActivity.myWebView.post(() -> ViewCompat.requestApplyInsets(mMainActivity.myWebView));
    }

    private void _updateKeyboardInsets(WindowInsetsCompat insets) {
        if (mMainActivity.myWebView == null)
            return;

        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
                && imeInsets.bottom > 0;
        int value = 0;
        int webViewHeight = mMainActivity.myWebView.getHeight();
        if (imeVisible && webViewHeight > 0) {
            View rootView = mMainActivity.myWebView.getRootView();
            int[] rootLocation = new int[2];
            int[] webViewLocation = new int[2];
            rootView.getLocationOnScreen(rootLocation);
            mMainActivity.myWebView.getLocationOnScreen(webViewLocation);

            // Example: a root at y=0 with height 2400 and a 900 px keyboard gives 1500; a WebView
            // at y=100 with height 2000 ends at 2100, so the covered height is 2100 - max(100,
            // 1500) = 600, inside the clamp range 0..2000.
            int rootContentBottom = rootLocation[1] + rootView.getHeight() - imeInsets.bottom;
            Rect visibleFrame = new Rect();
            rootView.getWindowVisibleDisplayFrame(visibleFrame);
            int visibleContentBottom = visibleFrame.bottom > 0
                    ? Math.min(rootContentBottom, visibleFrame.bottom)
                    : rootContentBottom;
            int webViewBottom = webViewLocation[1] + webViewHeight;
            int coveredHeight =
                    webViewBottom - Math.max(webViewLocation[1], visibleContentBottom);
            value = Math.max(0, Math.min(webViewHeight, coveredHeight));
        }

        if (value != _keyboardBottomInsetPx) {
            _keyboardBottomInsetPx = value;
            mMainActivity.onDjAppJsBridgeCallback("keyboardBottomInsetChanged", Integer.toString(value));
        }
    }
}
