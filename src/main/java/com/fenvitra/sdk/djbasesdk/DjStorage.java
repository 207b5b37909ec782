/*
 * Stores key/value string documents as JSON files, one file per path, each kept in memory after
 * its first load. Reads go through _LoadDoc: a missing, empty or unparsable file triggers a single
 * restore from path.bak, otherwise an empty document is used. Each write that changes a value
 * moves the current file to path.bak and then rewrites path from the in-memory document. Plain
 * UTF-8 text file I/O and whole-file Base64 conversion are also provided.
 */
package com.fenvitra.sdk.djbasesdk;

import android.app.Activity;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// sysc:SingletonClass
public class DjStorage implements IDjSdkBase {

    private Activity mMainActivity = null;

    // path -> (key -> value) storage
    private HashMap<String, JSONObject> mStorage = new HashMap<String, JSONObject>();

    private static DjStorage msInstance = null;

    // sysc:SingletonGet
    public static DjStorage getInstance() {
        if (msInstance == null) {
            DjStorage.msInstance = new DjStorage();
        }

        return msInstance;
    }

    // sysc:SingletonConstructPrivate
    private DjStorage() {
    }

    public void initSdk(Activity mainActivity, IOnInitSdkCallback callback) {
        this.mMainActivity = mainActivity;

        // Success is reported immediately.
        callback.onSuccess();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// text I/O //////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    public boolean SaveTextFile(String fileName, StringBuilder dataString) {
        FileOutputStream fs = null;
        OutputStreamWriter output = null;

        try {
            // Creates or truncates the file; true is returned only after write and flush succeed,
            // and the finally block still closes both streams.
            fs = new FileOutputStream(fileName);
            output = new OutputStreamWriter(fs, StandardCharsets.UTF_8);
            output.write(dataString.toString());
            output.flush();

            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (output != null) {
                    output.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fs != null) {
                    fs.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public String LoadTextFile(String fileName) {
        String fileData = null;
        FileInputStream fs = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            File f = new File(fileName);
            // A missing file and an empty file both give null, since fileData becomes a string
            // only once a line is read.
            if (!f.exists()) {
                return null;
            }

            fs = new FileInputStream(f);
            isr = new InputStreamReader(fs, StandardCharsets.UTF_8);
            br = new BufferedReader(isr);

            String line = br.readLine();
            while (line != null) {
                if (fileData == null) {
                    fileData = "";
                }

                // readLine strips \n, \r or \r\n, so every line ends with "\n": "a\r\nb" becomes
                // "a\nb\n".
                fileData += (line + "\n");

                line = br.readLine();
            }
        }
        catch (IOException e) {
            // After an IOException the text read so far is returned.
            e.printStackTrace();
        }
        finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fs != null) {
                    fs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return fileData;
    }

    private JSONObject _RetryLoadDoc(String path) {
        // Restores the backup over path, then loads with retry off so a bad backup cannot loop.
        if (RenameFile(path + ".bak", path)) {
            return _LoadDoc(path, false);
        }

        // With no backup, an empty document is cached in memory; no file is written until a value
        // is set.
        JSONObject doc = new JSONObject();
        mStorage.put(path, doc);

        return doc;
    }

    private JSONObject _LoadDoc(String path, boolean retry) {
        // Once cached, a document is never re-read from disk, so later file changes are not seen.
        if (mStorage.containsKey(path)) {
            return mStorage.get(path);
        }

        String strData = LoadTextFile(path);
        if (strData == null || strData.equals("")) {
            if (retry) {
                return _RetryLoadDoc(path);
            }

            // With retry off, an empty or missing file is treated as an empty object.
            strData = "{}";
        }

        JSONObject doc = null;

        try {
            doc = new JSONObject(strData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A JSONException leaves doc null.
        if (doc == null) {
            if (retry) {
                return _RetryLoadDoc(path);
            }

            doc = new JSONObject();
        }

        mStorage.put(path, doc);

        return doc;
    }

    /**
     * false when the source is missing; otherwise the result of renameTo.
     */
    public boolean RenameFile(String oldFileName, String newFileName) {
        File file = new File(oldFileName);
        if (file.exists()) {
            return file.renameTo(new File(newFileName));
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// storage ///////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    public void SetStorageItem(String path, String key, StringBuilder value) {
        JSONObject doc = _LoadDoc(path, true);

        try {
            if (value == null) {
                // Removing an absent key or storing an unchanged value returns without touching
                // any file.
                if (!doc.has(key)) {
                    return;
                }
                doc.remove(key);
            }
            else {
                String strValue = value.toString();
                if (!doc.has(key)) {
                    doc.put(key, strValue);
                }
                else {
                    String oldValue = doc.getString(key);
                    if (strValue.equals(oldValue)) {
                        return;
                    }
                    doc.put(key, strValue);
                }
            }

            StringBuilder sb = new StringBuilder(doc.toString());

            // The current file becomes the backup before rewriting. On the first write there is no
            // file, so the rename does nothing.
            RenameFile(path, path + ".bak");

            // The save result is ignored; the in-memory document already holds the change.
            SaveTextFile(path, sb);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String GetStorageItem(String path, String key) {
        JSONObject doc = _LoadDoc(path, true);

        try {
            if (doc.has(key)) {
                String value = doc.getString(key);

                // Returns a one-key object, e.g. key score with value 10 gives {"score":"10"}; a
                // missing key gives "{}".
                JSONObject result = new JSONObject();
                result.put(key, value);

                return result.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "{}";
    }

    public String GetStorageKeys(String path) {
        JSONObject doc = _LoadDoc(path, true);

        // names() is null for an empty object, which yields "[]".
        JSONArray keys = doc.names();
        if (keys != null) {
            return keys.toString();
        }

        return "[]";
    }

    public String LoadBase64FromFile(String path) {
        File file = new File(path);
        // 文件不存在或为目录直接返回
        if (!file.exists() || !file.isFile()) {
            return null;
        }

        long length = file.length();
        // 字节数组长度上限为 INT_MAX，超过返回 null
        if (length > Integer.MAX_VALUE) {
            return null;
        }
        // 空文件直接返回空串
        if (length == 0) {
            return "";
        }

        // 直接分配文件大小的字节数组
        int size = (int) length;
        byte[] data = new byte[size];

        // 循环读取以累计填满缓冲，保证文件在读取过程中被截断/无法完全读取时返回 null
        try (InputStream in = new FileInputStream(file)) {
            int pos = 0;
            int n;
            // Short reads are accumulated; read returns -1 at end of file, which ends the loop
            // early.
            while (pos < size && (n = in.read(data, pos, size - pos)) >= 0) {
                pos += n;
            }
            // The file held fewer bytes than its length reported.
            if (pos < size) {
                return null;
            }
            // NO_WRAP puts the whole encoding on one line.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean SaveBase64ToFile(String path, String base64) {
        if (base64 == null) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            // An empty string writes an empty file and still returns true.
            if (!base64.isEmpty()) {
                // 解码失败抛出的异常会在 finally 关闭流后向上传播
                fos.write(Base64.decode(base64, Base64.DEFAULT));
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
