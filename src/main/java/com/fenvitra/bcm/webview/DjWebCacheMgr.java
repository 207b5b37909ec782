/*
 * Manages the on-disk web content cache for the WebView: it sets up the cache directory and HTTP
 * clients, stages hot-update downloads in a separate djHotUpdate directory, and then moves them
 * into the live cache. The expected order is initSdk, then cleanHotUpdate, which creates the
 * staging state. After that come downloadHotUpdateFile or saveTextToHotUpdateFile, the push* calls
 * that queue paths, and finally applyHotUpdateFile. lockCall guards the two path lists and the
 * staging directory across the calling thread and OkHttp callback threads. Separately, PNG files
 * missing from the cache are served from a djPngCache mirror, downloaded on demand from
 * hotBaseUrl.
 */
package com.fenvitra.bcm.webview;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.fenvitra.bcm.DjMainActivity;
import com.fenvitra.sdk.djbasesdk.IDjSdkBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton SDK module; download results reach JavaScript through the activity's bridge callback
 * instead of return values.
 */
public class DjWebCacheMgr implements IDjSdkBase {

    public static String TAG = DjWebCacheMgr.class.getSimpleName();
    public static String cacheDir = null;

    private static DjWebCacheMgr msInstance = null;

    private DjMainActivity activity;
    /**
     * Client for hot-update downloads only, so cleanHotUpdate can cancel all of its calls without
     * touching PNG fetches on pngOkHttpClient.
     */
    private OkHttpClient okHttpClient;
    private OkHttpClient pngOkHttpClient;

    private final ReentrantLock lockCall = new ReentrantLock();
    /**
     * Cleared while a hot update is being reset, so that late OkHttp callbacks from cancelled
     * downloads report nothing to JavaScript.
     */
    private volatile boolean isHotUpdateRunning = false;
    private ArrayList<String> lstAddHotUpdateFile = new ArrayList<>();
    private ArrayList<String> lstDelHotUpdateFile = new ArrayList<>();
    /**
     * Stays null until cleanHotUpdate runs; downloadHotUpdateFile, saveTextToHotUpdateFile and
     * applyHotUpdateFile return false while it is null.
     */
    private File djHotUpdateDir;

    private String hotBaseUrl = "";
    /**
     * Maps a requested PNG path to a latch, so concurrent misses for the same image trigger one
     * download and the other threads wait on it.
     */
    private final ConcurrentHashMap<String, CountDownLatch> downloadingPngTasks = new ConcurrentHashMap<>();

    private DjWebCacheMgr() {

    }

    public static DjWebCacheMgr getInstance() {
        if (msInstance == null) {
            msInstance = new DjWebCacheMgr();
        }
        return msInstance;
    }

    @Override
    public void initSdk(Activity _activity, IOnInitSdkCallback _cb) {
        // 设置全局变量
        activity = (DjMainActivity) _activity;

        // 1.初始化WEB缓存目录
        File destDir = new File(_activity.getFilesDir(), "djWebCache");
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        // On failure this returns without notifying _cb and before either OkHttp client is
        // created.
        if (!DjWebCacheInit.initWebCache(_activity, destDir)) {
            return;
        }

        // 2.初始化OkHttp客户端
        okHttpClient = new OkHttpClient.Builder()
                .build();
        pngOkHttpClient = new OkHttpClient.Builder()
                .build();

        // 3.通知SDK引擎初始化完成
        _cb.onSuccess();
    }

