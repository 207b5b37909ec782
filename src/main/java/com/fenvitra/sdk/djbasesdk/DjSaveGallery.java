/*
 * Copies an image file into the shared photo collection through MediaStore and handles the
 * storage-write permission needed before Android Q. initSdk must run first with a
 * ComponentActivity. It keeps the activity for the ContentResolver and registers a permission
 * launcher whose result goes through callSaveGalleryPermissionResp to the callback stored by
 * requestSaveGalleryPermission. From Android Q on, saving uses a relative DCIM/Camera path.
 * Earlier versions use an absolute path, a rename when the name is taken and a media scan.
 */
package com.fenvitra.sdk.djbasesdk;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DjSaveGallery implements IDjSdkBase {
    public static final String TAG = "DjSaveGallery";

    private static DjSaveGallery msInstance = null;
    private Activity mMainActivity = null;
    /**
     * Holds one pending request; a second request before the first answer replaces it, so only the
     * latest caller is answered.
     */
    private OnBoolCallback onRequestSaveGalleryPermissionCallback = null;
    /**
     * Null until initSdk succeeds; requestSaveGalleryPermission launches it before Q when the
     * permission is missing.
     */
    private ActivityResultLauncher<String> mPermissionLauncher = null;


    public interface OnBoolCallback {
        void onCallback(boolean bResult);
    }

    private DjSaveGallery() {}

    public static DjSaveGallery getInstance() {
        if(msInstance == null) {
            msInstance = new DjSaveGallery();
        }
        return msInstance;
    }
    @Override
    public void initSdk(Activity mainActivity, IOnInitSdkCallback callback) {
        mMainActivity = mainActivity;
        if (!(mainActivity instanceof ComponentActivity)) {
            // Fails with code 1, but mMainActivity is already set, so saving and openSystemSetting
            // still have an activity while the launcher stays null.
            callback.onFail(1, "initSdk 需要 ComponentActivity 以使用 Activity Result API");
            return;
        }

        // registerForActivityResult must be called before the activity reaches STARTED, so initSdk
        // has to run early, such as from onCreate.
        ComponentActivity componentActivity = (ComponentActivity) mainActivity;

        // 注册权限请求回调
        mPermissionLauncher = componentActivity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> this.callSaveGalleryPermissionResp(isGranted)
        );

        callback.onSuccess();
    }

    /**
     * Returns true only after all bytes are copied and the streams close. It returns false for a
     * missing source, a failed insert, a null output stream or any exception.
     */
    public boolean saveImageToGallery(String sourcePath, String displayName) {
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            return false;
        }

        // With a null or empty name and source /x/a.png, the entry is named "a.png".
        String finalDisplayName = (displayName == null || displayName.isEmpty())
                ? sourceFile.getName()
                : displayName;

        ContentResolver resolver = null;
        Uri imageUri = null;

        try {
            resolver = mMainActivity.getContentResolver();

            // 1. 构造元数据 (ContentValues)
            ContentValues contentValues = new ContentValues();

            // 设置显示名和 MIME 类型
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, finalDisplayName);
            // The MIME type is image/png whatever format the source file has.
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

            // --- 兼容性处理：Android Q+ vs 旧版本 ---
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android Q+: 使用 RELATIVE_PATH 将图片存放到系统相册目录
                // 路径不需要 SD 卡权限，直接使用 DCIM/Camera 标准路径
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_DCIM + File.separator + "Camera");
            } else {
                // 旧版本 (< Android Q): 必须直接设置 DATA 字段 (绝对路径)
                File destinationDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM);
                File cameraDir = new File(destinationDir, "Camera");

                // 确保目录存在
                if (!cameraDir.exists())
                    cameraDir.mkdirs();

                File destinationFile = new File(cameraDir, finalDisplayName);
                // If "shot.png" already exists it becomes "shot_<millis>.png"; a name without a
                // dot such as "shot" becomes "shot_<millis>".
                if (destinationFile.exists()) {
                    // 避免覆盖
                    int lastDotIndex = finalDisplayName.lastIndexOf(".");
                    String namePart = finalDisplayName;
                    String extensionPart = "";
                    if (lastDotIndex != -1) {
                        namePart = finalDisplayName.substring(0, lastDotIndex);
                        extensionPart = finalDisplayName.substring(lastDotIndex);
                    }
                    destinationFile = new File(cameraDir,
                            namePart + "_" + System.currentTimeMillis() + extensionPart);
                }
                contentValues.put(MediaStore.Images.Media.DATA, destinationFile.getAbsolutePath());
            }

            // 2. 在 MediaStore 中创建新的占位符 (插入元数据)
            imageUri = resolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues);

            // Nothing was inserted, so there is no record to remove.
            if (imageUri == null) {
                Log.e(TAG, "保存失败: 无法创建 MediaStore 记录");
                return false;
            }

            // 3. 使用流 (Stream) 拷贝文件内容
            try (InputStream in = new FileInputStream(sourceFile);
                    OutputStream out = resolver.openOutputStream(imageUri);) {

                if (out == null) {
                    Log.e(TAG, "Failed to open output stream for URI: " + imageUri);
                    // 成功插入 URI 但写入流失败，需要删除这个孤立的记录
                    resolver.delete(imageUri, null, null);
                    return false;
                }

                // Copies in 1 KB chunks until read returns -1 at end of file.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.flush();

                // 4. 旧版本：触发媒体库扫描 (Android Q+ 不需要此操作)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Only the pre-Q branch put DATA into contentValues, so the scanned path is
                    // the absolute file just written.
                    MediaScannerConnection.scanFile(
                            mMainActivity,
                            new String[] { contentValues.getAsString(MediaStore.Images.Media.DATA) },
                            new String[] { "image/png" },
                            null);
                }

                Log.d(TAG, "Image saved successfully to: " + imageUri.toString());
                // Both streams close after this return is evaluated; if closing throws
                // IOException, the handler below deletes the record and false is returned instead.
                return true;
            }

        } catch (IOException e) {
            Log.e(TAG, "Error writing image to MediaStore", e);
            // 发生写入错误时，尝试删除创建的孤立记录
            try {
                if (imageUri != null) {
                    resolver.delete(imageUri, null, null);
                }
            } catch (Exception deleteError) {
                Log.e(TAG, "General error during saving process", deleteError);
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "General error during saving process", e);
            return false;
        }
    }

    /**
     * Answers at once on Q and later or when already granted; otherwise the answer comes later
     * through the launcher. The pre-Q launch requires a successful initSdk.
     */
    public void requestSaveGalleryPermission(OnBoolCallback callback) {
        onRequestSaveGalleryPermissionCallback = callback;

        // Android 10+ (Q) 及以上版本使用 Scoped Storage，不需要权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // 旧版本需要 WRITE_EXTERNAL_STORAGE 权限
            if (ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                callSaveGalleryPermissionResp(true);
            } else {
                mPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            // 新版本直接返回成功
            callSaveGalleryPermissionResp(true);
        }
    }

    /**
     * Reading and clearing the field makes each stored callback fire at most once, even if a
     * launcher result arrives after a direct answer.
     */
    private void callSaveGalleryPermissionResp(boolean isApproved) {
        OnBoolCallback callback = onRequestSaveGalleryPermissionCallback;
        onRequestSaveGalleryPermissionCallback = null;
        if (callback != null) {
            callback.onCallback(isApproved);
        }
    }
    /**
     * Opens this app's details page in system settings, found by package name.
     */
    public void openSystemSetting() {
        // 打开系统设置页面
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mMainActivity.getPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mMainActivity.startActivity(intent);
    }
}
