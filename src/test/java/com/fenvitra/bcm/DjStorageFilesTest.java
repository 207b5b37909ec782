/*
 * Robolectric tests for the page's storage and file calls on MergedJsBridge: key-value boxes,
 * Base64 files, plain file access, the gallery and the file picker. Each test starts from a fresh
 * activity and keeps the files dir path for building arguments. Restarting with DjAppHost.start
 * partway through a test shows that data lives in the files, not in the bridge. PickedFiles serves
 * files from the cache dir as content URIs. pick runs a whole pick through the activity's result
 * delivery and then reads the page's JSON answer.
 */
package com.fenvitra.bcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.fenvitra.bridge.gen.MergedJsBridge;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Storage and file jobs (J8-J12) from the page. */
@RunWith(RobolectricTestRunner.class)
public class DjStorageFilesTest {
    private DjMainActivity activity;
    private MergedJsBridge bridge;
    private String files;

    @Before
    public void startApp() throws Exception {
        activity = DjAppHost.start();
        bridge = DjAppHost.bridge(activity);
        files = activity.getFilesDir().getAbsolutePath();
    }

    @Test
    public void keyValueStorageOutlivesTheProcess() throws Exception {
        String box = files + "/save.json";
        // A box is a JSON file at an absolute path, and setting a key to null removes that key.
        bridge.setStorageItem(box, "level", "7");
        bridge.setStorageItem(box, "gone", "1");
        bridge.setStorageItem(box, "gone", null);

        // A new start gives a new bridge, so the reads below must come from the file.
        bridge = DjAppHost.bridge(DjAppHost.start());

        // getStorageItem answers a JSON object holding just the requested key, or {} when the key
        // is absent. getStorageKeys lists the keys that remain.
        assertEquals("{\"level\":\"7\"}", bridge.getStorageItem(box, "level"));
        assertEquals("{}", bridge.getStorageItem(box, "gone"));
        assertEquals("[\"level\"]", bridge.getStorageKeys(box));
    }

    @Test
    public void corruptBoxFileIsRecoveredFromItsBackup() throws Exception {
        String box = files + "/save.json";
        // After two writes, the main file holds 8 and the backup holds the earlier 7.
        bridge.setStorageItem(box, "level", "7");
        bridge.setStorageItem(box, "level", "8");
        // Breaking the main file makes the next start fall back to the backup, which gives 7, not
        // 8.
        Files.write(new File(box).toPath(), "{not json".getBytes(StandardCharsets.UTF_8));

        bridge = DjAppHost.bridge(DjAppHost.start());

        assertEquals("{\"level\":\"7\"}", bridge.getStorageItem(box, "level"));
    }