    /**
     * Resets hot-update state: it stops reporting, cancels in-flight downloads, clears both
     * queues, wipes the staging directory, and then re-enables reporting. It returns false if the
     * directory cannot be deleted; the running flag then stays false.
     */
    public boolean cleanHotUpdate() {
        isHotUpdateRunning = false;

        lockCall.lock();
        // 终止okhttp线程，阻塞等待
        okHttpClient.dispatcher().cancelAll();
        // Polls every 50 ms until the dispatcher has no queued or running calls, so no callback
        // can write into the directory that is deleted next.
        while (okHttpClient.dispatcher().queuedCallsCount() > 0 || okHttpClient.dispatcher().runningCallsCount() > 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // 清空数据
        lstAddHotUpdateFile.clear();
        lstDelHotUpdateFile.clear();
        // 清空目录
        djHotUpdateDir = new File(activity.getFilesDir(), "djHotUpdate");
        if (!DjWebCacheInit.deleteDirectory(djHotUpdateDir)) {
            lockCall.unlock();
            return false;
        }

        lockCall.unlock();

        // 开启标志
        isHotUpdateRunning = true;
        return true;
    }

    /**
     * Returns true as soon as the request is queued; the real outcome arrives later through
     * downloadHotUpdateFileResp with code 0 (saved), 1 (network failure), 2 (non-200 status) or 3
     * (write failure), echoed with a_tag.
     */
    public boolean downloadHotUpdateFile(String a_tag, String a_url, String a_path) {
        if (djHotUpdateDir == null) {
            return false;
        }
        // Rejects a_path if it resolves outside the staging directory, for example "../x".
        if (!isInsideDir(djHotUpdateDir, new File(djHotUpdateDir, a_path))) {
            Log.e(TAG, "downloadHotUpdateFile: invalid path '" + a_path + "'");
            return false;
        }

        lockCall.lock();
        try {

        // 保证热更新文件夹存在
        if (!djHotUpdateDir.exists()) {
            djHotUpdateDir.mkdirs();
        }
        // 获得本地存放目录
        File localFile = new File(djHotUpdateDir, a_path);
        // 生成OkHttpRequest对象
        final Request request = new Request.Builder()
                .url(a_url)
                .get()
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure: '" + a_url + "'" + e.getMessage());
                // Drops the result if cleanHotUpdate has started a reset since this request was
                // queued.
                if (!isHotUpdateRunning) {
                    return;
                }
                downloadHotUpdateFileResp(a_tag, a_path, 1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!isHotUpdateRunning) {
                    return;
                }
                if (response.code() != 200) {
                    Log.w(TAG, "onResponse: '" + a_url + "' code = " + response.code());
                    response.close();
                    downloadHotUpdateFileResp(a_tag, a_path, 2);
                    return;
                }

                // saveStreamToFile replaces whatever is at localFile and closes the body stream in
                // both the success and failure cases.
                if (!saveStreamToFile(response.body().byteStream(), localFile)) {
                    downloadHotUpdateFileResp(a_tag, a_path, 3);
                    return;
                } else {
                    downloadHotUpdateFileResp(a_tag, a_path, 0);
                    return;
                }
            }
        });

        } finally {
            lockCall.unlock();
        }

        return true;
    }

    /**
     * Writes a_text as UTF-8 into the staging directory at a_path, replacing any existing file or
     * directory there. Unlike downloads, this is synchronous and does not take lockCall.
     */
    public boolean saveTextToHotUpdateFile(String a_text, String a_path) {
        if (djHotUpdateDir == null) {
            return false;
        }

        // 1. 创建目标文件对象
        File file = new File(djHotUpdateDir, a_path);
        if (!isInsideDir(djHotUpdateDir, file)) {
            Log.e(TAG, "saveTextToHotUpdateFile: invalid path '" + a_path + "'");
            return false;
        }
        if (!keepFilePathDir(file)) {
            return false;
        }

        // 2. 写入文本到文件
        FileOutputStream fos = null;
        OutputStreamWriter writer = null;

        try {
            fos = new FileOutputStream(file);
            writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8); // 指定编码为 UTF-8

            writer.write(a_text);   // 写入文本
            return true;
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        } finally {
            // 关闭资源
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues a staged path to be moved into the live cache by applyHotUpdateFile; duplicates are
     * ignored, so each path is moved once.
     */
    public void pushMoveFileAtApplyHotUpdate(String a_path) {
        lockCall.lock();
        if (lstAddHotUpdateFile.contains(a_path)) {
            lockCall.unlock();
            return;
        }
        lstAddHotUpdateFile.add(a_path);
        lockCall.unlock();
    }

    /**
     * Queues a live-cache path for deletion during applyHotUpdateFile; duplicates are ignored.
     */
    public void pushDeleteFileAfterApplyHotUpdate(String a_path) {
        lockCall.lock();
        if (lstDelHotUpdateFile.contains(a_path)) {
            lockCall.unlock();
            return;
        }
        lstDelHotUpdateFile.add(a_path);
        lockCall.unlock();
    }

    /**
     * Applies the queued changes under lockCall: all deletions first, then all moves from staging
     * into activity.webCacheDir. Any invalid path or failed step returns false at once, and
     * changes already made stay in place.
     */
    public boolean applyHotUpdateFile() {
        lockCall.lock();

        try {
            if (djHotUpdateDir == null) {
                return false;
            }

            File cacheDir = new File(activity.webCacheDir);
            // The DjWebCacheInit flag is removed before the cache is touched and rewritten only
            // after every step succeeds, so a partial apply leaves it absent.
            if (!DjWebCacheInit.delFlag()) {
                return false;
            }

            for (final String pathDel : lstDelHotUpdateFile) {
                File localFileDel = new File(cacheDir, pathDel);
                if (!isInsideDir(cacheDir, localFileDel)) {
                    Log.e(TAG, "applyHotUpdateFile: invalid path '" + pathDel + "'");
                    return false;
                }
                // A missing deletion target is skipped rather than treated as an error.
                if (!localFileDel.exists()) {
                    continue;
                }

                if (localFileDel.isDirectory()) {
                    // 当前是文件夹类型
                    if (!DjWebCacheInit.deleteDirectory(localFileDel)) {
                        Log.e(TAG, "applyHotUpdateFile:dstFile.deleteDirectory:Failure");
                        return false;
                    }
                } else {
                    // 当前是文件类型
                    if (!localFileDel.delete()) {
                        Log.e(TAG, "applyHotUpdateFile:dstFile.delete:Failure");
                        return false;
                    }
                }
            }

            for (final String pathMove : lstAddHotUpdateFile) {
                File srcFileMove = new File(djHotUpdateDir, pathMove);
                File dstFileMove = new File(cacheDir, pathMove);
                if (!isInsideDir(djHotUpdateDir, srcFileMove) || !isInsideDir(cacheDir, dstFileMove)) {
                    Log.e(TAG, "applyHotUpdateFile: invalid path '" + pathMove + "'");
                    return false;
                }
                if (!srcFileMove.exists()) {
                    Log.e(TAG, "applyHotUpdateFile:!srcFile.exists");
                    return false;
                }

                // Clears anything already at the destination and makes sure its parent directories
                // exist, because renameTo needs both.
                if (!keepFilePathDir(dstFileMove)) {
                    return false;
                }

                // When a direct rename fails, the file is copied to "<dst>.tmp" and then renamed,
                // so the final name only ever points to a complete file.
                if (!srcFileMove.renameTo(dstFileMove)) {
                    File dstFileTmp = new File(dstFileMove + ".tmp");

                    // 复制文件
                    if(!moveFile(srcFileMove, dstFileTmp)) {
                        // 复制失败
                        return false;
                    }

                    // 修改tmp文件名
                    if(!dstFileTmp.renameTo(dstFileMove)) {
                        // 修改失败，删除临时文件，返回失败
                        dstFileTmp.delete();
                        return false;
                    }
                }
            }
            DjWebCacheInit.resaveFlag();
            return true;
        } finally {
            lockCall.unlock();
        }
    }

    /**
     * 下载文件响应指令给Js侧
     *
     * @param a_tag  回调标识
     * @param a_path 本地文件名
     * @param a_code 返回值：0为成功，否则为其他错误编码
     */
    private void downloadHotUpdateFileResp(final String a_tag, final String a_path, final int a_code) {
        // Posts to the UI thread because OkHttp invokes callbacks on its own threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 生成JSON文件
                JSONObject respObj = new JSONObject();
                try {
                    respObj.put("tag", a_tag);
                    respObj.put("path", a_path);
                    respObj.put("code", a_code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                activity.onDjAppJsBridgeCallback("downloadHotUpdateFile", respObj.toString());
            }
        });
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The trailing
     * separator keeps a sibling such as "djHotUpdateX" from matching "djHotUpdate", and the base
     * itself does not count as inside.
     */
    private static boolean isInsideDir(File a_base, File a_file) {
        try {
            String basePath = a_base.getCanonicalPath();
            String filePath = a_file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Leaves a_file's path empty with its parent directories in place: an existing file or
     * directory is deleted, and a missing path is created with mkdirs and then its last level is
     * removed. It returns false if any of these steps fails.
     */
    private boolean keepFilePathDir(final File a_file) {
        if (a_file.exists()) {
            // 文件存在，则根据文件类型执行删除
            if (a_file.isDirectory()) {
                // 当前是文件夹类型
                if (!DjWebCacheInit.deleteDirectory(a_file)) {
                    Log.e(TAG, "keepFilePathDir:deleteDirectory:Failure");
                    return false;
                }
            } else {
                // 当前是文件类型
                if (!a_file.delete()) {
                    Log.e(TAG, "keepFilePathDir:delete:Failure");
                    return false;
                }
            }
        } else {
            // 文件不存在，先创建完整路径再删除末级，保证父目录存在
            if (!a_file.mkdirs()) {
                Log.e(TAG, "keepFilePathDir:mkdirs:Failure");
                return false;
            }
            if (!a_file.delete()) {
                Log.e(TAG, "keepFilePathDir:delete:Failure");
                return false;
            }
        }
        return true;
    }

    /**
     * Copies srcFile to dstFile and then deletes srcFile; this is the fallback when rename fails,
     * such as across filesystems.
     */
    private boolean moveFile(File srcFile, File dstFile) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(srcFile);
            if (!saveStreamToFile(fis, dstFile)) {
                return false;
            }
            // saveStreamToFile has already closed fis; this close and the one in finally have no
            // further effect.
            fis.close();
            if (!srcFile.delete()) {
                Log.e(TAG, "moveFile: Failed to delete source file: " + srcFile);
                return false;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error moving file: " + e.getMessage());
            return false;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error closing streams: " + e.getMessage());
            }
        }
    }

    /**
     * Copies is to a_file in 2048-byte chunks. It always closes is, even when keepFilePathDir
     * fails, so callers must not reuse the stream.
     */
    private boolean saveStreamToFile(InputStream is, File a_file) {
        if (!keepFilePathDir(a_file)) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(a_file);
            byte[] buffer = new byte[2048];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An empty value disables on-demand PNG downloads in getPngResourceResponse.
     */
    public void setupHotBaseUrl(String baseurl) {
        hotBaseUrl = baseurl;
    }

    /**
     * Deletes every file in the djPngCache subtree for the current webCacheDir whose relative path
     * is not in pngList; directories are kept, even when empty. The subtree is walked
     * breadth-first with a queue.
     */
    public void prunePngCacheByWhitelist(List<String> pngList) {
        // The subtree name is webCacheDir relative to DjWebCacheInit.cacheDir. For example, if
        // webCacheDir is cacheDir + "/v2", then rel is "v2".
        String rel = activity.webCacheDir.substring(DjWebCacheInit.cacheDir.length()).replaceFirst("^/+", "");
        File png = new File(activity.getFilesDir(), "djPngCache");

        File cache = new File(png, rel);
        String base = cache.toString();
        if(cache.exists()) {
            File[] files = cache.listFiles();
            if (files != null) {
                Set<String> set = new HashSet<>(pngList);
                Deque<File> queue = new ArrayDeque<>();
                Collections.addAll(queue, files);
                while (!queue.isEmpty()) {
                    File f = queue.poll();
                    if(f==null) {
                        continue;
                    }

                    if (f.isDirectory()) {
                        File[] children = f.listFiles();
                        if(children!=null) {
                            Collections.addAll(queue, children);
                        }
                    } else {
                        String full = f.toString();
                        // For /files/djPngCache/v2/img/a.png with base /files/djPngCache/v2,
                        // relativePath is "img/a.png", so whitelist entries must use that form.
                        String relativePath = full.substring(base.length()).replaceFirst("^/+", "");
                        if (!set.contains(relativePath)) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Serves a PNG from djPngCache, which mirrors the path under DjWebCacheInit.cacheDir. On a
     * miss, it downloads the file synchronously on the calling thread and retries the open. It
     * returns null when the file is still unavailable, so the caller can fall back.
     */
    public WebResourceResponse getPngResourceResponse(String a_path) {
        // 拼接下载路径
        File srcFile = new File(a_path);
        File djPngCacheDir = new File(activity.getFilesDir(), "djPngCache");
        String fileRelativePath = srcFile.toString().substring(DjWebCacheInit.cacheDir.length()).replaceFirst("^/+", "");
        File dstFile = new File(djPngCacheDir, fileRelativePath);
        if (!isInsideDir(djPngCacheDir, dstFile)) {
            return null;
        }

        try {
            FileInputStream pngInputStream = new FileInputStream(dstFile);
            return new WebResourceResponse("image/png", "UTF-8", pngInputStream);
        } catch (FileNotFoundException e) {
            String baseurl = hotBaseUrl;
            if(baseurl.isEmpty()){
                return null;
            }

            CountDownLatch latch;
            // 只有创建任务的线程负责下载，其余线程等待
            boolean isDownloader = false;
            // The check-then-put must be atomic, otherwise two threads could both become
            // downloaders for one path.
            synchronized (downloadingPngTasks) {
                if (downloadingPngTasks.containsKey(a_path)) {
                    latch = downloadingPngTasks.get(a_path);

                } else {
                    latch = new CountDownLatch(1);
                    downloadingPngTasks.put(a_path, latch);
                    isDownloader = true;
                }
            }

            if (latch != null) {
                if (isDownloader) {
                    // 尝试立即下载文件
                    try {
                        _downloadFile(srcFile, dstFile, baseurl);
                    } finally {
                        latch.countDown();
                        downloadingPngTasks.remove(a_path);
                    }
                } else {
                    // 等待结果
                    try {
                        latch.await();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // 尝试重新打开
            try {
                FileInputStream pngInputStream = new FileInputStream(dstFile);
                return new WebResourceResponse("image/png", "UTF-8", pngInputStream);
            } catch (FileNotFoundException ex) {
                return null;
            }
        }
    }

    /**
     * Fetches baseurl plus srcFile's path relative to activity.webCacheDir. For example,
     * ".../v2/img/a.png" with webCacheDir ".../v2" gives baseurl + "img/a.png". The body goes to
     * "<dst>.tmp" and is then renamed, so readers never open a partial PNG.
     */
    private boolean _downloadFile(File srcFile, File dstFile, String baseurl) {
        // 下载到临时文件
        File dstFileTmp = new File(dstFile + ".tmp");
        // Running mkdirs on the temp path and then deleting it leaves only its parent directories
        // created.
        if (!dstFileTmp.exists()) {
            dstFileTmp.mkdirs();
        }
        dstFileTmp.delete();
        boolean success = true;
        String path = srcFile.toString().substring(activity.webCacheDir.length()).replaceFirst("^/+", "");
        String fileUrl = baseurl + path;

        try {
            Request request = new Request.Builder().url(fileUrl).build();
            Response response = pngOkHttpClient.newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null) {
                response.close();
                success = false;
            } else {
                try (InputStream inputStream = response.body().byteStream();
                     FileOutputStream out = new FileOutputStream(dstFileTmp)) {
                    byte[] buf = new byte[2048];
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }

                // 临时文件改名成功才算成功
                if (!dstFileTmp.renameTo(dstFile)) {
                    dstFileTmp.delete();
                    success = false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        if (!success) {
            if (dstFileTmp.exists()) {
                dstFileTmp.delete();
            }
        }
        return success;
    }
}
