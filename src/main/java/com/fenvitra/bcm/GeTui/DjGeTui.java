/*
 * Connects the app to the push SDK's PushManager through the IDjSdkBase init contract and handles
 * notification permission for one main Activity. Calls must follow an order: preInit registers the
 * permission launcher on a ComponentActivity, which the Activity Result API requires before that
 * activity starts; initSdk then stores the activity and starts the SDK; only after that can the
 * permission, settings and dialog methods run, since they all use the stored activity.
 * requestNotificationPermission keeps one pending callback that is answered either at once or when
 * the launcher's result arrives, and is then cleared. The client id is filled in by
 * DjGeTuiIntentService when the SDK reports it.
 */
package com.fenvitra.bcm.GeTui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.fenvitra.sdk.djbasesdk.IDjSdkBase;
import com.igexin.sdk.PushManager;

public class DjGeTui implements IDjSdkBase {

    public static final String TAG = "DjGeTui";
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static DjGeTui msInstance = null;

    private DjGeTui() {}
    public static DjGeTui getInstance()
    {
        if(msInstance == null){
            msInstance = new DjGeTui();
        }

        return msInstance;
    }

    /**
     * Null until initSdk succeeds; every permission, settings and dialog method below dereferences
     * it.
     */
    private Activity mMainActivity = null;
    /**
     * Empty until the push service reports a client id through setClientId.
     */
    private String mClientId = "";
    private ActivityResultLauncher<String> mPermissionLauncher = null;
    /**
     * Holds only the callback of the latest request; a new request replaces one that has not been
     * answered yet.
     */
    private OnRequestNotificationPermissionCallback mRequestNotificationPermissionCallback = null;

    public void preInit(ComponentActivity activity) {
        // Each launcher result is routed to the pending callback, so both the prompt and the
        // immediate paths end in the same place.
        mPermissionLauncher =
                activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                        isGranted -> callRequestNotificationPermissionCallback(isGranted));
    }

    @Override
    public void initSdk(Activity activity, IOnInitSdkCallback callback) {
        // 必须先调用 preInit 注册权限申请
        if (mPermissionLauncher == null) {
            // Fails with code 1 without starting the SDK, because requestNotificationPermission
            // needs the launcher.
            callback.onFail(1, "need to call preInit first.");
        } else {
            mMainActivity = activity;
            // SDK初始化
            PushManager.getInstance().preInit(mMainActivity);
            PushManager.getInstance().initialize(mMainActivity);

            checkNotificationEnabled();

            // Success is reported as soon as the SDK calls return, without waiting for a client
            // id.
            callback.onSuccess();
        }
    }

    private void checkNotificationEnabled() {
        // Only logs the current state; it never prompts the user.
        boolean permissionEnabled = isNotificationEnabled();
        Log.i(TAG, "is notification enabled: " + permissionEnabled);
    }

    public void goSetting() {
        // Shows a confirm or cancel dialog; only the positive button goes on to open the system
        // notification settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
        builder.setTitle("开启通知权限");
        builder.setMessage("需要开启通知权限才能接收通知。");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openSystemNotificationSetting();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        // Back presses and outside taps cannot dismiss the dialog, so the user has to choose one
        // of the two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    // check is permission is granted.
    public boolean isNotificationEnabled() {
        return PushManager.getInstance().areNotificationsEnabled(mMainActivity);
    }

    public void openSystemNotificationSetting() {
        Intent intent = new Intent();
        // From Android O the package travels in EXTRA_APP_PACKAGE; on older versions it goes in
        // the "app_package" and "app_uid" extras instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mMainActivity.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", mMainActivity.getPackageName());
            intent.putExtra("app_uid", mMainActivity.getApplicationInfo().uid);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mMainActivity.startActivity(intent);
    }

    public void setClientId(String clientid) {
        mClientId = clientid;
    }

    public String getClientId() {
        return mClientId;
    }


    public interface OnRequestNotificationPermissionCallback {
        void onCallback(boolean enabled);
    }

    public void requestNotificationPermission(OnRequestNotificationPermissionCallback callback) {
        // Stored before branching so every path below, including the asynchronous launcher result,
        // reaches the same callback.
        mRequestNotificationPermissionCallback = callback;
        // Android 13以上通知权限申请代码
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 on.
            boolean permission = ContextCompat.checkSelfPermission(this.mMainActivity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            if (!permission) {
                // The answer comes back later through the launcher registered in preInit, so
                // preInit must have run.
                mPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                callRequestNotificationPermissionCallback(true);
            }
        } else {
            // Below Android 13 there is no runtime prompt, so the current enabled state is
            // reported at once.
            callRequestNotificationPermissionCallback(isNotificationEnabled());
        }
    }

    private void callRequestNotificationPermissionCallback(boolean value) {
        OnRequestNotificationPermissionCallback callback = mRequestNotificationPermissionCallback;
        // Cleared before the call so each callback fires at most once, even if it starts a new
        // request itself.
        mRequestNotificationPermissionCallback = null;

        if (callback != null) {
            callback.onCallback(value);
        }
    }
}
