/*
 * Keeps a small JSON record (installation id, first-open flag, optional first-open event id) in a
 * file under the app's no-backup directory. It loads the record once in the constructor and
 * rewrites the whole file through AtomicFile on each change. setFirstOpenDone and
 * markFirstOpenSuccess write the candidate values first and change fields only after the write
 * succeeds. ensurePersisted, clear and realignInstallationId set the id in memory before writing,
 * so a failed write leaves the new id live with isPersisted false. A missing, unreadable or
 * id-less file falls back to EventQueue's WAL scan, else a new UUID, written back at once. The
 * oaid lives only in memory.
 */
package com.elmerex.sdk;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Durable SDK state for installationId and first-open completion.
 * Uses AtomicFile (rename-based atomic write) for noBackup state storage.
 */
final class DJAdState {
    private static final String TAG = "DJAd-State";
    private static final String STATE_FILE_NAME = "djad_state.json";

    /**
     * JSON keys shared by loadState and persist; renaming one on only one side would make the next
     * load miss the stored value.
     */
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String KEY_FIRST_OPEN_DONE = "first_open_done";
    private static final String KEY_FIRST_OPEN_EVENT_ID = "first_open_event_id";

    /**
     * Owns the state file; AtomicFile keeps the previous content recoverable when a write does not
     * reach finishWrite, so a crash mid-write does not leave half a JSON document as the only
     * copy.
     */
    private final AtomicFile atomicFile;
    private String installationId;
    private boolean firstOpenDone;
    private String firstOpenEventId;
    /**
     * Set only by recordOaid and reset by clear or loadState's fallback paths; persist has no oaid
     * parameter, so this is null after every construction.
     */
    private String oaid;
    /**
     * True once the current state is known to be on disk, either read from the file in loadState
     * or written by a successful persist; clear and realignInstallationId can set it back to
     * false.
     */
    private boolean isPersisted;

    public DJAdState(Context context) {
        Context appContext = context.getApplicationContext();
        // The no-backup directory is excluded from automatic backups, so a restore onto another
        // device does not bring this file along.
        File baseDir = appContext.getNoBackupFilesDir();
        if (baseDir == null) {
            // Fall back to the regular files dir when no-backup dir is unavailable
            baseDir = appContext.getFilesDir();
        }
        File stateFile = new File(baseDir, STATE_FILE_NAME);
        atomicFile = new AtomicFile(stateFile);
        // Runs file I/O, and possibly the WAL scan, on the constructing thread before any getter
        // can be called.
        loadState(appContext);
    }

    public synchronized String getInstallationId() {
        return installationId;
    }

    public synchronized boolean isFirstOpenDone() {
        // A non-blank stored event id counts as done even when the flag is false, the same rule
        // loadState applies when reading the file.
        return firstOpenDone || (firstOpenEventId != null && !firstOpenEventId.trim().isEmpty());
    }

    public synchronized boolean isPersisted() {
        return isPersisted;
    }

    public synchronized String getOaid() {
        return oaid;
    }

    /**
     * Returns at once when state was already loaded or written; otherwise fills a blank id with a
     * new UUID and retries the write, so callers may call it again after an earlier persist
     * failed.
     */
    public synchronized boolean ensurePersisted() {
        if (isPersisted) {
            return true;
        }
        if (installationId == null || installationId.trim().isEmpty()) {
            installationId = UUID.randomUUID().toString();
        }
        if (persist(installationId, firstOpenDone, firstOpenEventId)) {
            isPersisted = true;
            return true;
        }
        return false;
    }

    /**
     * Trims and keeps the value in memory only; null or blank input returns false and leaves the
     * previous oaid unchanged.
     */
    public synchronized boolean recordOaid(String oaid) {
        if (oaid == null || oaid.trim().isEmpty()) {
            return false;
        }
        this.oaid = oaid.trim();
        return true;
    }