    @Test
    public void base64FilesRoundTripWithThePageDataAsContent() throws Exception {
        byte[] bytes = {0, 1, 2, (byte) 0xff, 'x'};
        String path = files + "/blob.bin";

        // NO_WRAP keeps the Base64 on one line, which matches the exact string loadBase64FromFile
        // returns.
        assertTrue(bridge.saveBase64ToFile(Base64.encodeToString(bytes, Base64.NO_WRAP), path));

        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), bridge.loadBase64FromFile(path));
        // A missing file answers null, not an empty string.
        assertNull(bridge.loadBase64FromFile(files + "/none.bin"));
    }

    @Test
    public void appFileAccess() {
        // getStorageDir is the internal files dir, and getExternalFilesDir is the app's external
        // files root.
        assertEquals(files, bridge.getStorageDir());
        assertEquals(activity.getExternalFilesDir("").getAbsolutePath(), bridge.getExternalFilesDir());
        String dir = files + "/notes";

        assertTrue(bridge.makeDir(dir));
        bridge.writeText(dir + "/a.txt", "hello\nworld");

        assertTrue(bridge.fileExists(dir + "/a.txt"));
        assertEquals("hello\nworld", bridge.readText(dir + "/a.txt"));
        // listDir answers a JSON array of entry names.
        assertEquals("[\"a.txt\"]", bridge.listDir(dir));
        assertTrue(bridge.delFile(dir + "/a.txt"));
        assertFalse(bridge.fileExists(dir + "/a.txt"));
    }

    @Test
    public void pathsOutsideTheAppDirsAreRefused() throws Exception {
        // The file sits in the app's data dir, one level above files, so files/../outside.txt
        // names it.
        File outside = new File(activity.getFilesDir().getParentFile(), "outside.txt");
        Files.write(outside.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        String escaping = files + "/../outside.txt";

        assertNull(bridge.readText(escaping));
        assertFalse(bridge.fileExists(outside.getAbsolutePath()));
        assertFalse(bridge.delFile(escaping));
        assertFalse(bridge.makeDir(files + "/../newdir"));
        // writeText returns nothing, so its refusal shows only in the unchanged content checked on
        // the last line.
        bridge.writeText(escaping, "overwritten");
        // Listing the parent of files answers an empty array.
        assertEquals("[]", bridge.listDir(files + "/.."));
        assertEquals("secret", new String(Files.readAllBytes(outside.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void imageIsSavedToTheGallery() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        File source = new File(files, "shot.png");
        Files.write(source.toPath(), png);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The stream is registered for row 1, the URI the gallery insert is expected to get, so
        // the written image bytes can be compared.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);

        bridge.saveImageToGallery(source.getAbsolutePath(), "match.png", "saved");

        // The page gets 1 under the given key on success and 0 when the source file is missing.
        assertEquals("1", DjAppHost.pageAnswer("saved"));
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("match.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // The gallery row names the image and places it under DCIM/Camera.
        assertEquals("DCIM/Camera", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertArrayEquals(png, gallery.toByteArray());

        bridge.saveImageToGallery(files + "/none.png", "x.png", "missing");
        assertEquals("0", DjAppHost.pageAnswer("missing"));

        // The save permission request answers 1 under the given key.
        bridge.requestSaveGalleryPermission("perm");
        assertEquals("1", DjAppHost.pageAnswer("perm"));

        bridge.openSystemSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The app details settings screen opens for this package through a package: data URI.
        assertEquals("package:com.mivemex.bcm2", settings.getDataString());
    }

    /** The host's content provider that holds the picked files. */
    public static class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Reports the display name and size columns for the file named by the URI's last
            // segment.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type comes from the name alone: .png gives image/png and anything else
            // gives text/plain.
            return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "text/plain";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        private File file(Uri uri) {
            // Every URI maps to the cache dir file named by its last segment.
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Uri pickable(String name, byte[] bytes) throws Exception {
        // Registers the provider under the authority picked.files and writes the file it will
        // serve.
        Robolectric.setupContentProvider(PickedFiles.class, "picked.files");
        Files.write(new File(activity.getCacheDir(), name).toPath(), bytes);
        return Uri.parse("content://picked.files/" + name);
    }

    private JsonObject pick(String options, String tag, Uri picked) throws Exception {
        bridge.filePick(options, tag);
        // filePick starts an activity for result. Answering that request with RESULT_OK and the
        // URI completes the pick, and the page answer is awaited for up to five seconds.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        return JsonParser.parseString(DjAppHost.awaitPageAnswer(tag, 5000)).getAsJsonObject();
    }

    @Test
    public void pickedFileIsServedToThePageUntilReleased() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 9, 9};
        Uri picked = pickable("avatar.png", png);

        // Allows one image. The answer lists each picked file with its name, mimeType, size,
        // source and localUrl.
        JsonObject answer = pick("{\"maxCount\":1,\"mimeTypes\":[\"image/*\"]}", "pick1", picked);

        assertEquals("success", answer.get("status").getAsString());
        JsonObject file = answer.getAsJsonArray("files").get(0).getAsJsonObject();
        assertEquals("avatar.png", file.get("name").getAsString());
        assertEquals("image/png", file.get("mimeType").getAsString());
        assertEquals(png.length, file.get("size").getAsLong());
        String localUrl = file.get("localUrl").getAsString();
        // The localUrl is the fixed local-files prefix plus the source id, and serve answers 200
        // with the file bytes.
        assertEquals("https://local-files.invalid/__local_file__/" + file.get("source").getAsString(), localUrl);
        WebResourceResponse served = DjAppHost.serve(activity, localUrl);
        assertEquals(200, served.getStatusCode());
        assertArrayEquals(png, DjAppHost.readAll(served.getData()));

        // After fileRelease, the same URL answers 404.
        bridge.fileRelease(file.get("source").getAsString());
        assertEquals(404, DjAppHost.serve(activity, localUrl).getStatusCode());
    }

    @Test
    public void pickerRefusesBadOptionsASecondPickAndDisallowedTypes() throws Exception {
        // maxCount 0, and a MIME type without a slash, are each answered with status error.
        bridge.filePick("{\"maxCount\":0}", "zero");
        assertEquals("error", JsonParser.parseString(DjAppHost.awaitPageAnswer("zero", 1000)).getAsJsonObject().get("status").getAsString());
        bridge.filePick("{\"mimeTypes\":[\"image\"]}", "badMime");
        assertEquals("error", JsonParser.parseString(DjAppHost.awaitPageAnswer("badMime", 1000)).getAsJsonObject().get("status").getAsString());

        bridge.filePick("{\"mimeTypes\":[\"image/*\"]}", "open");
        // A second filePick while the open pick is still waiting is refused, and the open pick is
        // still completed afterwards.
        bridge.filePick("{}", "second");
        assertEquals("error", JsonParser.parseString(DjAppHost.awaitPageAnswer("second", 1000)).getAsJsonObject().get("status").getAsString());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(pickable("notes.txt", "text".getBytes(StandardCharsets.UTF_8))));
        JsonObject refused = JsonParser.parseString(DjAppHost.awaitPageAnswer("open", 5000)).getAsJsonObject();
        assertEquals("error", refused.get("status").getAsString());
        // An id that was never handed out answers 404.
        assertEquals(404, DjAppHost.serve(activity, "https://local-files.invalid/__local_file__/00000000-0000-0000-0000-000000000000").getStatusCode());
    }
}
