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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Durable event queue. The events live in memory and in a write-ahead log (WAL) file beside the
 * DJAdState file, one EventModel.toStorageJson() record a line, rewritten through AtomicFile on
 * every change, so queued events and their retry state survive a restart.
 */
final class EventQueue {
    private static final String TAG = "DJAd-Queue";
    private static final String WAL_FILE_NAME = "djad_events.wal";
    /** Retry backoff: 1 s after the first failure, doubling with each retry, at most 10 min. */
    private static final long RETRY_BASE_MS = 1000L;
    private static final long RETRY_MAX_MS = 10 * 60 * 1000L;

    /** What a WAL holds when the state file is lost: the installationId and whether first_open is queued. */
    static final class WalRecoveryInfo {
        private final String installationId;
        private final boolean hasFirstOpen;

        WalRecoveryInfo(String installationId, boolean hasFirstOpen) {
            this.installationId = installationId;
            this.hasFirstOpen = hasFirstOpen;
        }

        String getInstallationId() {
            return installationId;
        }

        boolean hasFirstOpen() {
            return hasFirstOpen;
        }
    }

    private final AtomicFile wal;
    private final int maxQueueSize;
    private final List<EventModel> events = new ArrayList<>();

    /**
     * firstOpenAlreadyQueued: the state already holds the first_open's server event id, so a
     * first_open still found in the WAL was delivered and is dropped rather than sent again.
     */
    EventQueue(Context context, int maxQueueSize, boolean firstOpenAlreadyQueued) {
        this.wal = openWal(context);
        this.maxQueueSize = maxQueueSize;
        boolean droppedDelivered = false;
        for (EventModel model : readWal(wal)) {
            if (firstOpenAlreadyQueued && EventModel.TYPE_FIRST_OPEN.equals(model.getEventType())) {
                droppedDelivered = true;
                continue;
            }
            events.add(model);
        }
        if (trimToMax() || droppedDelivered) {
            persist();
        }
    }

    static WalRecoveryInfo scanWalForRecovery(Context context) {
        List<EventModel> logged = readWal(openWal(context.getApplicationContext()));
        if (logged.isEmpty()) {
            return null;
        }
        boolean hasFirstOpen = false;
        for (EventModel model : logged) {
            hasFirstOpen |= EventModel.TYPE_FIRST_OPEN.equals(model.getEventType());
        }
        return new WalRecoveryInfo(logged.get(0).getInstallationId(), hasFirstOpen);
    }

    synchronized EventModel findFirstEvent() {
        return events.isEmpty() ? null : events.get(0);
    }

    synchronized boolean hasEventType(String type) {
        for (EventModel model : events) {
            if (model.getEventType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Returns whether the event is on disk; an event that could not be written is not kept. */
    synchronized boolean enqueueSync(EventModel model) {
        events.add(model);
        trimToMax();
        if (persist()) {
            return true;
        }
        events.remove(model);
        return false;
    }

    /** Keeps the event in memory even when the write fails; the next change writes it again. */
    synchronized void enqueue(EventModel model) {
        events.add(model);
        trimToMax();
        persist();
    }

    synchronized void remove(List<String> clientRequestIds) {
        HashSet<String> ids = new HashSet<>(clientRequestIds);
        if (events.removeIf(model -> ids.contains(model.getClientRequestId()))) {
            persist();
        }
    }

    synchronized void markRetry(List<String> clientRequestIds) {
        HashSet<String> ids = new HashSet<>(clientRequestIds);
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (EventModel model : events) {
            if (ids.contains(model.getClientRequestId())) {
                model.incrementRetryCount();
                int shift = Math.min(model.getRetryCount() - 1, 20);
                model.setNextRetryTime(now + Math.min(RETRY_BASE_MS << shift, RETRY_MAX_MS));
                changed = true;
            }
        }
        if (changed) {
            persist();
        }
    }

    /** The oldest due events, at most max; nothing is removed. */
    synchronized List<EventModel> peekReady(int max) {
        long now = System.currentTimeMillis();
        List<EventModel> ready = new ArrayList<>();
        for (EventModel model : events) {
            if (ready.size() >= max) {
                break;
            }
            if (model.getNextRetryTime() <= now) {
                ready.add(model);
            }
        }
        return ready;
    }

    synchronized boolean hasReadyEvents() {
        return !peekReady(1).isEmpty();
    }

    /** Fills a queued first_open's missing OAID / ANDROID_ID; true when something changed. */
    synchronized boolean updateFirstOpenIdentities(String oaid, String androidId) {
        boolean changed = false;
        for (EventModel model : events) {
            if (!EventModel.TYPE_FIRST_OPEN.equals(model.getEventType())) {
                continue;
            }
            if (oaid != null && isBlank(model.getOaid())) {
                model.setOaid(oaid);
                changed = true;
            }
            if (androidId != null && isBlank(model.getAndroidId())) {
                model.setAndroidId(androidId);
                changed = true;
            }
        }
        if (changed) {
            persist();
        }
        return changed;
    }

    synchronized void clear() {
        events.clear();
        wal.delete();
    }

    /** The oldest events go first once the queue is over its bound. */
    private boolean trimToMax() {
        boolean trimmed = false;
        while (events.size() > maxQueueSize) {
            EventModel dropped = events.remove(0);
            Log.w(TAG, "Queue full, dropped oldest event " + dropped.getClientRequestId());
            trimmed = true;
        }
        return trimmed;
    }

    private boolean persist() {
        FileOutputStream fos = null;
        try {
            File dir = wal.getBaseFile().getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs() && !dir.exists()) {
                Log.e(TAG, "Failed to create WAL directory: " + dir);
                return false;
            }
            StringBuilder sb = new StringBuilder();
            for (EventModel model : events) {
                sb.append(model.toStorageJson().toString()).append('\n');
            }
            fos = wal.startWrite();
            fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            wal.finishWrite(fos);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to write WAL", e);
            if (fos != null) {
                wal.failWrite(fos);
            }
            return false;
        }
    }

    private static AtomicFile openWal(Context context) {
        File baseDir = context.getNoBackupFilesDir();
        if (baseDir == null) {
            baseDir = context.getFilesDir();
        }
        return new AtomicFile(new File(baseDir, WAL_FILE_NAME));
    }

    /** Records that cannot be read are skipped. */
    private static List<EventModel> readWal(AtomicFile file) {
        List<EventModel> logged = new ArrayList<>();
        try (FileInputStream fis = file.openRead();
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    logged.add(EventModel.fromStorageJson(new JSONObject(line)));
                } catch (Exception e) {
                    Log.w(TAG, "Skipping unreadable WAL record", e);
                }
            }
        } catch (FileNotFoundException e) {
            // No WAL yet
        } catch (Exception e) {
            Log.w(TAG, "Failed to read WAL", e);
        }
        return logged;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