    /**
     * Delegates to the one-argument overload, so the result is the same as recordOaid(oaid).
     */
    public synchronized boolean recordOaid(String oaid, long resolvedAtMillis) {
        return recordOaid(oaid);
    }

    public synchronized boolean setFirstOpenDone(boolean firstOpenDone) {
        // An unchanged value returns true without touching disk.
        if (this.firstOpenDone == firstOpenDone) {
            return true;
        }
        // Writes the new flag while the field still holds the old one, so a failed write leaves
        // memory matching the file.
        if (persist(installationId, firstOpenDone, firstOpenEventId)) {
            this.firstOpenDone = firstOpenDone;
            isPersisted = true;
            return true;
        }
        return false;
    }

    public synchronized String getFirstOpenEventId() {
        return firstOpenEventId;
    }

    public synchronized boolean markFirstOpenSuccess(String firstOpenEventId) {
        // Null keeps the stored id and input that trims to empty also falls back to it; for
        // example " e1 " becomes "e1", while "   " with stored "e0" stays "e0".
        String normalizedEventId = firstOpenEventId == null
                ? this.firstOpenEventId
                : firstOpenEventId.trim();
        if (normalizedEventId != null && normalizedEventId.isEmpty()) {
            normalizedEventId = this.firstOpenEventId;
        }
        // Skips the write only when already done and the id would not change, so a new id on an
        // already-done state is still written.
        if (firstOpenDone && (Objects.equals(normalizedEventId, this.firstOpenEventId))) {
            return true;
        }
        if (persist(installationId, true, normalizedEventId)) {
            this.firstOpenDone = true;
            this.firstOpenEventId = normalizedEventId;
            isPersisted = true;
            return true;
        }
        return false;
    }

    /**
     * Resets to a fresh identity rather than an empty one: a new UUID is generated, the file
     * deleted and the new state written, with isPersisted reflecting only that final write; a
     * failed delete is logged and the write still runs.
     */
    public synchronized void clear() {
        installationId = UUID.randomUUID().toString();
        firstOpenDone = false;
        firstOpenEventId = null;
        oaid = null;
        try {
            atomicFile.delete();
        } catch (Exception e) {
            Log.w(TAG, "Failed to delete atomic state file", e);
        }
        isPersisted = persist(installationId, firstOpenDone, null);
    }

    /**
     * Force-realign the installationId with the backend source of truth.
     *
     * When the backend returns a different installationId, this method updates
     * the local state to match, ensuring event consistency.
     *
     * @param correctInstallationId the installationId from backend (source of truth)
     * @return true if realignment was successful, false if it failed
     */
    public synchronized boolean realignInstallationId(String correctInstallationId) {
        if (correctInstallationId == null || correctInstallationId.trim().isEmpty()) {
            return true; // No-op if backend didn't return an ID
        }

        // Compares the untrimmed argument, so " abc" against a stored "abc" still goes through the
        // rewrite below, ending with the same trimmed id.
        if (correctInstallationId.equals(installationId)) {
            return true; // Already aligned
        }

        // Kept only for the success log line.
        String oldInstallationId = installationId;
        installationId = correctInstallationId.trim();

        // Persist the realigned state
        if (persist(installationId, firstOpenDone, firstOpenEventId)) {
            isPersisted = true;
            Log.i(TAG, "Successfully realigned installationId from " 
                    + oldInstallationId + " to " + installationId);
            return true;
        } else {
            // Persistence failed: the new ID stays in memory but is marked unpersisted
            isPersisted = false;
            Log.e(TAG, "Failed to persist realigned installationId to disk");
            return false;
        }
    }

