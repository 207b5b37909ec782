/*
 * Keeps the app's writable web data directory in step with the installed package and supplies file
 * helpers for it. initWebCache compares the package's lastUpdateTime with the value stored in an
 * updateTime flag file. When they differ, it deletes the djAppData directory, recreates it and
 * writes the new value. The cacheDir it sets is then used by readLocalOrAssetBytes, which reads a
 * file from disk and falls back to the matching djAppData asset.
 */
package com.fenvitra.bcm.webview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class DjWebCacheInit {

    public static String TAG = "DjWebCacheInit";

    /**
     * Set by initWebCache; while it is null, the asset fallback returns null.
     */
    public static String cacheDir = null;
    private static long lastUpdateTimeVal = 0; // app 最后更新时间
    private static File flagPath = null;

    private DjWebCacheInit() {}

    /**
     * Returns 0 if the package info cannot be read, which initWebCache treats as failure.
     */
    private static long getAppUpdateTime(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.lastUpdateTime; // 返回最后更新时间
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean copyAssetsFolderToTargetDir(Context context, String assetsFolder, File targetFolder) {
        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }
        return true;
    }

    // 拷贝
    public static boolean copyFileFromAssets(Context context, String assetFileName, File targetFile) {
        InputStream inS = null;
        FileOutputStream outS = null; 
        try {
            inS = context.getAssets().open(assetFileName);
            // 覆盖
            outS = new FileOutputStream(targetFile);
            // Copies in 1 KB chunks until read returns -1. Any IOException, including a missing
            // asset, gives false after both streams are closed.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inS.read(buffer)) != -1) {
                outS.write(buffer, 0, bytesRead);
            }
            outS.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error copying file from assets: " + e.getMessage());
        } finally {
            try {
                if (inS != null) inS.close();
                if (outS != null) outS.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing streams: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Children are removed before the directory itself, and the first failed delete stops the walk
     * and returns false, possibly leaving part of the tree.
     */
    public static boolean deleteDirectory(File dir) { // 递归删除目录及其内容
        if (dir == null) {
            return true;  // 返回 true 表示操作成功（无需删除）
        }        
        if (dir.exists()) {
            if (dir.isDirectory()) {
                // 遍历目录中的所有文件和子目录
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // 递归删除每个文件和子目录
                        if (!deleteDirectory(file)) {
                            return false;
                        }
                    }
                }
            }
            // 删除当前文件或空目录
            return dir.delete();
        }
        // 如果目录不存在，返回 true
        return true;
    }

    public static boolean saveTextFile(File file, String content) {
        try (FileOutputStream outS = new FileOutputStream(file)) {
            // Writes the content in the platform default charset, replacing any existing file
            // contents.
            outS.write(content.getBytes());
            outS.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error saving file: " + e.getMessage());
        }
        return false;
    }

    public static String readTextFile(File file) {
        if (!file.exists()) {  // 检查文件是否存在
            return null;
        }
        FileReader fr = null;
        BufferedReader br = null;
        String result = null;
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            StringBuilder stringBuilder = new StringBuilder();
            // Lines are rejoined with "\n" and the final line break is dropped, so a file holding
            // "12\n" reads back as "12". An empty file gives an empty string.
            String line = br.readLine();
            if (line != null) {
                stringBuilder.append(line);    // 读取第一行
            }
            while ((line = br.readLine()) != null) {
                stringBuilder.append("\n" + line);
            }
            result = stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fr != null) {
            try {
                fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns false only before initWebCache has set flagPath or when the delete fails; removing
     * the flag makes the next initWebCache rebuild the directory.
     */
    public static boolean delFlag() {
        if (flagPath == null)
            return false;
        if (flagPath.exists()) {
            return flagPath.delete();
        }
        return true;
    }

    public static boolean resaveFlag() {
        if (flagPath == null)
            return false;
        // Rewrites the flag with the update time read by the last initWebCache.
        return saveTextFile(flagPath, "" + lastUpdateTimeVal);
    }

    // 初始化
    public static boolean initWebCache(Activity activity, File privatePath) {

        // Must run before delFlag, resaveFlag and the asset fallback, which all read the static
        // fields set here.
        lastUpdateTimeVal = getAppUpdateTime(activity);
        // The flag comparison below relies on this value being non-zero.
        if (lastUpdateTimeVal == 0) {
            Log.e(TAG, "获取app更新时间失败");
            return false;
        }

        File cacheDirFile = new File(privatePath, "djAppData");
        cacheDir = cacheDirFile.toString();

        flagPath = new File(privatePath, "updateTime");
        String result = readTextFile(flagPath);
        if (result != null) {
            long updateTimeVal = 0;
            try {
                // An unparsable flag leaves 0, which cannot equal the non-zero update time, so the
                // directory is rebuilt.
                updateTimeVal = Long.parseLong(result);
            } catch (NumberFormatException e) {
                Log.e(TAG, "字符串无法转换为 long 类型，重建缓存: " + e.getMessage());
            }
            // Matching times mean the directory belongs to this install, so it is kept as it is.
            if (updateTimeVal == lastUpdateTimeVal) // 无需覆盖
                return true;
        }

        // 删除旧的
        if (!deleteDirectory(cacheDirFile)) {
            return false;
        }

        // 创建目录
        if (!copyAssetsFolderToTargetDir(activity, "djAppData", cacheDirFile)) {
            return false;
        }
        // The flag is written last, so a failure in any earlier step leaves no matching flag and
        // the rebuild is retried on the next call.
        return saveTextFile(flagPath, "" + lastUpdateTimeVal);
    }

    // 路径不在 cacheDir 下或 assets 中无对应资源时返回 null。
    public static InputStream openAssetFallbackStream(Context context, String canonicalPath) {
        if (context == null || cacheDir == null || canonicalPath == null
                || !canonicalPath.startsWith(cacheDir)) {
            return null;
        }
        // Strips cacheDir and leading slashes. With cacheDir ending in djAppData, a path
        // .../djAppData/js/a.js maps to the asset djAppData/js/a.js. A path equal to cacheDir
        // leaves an empty remainder and yields null.
        String rel = canonicalPath.substring(cacheDir.length()).replaceFirst("^/+", "");
        if (rel.isEmpty()) {
            return null;
        }
        try {
            return context.getAssets().open("djAppData/" + rel);
        } catch (IOException e) {
            return null;
        }
    }

    // 可为空对象：找不到返回 null。
    public static byte[] readLocalOrAssetBytes(Context context, String canonicalPath) {
        if (canonicalPath == null) {
            return null;
        }
        File file = new File(canonicalPath);
        // The disk copy wins; a missing file or a read error falls through to the bundled asset.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                return readStreamBytes(in);
            } catch (IOException e) {
                /* 文件读取失败时继续尝试 assets 兜底。 */
            }
        }

        try (InputStream fallback = openAssetFallbackStream(context, canonicalPath)) {
            if (fallback == null) {
                return null;
            }
            return readStreamBytes(fallback);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readStreamBytes(InputStream in) throws IOException {
        ByteArrayOutputStream buffer =
                new ByteArrayOutputStream(Math.max(8192, in.available()));
        byte[] tmp = new byte[8192];
        int n;
        while ((n = in.read(tmp)) > 0) {
            buffer.write(tmp, 0, n);
        }
        return buffer.toByteArray();
    }
}
