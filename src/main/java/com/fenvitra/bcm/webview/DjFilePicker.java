/*
 * Lets the page in DjMainActivity's WebView choose files with the system picker and then load them
 * by URL. pick parses JSON options (maxCount, mimeTypes), records a single pending request (tag,
 * page origin, types) and launches either a photo picker or a document picker. The result callback
 * collects the returned URIs and hands them to one background thread that reads each file's name,
 * size and MIME type. Each accepted file gets a random UUID id mapped to its content URI, and the
 * page is answered through onDjAppJsBridgeCallback with a JSON status and a localUrl per file of
 * the form origin + "/__local_file__/" + id. intercept then streams those URLs from the content
 * URI until release drops an id or close ends the picker.
 */
package com.fenvitra.bcm.webview;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.fenvitra.bcm.DjMainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DjFilePicker {

    /**
     * Host of the local-URL origin when the page is not on http(s); the .invalid top-level domain
     * is reserved and never resolves.
     */
    public static final String LOCAL_HOST = "local-files.invalid";

    private final DjMainActivity activity;
    private final ActivityResultLauncher<Intent> picker;
    /**
     * A single thread, so metadata reads for different picks run one after another and off the UI
     * thread.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    /**
     * Maps source id to file; filled on the UI thread and read by intercept, which may be called
     * from another thread, hence the concurrent map.
     */
    private final Map<String, Source> sources = new ConcurrentHashMap<>();

    /**
     * Set by openPicker and cleared by the result callback; a non-null pendingTag means a pick is
     * in progress.
     */
    private String pendingTag, pendingOrigin;
    private String[] pendingMimeTypes;
    /**
     * Shared with the result callback, which uses it to cap how many returned URIs are kept.
     */
    private int maxCount = 1;
    /**
     * Volatile because it is checked on the reader thread as well as on the UI thread.
     */
    private volatile boolean closed;

    public DjFilePicker(DjMainActivity activity) {
        this.activity = activity;
        picker = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Snapshot and clear first, so a later pick is not blocked even when this
                    // result ends in an error.
                    String tag = pendingTag, origin = pendingOrigin;
                    String[] mimeTypes = pendingMimeTypes;
                    pendingOrigin = pendingTag = null;
                    pendingMimeTypes = null;
                    // A null tag means no request is pending; after close, results are dropped
                    // without an answer.
                    if (tag == null || closed) return;
                    // Any non-OK code, such as the user backing out, is answered with status
                    // "cancel" rather than an error.
                    if (result.getResultCode() != Activity.RESULT_OK) {
                        emit(tag, response("cancel"));
                        return;
                    }
                    Intent data = result.getData();
                    List<Uri> uris = new ArrayList<>();
                    if (data != null && data.getClipData() != null) {
                        // Multiple selections arrive as ClipData; items past maxCount are dropped,
                        // so with maxCount 3 and five items only the first three are kept.
                        for (int i = 0; i < data.getClipData().getItemCount() && uris.size() < maxCount; i++) {
                            uris.add(data.getClipData().getItemAt(i).getUri());
                        }
                    } else if (data != null && data.getData() != null) {
                        uris.add(data.getData());
                    }
                    if (uris.isEmpty()) {
                        fail(tag, "系统未返回所选文件，请重新选择");
                        return;
                    }
                    try {
                        // execute throws RejectedExecutionException once close has shut the reader
                        // down.
                        reader.execute(() -> describe(tag, origin, uris, mimeTypes));
                    } catch (RuntimeException exception) {
                        Log.w("FilePicker", "Cannot schedule file metadata read", exception);
                        fail(tag, "文件暂时无法读取，请重试");
                    }
                });
    }

    public void pick(String options, String tag) {
        try {
            openPicker(options, tag);
        } catch (RuntimeException exception) {
            // Clears the pending state, so a failure inside openPicker does not leave later picks
            // stuck on "already open".
            pendingOrigin = pendingTag = null;
            pendingMimeTypes = null;
            Log.w("FilePicker", "Cannot open system file picker", exception);
            fail(tag, "无法打开系统文件选择器，请重试");
        }
    }

    private void openPicker(String options, String tag) {
        if (closed) return;
        // Only one picker may be open at a time; the new request gets an error and the pending one
        // is left unchanged.
        if (pendingTag != null) {
            fail(tag, "请先关闭已有的文件选择窗口");
            return;
        }
        String[] mimeTypes;
        try {
            // Gson keeps the field default of 1 when maxCount is absent; empty options parse to
            // null and are rejected just below.
            PickOptions parsed = new Gson().fromJson(options, PickOptions.class);
            if (parsed == null) throw new IllegalArgumentException("文件选择参数无效");
            // Accepted range is 1 to 100 files.
            if (parsed.maxCount < 1 || parsed.maxCount > 100) {
                throw new IllegalArgumentException("文件选择数量无效");
            }
            maxCount = parsed.maxCount;
            mimeTypes = parsed.mimeTypes == null ? new String[0] : parsed.mimeTypes;
            for (int i = 0; i < mimeTypes.length; i++) {
                String mimeType = mimeTypes[i];
                if (mimeType == null || !mimeType.matches(
                        "(?i)([a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+*-]+|\\*/\\*)")) {
                    throw new IllegalArgumentException("文件类型筛选无效");
                }
                mimeTypes[i] = mimeType.toLowerCase(Locale.ROOT);
            }
        } catch (JsonParseException | IllegalArgumentException exception) {
            Log.w("FilePicker", "Invalid file picker options", exception);
            fail(tag, "文件类型筛选无效");
            return;
        }
        // The origin keeps the page's scheme and encoded authority (host, any port and user info)
        // for http(s) pages; any other page, such as a file URL, gets https plus LOCAL_HOST.
        Uri page = Uri.parse(activity.myWebView.getUrl());
        String scheme = page.getScheme(), host = page.getHost();
        pendingOrigin = ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && !host.isEmpty()
                ? scheme + "://" + page.getEncodedAuthority()
                : "https://" + LOCAL_HOST;
        pendingTag = tag;
        pendingMimeTypes = mimeTypes;
        // true when every requested type is an image or video type
        boolean singleMedia = mimeTypes.length > 0;
        // For example ["image/png", "video/mp4"] sets both image and video and keeps singleMedia
        // true, while adding "application/pdf" turns singleMedia false.
        boolean image = false, video = false;
        for (String mimeType : mimeTypes) {
            image |= mimeType.regionMatches(true, 0, "image/", 0, 6);
            video |= mimeType.regionMatches(true, 0, "video/", 0, 6);
            singleMedia &= mimeType.regionMatches(true, 0, "image/", 0, 6)
                    || mimeType.regionMatches(true, 0, "video/", 0, 6);
        }
        Intent intent;
        if (singleMedia) {
            ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType;
            if (mimeTypes.length == 1 && !mimeTypes[0].endsWith("/*")) {
                mediaType = new ActivityResultContracts.PickVisualMedia.SingleMimeType(mimeTypes[0]);
            } else if (image && video) {
                mediaType = ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE;
            } else if (image) {
                mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
            } else {
                mediaType = ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE;
            }
            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                    .setMediaType(mediaType)
                    .build();
            // PickMultipleVisualMedia is used only when maxCount is above 1 and is given that
            // limit.
            intent = maxCount == 1
                    ? new ActivityResultContracts.PickVisualMedia()
                            .createIntent(activity, request)
                    : new ActivityResultContracts.PickMultipleVisualMedia(maxCount)
                            .createIntent(activity, request);
            intent.setType(mimeTypes.length == 1
                    ? mimeTypes[0]
                    : image && video ? null : image ? "image/*" : "video/*");
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
        }
        // The media contracts can fall back to a document picker
        if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
            // A media request that ends up on the document picker is limited to a single file.
            if (singleMedia) maxCount = 1;
            intent.setType(mimeTypes.length == 1 ? mimeTypes[0]
                    : image && !video && singleMedia ? "image/*"
                    : video && !image && singleMedia ? "video/*" : "*/*");
            if (mimeTypes.length > 1) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
        }
        // Asks for read access to the chosen URIs, so the content resolver can open them later.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // launch throws, for example ActivityNotFoundException, when no app handles the
            // intent.
            picker.launch(intent);
        } catch (RuntimeException exception) {
            pendingOrigin = pendingTag = null;
            pendingMimeTypes = null;
            Log.w("FilePicker", "No file picker", exception);
            fail(tag, "无法打开系统文件选择器");
        }
    }

    /**
     * Runs on the reader thread. Files are collected into a local map and published to sources
     * only after every file is accepted, so a failed batch registers no ids.
     */
    private void describe(String tag, String origin, List<Uri> uris, String[] mimeTypes) {
        JsonArray files = new JsonArray();
        Map<String, Source> pending = new HashMap<>();
        try {
            for (Uri uri : uris) {
                // Any URI that is not a content URI rejects the whole selection.
                if (!"content".equals(uri.getScheme())) {
                    throw new IllegalArgumentException("请选择系统文件选择器中的文件");
                }
                // Defaults for a provider that returns no row or column: the name "file" and size
                // -1, which later means no Content-Length.
                String name = "file";
                long size = -1;
                try (Cursor cursor = activity.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex);
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
                    }
                }
                String mime = activity.getContentResolver().getType(uri);
                if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
                boolean accepted = mimeTypes.length == 0;
                for (String allowed : mimeTypes) {
                    if (allowed.equals("*/*") || allowed.equalsIgnoreCase(mime)
                            || allowed.endsWith("/*") && mime.regionMatches(
                            true, 0, allowed, 0, allowed.length() - 1)) {
                        accepted = true;
                        break;
                    }
                }
                if (!accepted) {
                    Log.w("FilePicker", "Selected MIME is not allowed: " + mime);
                    fail(tag, "所选文件格式不支持，请重新选择");
                    // One rejected file fails the whole selection, and none of the files before it
                    // stay registered.
                    return;
                }
                // A random UUID string is 36 characters of lowercase hex and hyphens, the shape
                // intercept checks for.
                String source = UUID.randomUUID().toString();
                pending.put(source, new Source(uri, mime, size));
                JsonObject item = new JsonObject();
                item.addProperty("source", source);
                item.addProperty("name", name);
                item.addProperty("localUrl", origin + "/__local_file__/" + source);
                item.addProperty("mimeType", mime);
                item.addProperty("size", size);
                files.add(item);
            }
            // closed is checked again on the UI thread, so no ids are registered after close.
            activity.runOnUiThread(() -> {
                if (closed) return;
                sources.putAll(pending);
                JsonObject response = response("success");
                response.add("files", files);
                emit(tag, response);
            });
        } catch (RuntimeException exception) {
            // Catches provider failures such as a revoked grant or a SecurityException from query
            // or getType.
            Log.w("FilePicker", "Cannot read selected file metadata", exception);
            fail(tag, "文件暂时无法读取，请重新选择");
        }
    }

    public WebResourceResponse intercept(WebResourceRequest request) {
        // Only the last path segment is checked; it must have the 36-character UUID shape before
        // the map lookup.
        String source = request.getUrl().getLastPathSegment();
        Map<String, String> headers = new HashMap<>();
        // These headers go on both the file response and the 404 response.
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-store");
        if (source == null || !source.matches("[a-f0-9-]{36}")) {
            return unavailable(headers);
        }
        Source item = sources.get(source);
        if (item == null) return unavailable(headers);
        try {
            // A new stream is opened for each request, so an id can be loaded any number of times
            // until it is released.
            InputStream input = activity.getContentResolver().openInputStream(item.uri);
            if (input == null) return unavailable(headers);
            // A size of -1 (unknown) leaves Content-Length out.
            if (item.size >= 0) headers.put("Content-Length", Long.toString(item.size));
            return new WebResourceResponse(item.mime, null,
                    200, "OK", headers, input);
        } catch (IOException | RuntimeException exception) {
            Log.w("FilePicker", "Selected file is no longer readable", exception);
            return unavailable(headers);
        }
    }

    private WebResourceResponse unavailable(Map<String, String> headers) {
        // An empty 404 answers unknown, released or unreadable ids alike.
        return new WebResourceResponse("text/plain", "UTF-8",
                404, "Not Found", headers,
                new ByteArrayInputStream(new byte[0]));
    }

    private static JsonObject response(String status) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        return response;
    }

    private void emit(String tag, JsonObject response) {
        activity.runOnUiThread(() -> {
            // closed is checked when the post runs, because close may happen between posting and
            // running.
            if (!closed) activity.onDjAppJsBridgeCallback(tag, response.toString());
        });
    }

    private void fail(String tag, String message) {
        JsonObject response = response("error");
        response.addProperty("message", message);
        emit(tag, response);
    }

    public void release(String source) {
        // After removal, intercept answers that id with 404.
        sources.remove(source);
    }

    public void close() {
        // Later results and emits are ignored. shutdown still lets queued describe tasks run, but
        // they publish nothing because closed is set.
        closed = true;
        sources.clear();
        reader.shutdown();
    }

    private static final class Source {
        final Uri uri;
        final String mime;
        final long size;

        Source(Uri uri, String mime, long size) {
            this.uri = uri;
            this.mime = mime;
            this.size = size;
        }
    }

    /**
     * Filled by Gson from the options JSON; a maxCount left out keeps the default of 1.
     */
    private static final class PickOptions {
        int maxCount = 1;
        String[] mimeTypes;
    }
}