    /**
     * Counts the file as loaded only when it parses and holds a non-blank installation id; a
     * missing file, bad JSON, an I/O error or a blank id all lead to the recovery block, which
     * overwrites any fields read so far.
     */
    private void loadState(Context context) {
        boolean loaded = false;
        try (FileInputStream fis = atomicFile.openRead();
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {

            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators; persist writes compact single-line JSON, so
            // nothing it wrote is lost.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            JSONObject json = new JSONObject(sb.toString());
            installationId = json.optString(KEY_INSTALLATION_ID, null);
            firstOpenDone = json.optBoolean(KEY_FIRST_OPEN_DONE, false);
            firstOpenEventId = json.optString(KEY_FIRST_OPEN_EVENT_ID, null);
            // A non-blank event id forces the flag on, e.g.
            // {"first_open_done":false,"first_open_event_id":"e1"} loads as done.
            if (firstOpenEventId != null && !firstOpenEventId.trim().isEmpty()) {
                firstOpenDone = true;
            }

            if (installationId == null || installationId.trim().isEmpty()) {
                loaded = false;
            } else {
                loaded = true;
                isPersisted = true;
            }
        } catch (FileNotFoundException e) {
            // No state file yet
        } catch (Exception e) {
            Log.w(TAG, "Failed to load state file, will attempt recovery from WAL", e);
        }

        if (!loaded) {
            // Scan WAL for recovery
            EventQueue.WalRecoveryInfo recoveryInfo = EventQueue.scanWalForRecovery(context);
            // Recovery needs only a non-null id from the WAL; the event id is not taken from
            // there, so it is cleared and completion rests on hasFirstOpen alone.
            if (recoveryInfo != null && recoveryInfo.getInstallationId() != null) {
                installationId = recoveryInfo.getInstallationId();
                firstOpenDone = recoveryInfo.hasFirstOpen();
                firstOpenEventId = null;
                oaid = null;
                // Persist the recovered state immediately
                isPersisted = persist(installationId, firstOpenDone, firstOpenEventId);
                Log.w(TAG, "Self-healed state from WAL: installationId=" + installationId
                        + ", firstOpenDone=" + firstOpenDone
                        + ", hasFirstOpenInWal=" + recoveryInfo.hasFirstOpen());
            } else {
                // No recoverable data anywhere, generate new
                installationId = UUID.randomUUID().toString();
                firstOpenDone = false;
                firstOpenEventId = null;
                oaid = null;
                // A failed write still leaves a usable in-memory id with isPersisted false, which
                // ensurePersisted can retry later.
                isPersisted = persist(installationId, firstOpenDone, firstOpenEventId);
                if (!isPersisted) {
                    Log.e(TAG, "Critical: Failed to persist initial state! Disk may be full or read-only.");
                }
            }
        }
    }

    /**
     * Writes the given values rather than the fields, so callers can commit a candidate state
     * before adopting it; on any exception the partial write is discarded with failWrite and false
     * is returned.
     */
    private synchronized boolean persist(String installationId, boolean firstOpenDone, String firstOpenEventId) {
        FileOutputStream fos = null;
        try {
            File stateDir = atomicFile.getBaseFile().getParentFile();
            if (stateDir != null && !stateDir.exists()) {
                // mkdirs returns false if the directory appeared meanwhile, hence the second
                // exists check before treating it as failure.
                if (!stateDir.mkdirs() && !stateDir.exists()) {
                    Log.e(TAG, "Failed to create state directory: " + stateDir);
                    return false;
                }
            }

            JSONObject json = new JSONObject();
            json.put(KEY_INSTALLATION_ID, installationId);
            json.put(KEY_FIRST_OPEN_DONE, firstOpenDone);
            // A null event id is left out, and loadState's optString fallback reads the absent key
            // back as null.
            if (firstOpenEventId != null) {
                json.put(KEY_FIRST_OPEN_EVENT_ID, firstOpenEventId);
            }

            fos = atomicFile.startWrite();
            fos.write(json.toString().getBytes(StandardCharsets.UTF_8));
            // Successful write
            atomicFile.finishWrite(fos);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to save state to noBackupFilesDir", e);
            if (fos != null) {
                atomicFile.failWrite(fos);
            }
            return false;
        }
    }
}
