/*
 * Process-wide event reporter. init creates a single instance, which reconciles stored
 * installation state with the persisted event queue. The static track methods turn app events into
 * queued EventModel records tagged with the installation id. Nothing is sent until startReporting
 * enables reporting and starts a single-thread scheduler. After that, flush runs on direct calls
 * and periodically; each run sends up to 100 ready events per batch and sorts every result into
 * removal or retry. The instance monitor guards persistence checks, first-open bookkeeping and
 * session timing. Two atomic flags gate reporting and keep at most one batch in flight.
 */
package com.elmerex.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

/**
 * DJ-AD event reporting client.
 */
public final class DJAdSDK {
    private static final String TAG = "DJAdSDK";
    /**
     * Inactivity window for sessions: 15 * 60 * 1000 = 900000 ms. A start within this gap after
     * onSessionStop continues the previous session instead of queuing a new session event.
     */
    private static final long SESSION_WINDOW_MS = 15 * 60 * 1000L;
    private static final int BATCH_SIZE = 100;

    /**
     * Volatile so the unsynchronized static readers see the instance that the synchronized init
     * publishes.
     */
    private static volatile DJAdSDK sInstance;

    private final Context context;
    private final DJAdConfig config;
    private final DJAdState state;
    private final EventQueue queue;
    private final HttpReporter reporter;
    
    /**
     * Created by startScheduler. It is also read under the instance monitor when a catch-up flush
     * is scheduled.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Set when a batch is taken. It is cleared only by the report callbacks, by an empty batch or
     * by a synchronous reportEvents exception, so overlapping flush calls return early while a
     * batch is in flight.
     */
    private final AtomicBoolean isFlushing = new AtomicBoolean(false);
    /**
     * Stays false until startReporting. While it is false, performFlush returns immediately and
     * events only accumulate in the queue.
     */
    private final AtomicBoolean isReportingEnabled = new AtomicBoolean(false);
    
    /**
     * Session bookkeeping is kept in memory only and guarded by the instance monitor. A
     * lastStopTimeMs of 0 means no stop has been seen since construction or since clearData.
     */
    private boolean isInSession = false;
    private long lastStopTimeMs = 0L;

    private DJAdSDK(Context context, DJAdConfig config, OkHttpClient client) {
        // The application context is kept instead of the caller's, so the long-lived singleton
        // does not hold a shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
        this.config = config;
        this.state = new DJAdState(this.context);
        // Computed from stored state before the queue is built, so the queue knows whether a
        // first_open event id is already recorded.
        boolean firstOpenAlreadyQueued = state.getFirstOpenEventId() != null;
        this.queue = new EventQueue(this.context, config.getMaxQueueSize(), firstOpenAlreadyQueued);
        this.reporter = new HttpReporter(client);

        // Realignment phase: if persistent queue is not empty, verify the core installationId match
        EventModel firstEvent = queue.findFirstEvent();
        // The first queued event's installation id overrides the stored one, so waiting events and
        // events created from now on carry the same id. A failed write is only logged and
        // construction continues.
        if (firstEvent != null && firstEvent.getInstallationId() != null) {
            if (!firstEvent.getInstallationId().equals(state.getInstallationId())) {
                Log.w(TAG, "Detected installationId mismatch: state=" + state.getInstallationId() + ", queued=" + firstEvent.getInstallationId() + "; realigning state to queue");
                if (!state.realignInstallationId(firstEvent.getInstallationId())) {
                    Log.e(TAG, "Failed to persist realigned installationId on initialization (disk full or IO error)");
                }
            }
        }

        // Self-heal firstOpenDone if a first_open is already queued
        if (!state.isFirstOpenDone()) {
            // Repairs the done flag when a first_open is queued but the flag was never written. If
            // the write fails it is only logged; trackFirstOpen still skips because it also checks
            // the queue.
            if (queue.hasEventType(EventModel.TYPE_FIRST_OPEN)) {
                if (state.setFirstOpenDone(true)) {
                    if (config.isDebug()) {
                        Log.d(TAG, "Self-healed firstOpenDone state on initialization");
                    }
                } else {
                    Log.e(TAG, "Failed to persist self-healed firstOpenDone state on initialization (disk full or IO error)");
                }
            }
        }

        if (config.isDebug()) {
            Log.i(TAG, "Initialized with installationId: " + state.getInstallationId());
        }
    }

    private synchronized void startScheduler() {
        // A new executor is created only when none exists or the previous one was shut down, so
        // repeated calls do not stack periodic flushes.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // The first run is after 1000 ms. Each later run starts the configured interval after
            // the previous one finishes, which is 5000 ms with the default config.
            scheduler.scheduleWithFixedDelay(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Every throwable is caught because an exception escaping a
                            // scheduleWithFixedDelay task suppresses all of its later runs, which
                            // would stop periodic flushing.
                            try {
                                flush();
                            } catch (Throwable t) {
                                if (config.isDebug()) {
                                    Log.e(TAG, "Flush error", t);
                                }
                            }
                        }
                    },
                    1000L,
                    config.getFlushIntervalMs(),
                    TimeUnit.MILLISECONDS
            );
        }
    }

    public static synchronized void init(Context context, DJAdConfig config) {
        init(context, config, null);
    }

    public static synchronized void init(Context context, DJAdConfig config, OkHttpClient client) {
        // Later calls are ignored with a warning. The first context, config and HTTP client stay
        // in effect for the life of the process.
        if (sInstance != null) {
            Log.w(TAG, "SDK already initialized");
            return;
        }
        sInstance = new DJAdSDK(context, config, client);
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    public static String getInstallationId() {
        return sInstance != null ? sInstance.state.getInstallationId() : null;
    }

    public static String getFirstOpenEventId() {
        return sInstance != null ? sInstance.state.getFirstOpenEventId() : null;
    }

    /**
     * Returns true when the installation id is already stored, or when storing it now succeeds.
     * Otherwise it logs and returns false, and every caller then returns without queuing its
     * event.
     */
    private static boolean ensureInstallationPersisted(DJAdSDK inst, String methodName) {
        if (inst.state.isPersisted()) {
            return true;
        }
        if (inst.state.ensurePersisted()) {
            return true;
        }
        Log.e(TAG, "Abort " + methodName + ": installationId cannot be persisted to storage (disk full or IO error).");
        return false;
    }

    // ----------------------------------------------------------------------------------
    // Core Business Methods
    // ----------------------------------------------------------------------------------

    public static void trackFirstOpen(String oaid, String androidId) {
        // Reads the volatile instance once, so the null check and all later uses refer to the same
        // object.
        DJAdSDK inst = sInstance;
        if (inst == null) {
            Log.w(TAG, "trackFirstOpen skipped: SDK not initialized");
            return;
        }
        synchronized (inst) {
            if (!ensureInstallationPersisted(inst, "trackFirstOpen")) {
                return;
            }
            
            boolean firstOpenDone = inst.state.isFirstOpenDone();
            boolean hasFirstOpenInQueue = inst.queue.hasEventType(EventModel.TYPE_FIRST_OPEN);

            // Self-healing: if already done or queued, skip
            if (firstOpenDone || hasFirstOpenInQueue) {
                // The done flag is missing but the event is queued, so the flag is written now. A
                // failed write is only logged, since the queued event still blocks a duplicate.
                if (!firstOpenDone && hasFirstOpenInQueue) {
                    // Queued but not flagged done (abnormal shutdown recovery)
                    if (inst.state.setFirstOpenDone(true)) {
                        if (inst.config.isDebug()) {
                            Log.d(TAG, "Self-healed firstOpenDone state from queued first_open event");
                        }
                    } else {
                        Log.e(TAG, "Failed to persist self-healed firstOpenDone state from queued first_open event");
                    }
                }
                if (inst.config.isDebug()) {
                    Log.d(TAG, "Skip trackFirstOpen: already tracked or in queue");
                }
                return;
            }

            // Not done and not queued: Build DTO
            EventModel model = new EventModel(EventModel.TYPE_FIRST_OPEN, inst.state.getInstallationId());
            // The event is written before the done flag. A crash between the two leaves a queued
            // first_open, which the self-heal paths turn into a done flag. A failed flag write
            // removes the event again, so the flag and queue agree. Only the full success path
            // reaches the flush after the lock is released.
            model.setOaid(oaid);
            model.setAndroidId(androidId);
            // Only a non-blank OAID is recorded, and it is trimmed. The model keeps the raw value
            // that was passed in.
            if (oaid != null && !oaid.trim().isEmpty()) {
                inst.state.recordOaid(oaid.trim());
            }

            // 1. Enqueue synchronously first (防闪退漏报)
            if (!inst.queue.enqueueSync(model)) {
                // A failed synchronous write stores nothing and leaves the done flag unset, so a
                // later call tries again.
                Log.e(TAG, "Failed to persist first_open event to storage, will retry next launch");
                return;
            }

            // 2. Mark firstOpenDone
            if (!inst.state.setFirstOpenDone(true)) {
                // Rollback queue so we do not have a duplicate first_open next launch
                inst.queue.remove(Collections.singletonList(model.getClientRequestId()));
                Log.e(TAG, "Failed to persist firstOpenDone state, rollback queued event to avoid duplicate reports");
                return;
            }
        }

        // 3. Trigger flush after leaving the synchronized block
        flush();
    }

    public static void onSessionStart() {
        DJAdSDK inst = sInstance;
        if (inst == null) {
            Log.w(TAG, "onSessionStart skipped: SDK not initialized");
            return;
        }
        // Decided under the lock but acted on after it. The session event is enqueued outside the
        // monitor.
        boolean shouldCreateNew = true;
        synchronized (inst) {
            if (!ensureInstallationPersisted(inst, "onSessionStart")) {
                return;
            }
            // Repeated starts without a stop are ignored, so only the first start after each stop
            // is evaluated.
            if (inst.isInSession) {
                if (inst.config.isDebug()) {
                    Log.d(TAG, "onSessionStart ignored: already in active session");
                }
                return;
            }
            
            inst.isInSession = true;
            long now = System.currentTimeMillis();
            
            if (inst.lastStopTimeMs != 0L) {
                long gap = now - inst.lastStopTimeMs;
                // Example: a stop at t and a start at t + 600000 ms give a gap of 600000 < 900000,
                // so the session continues. A start at t + 1200000 queues a new event. A clock set
                // back so that now < lastStopTimeMs also forces a new event, as does a
                // lastStopTimeMs of 0 on the first start.
                if (gap < SESSION_WINDOW_MS && now >= inst.lastStopTimeMs) {
                    shouldCreateNew = false;
                }
            }
        }

        if (shouldCreateNew) {
            // Session events are only queued, not flushed. They go out with the next periodic or
            // triggered flush.
            EventModel model = new EventModel(EventModel.TYPE_SESSION, inst.state.getInstallationId());
            inst.queue.enqueue(model);
            if (inst.config.isDebug()) {
                Log.d(TAG, "Created and enqueued new session event (cold start or inactivity >= 15m)");
            }
        }
    }

    public static void onSessionStop() {
        DJAdSDK inst = sInstance;
        if (inst == null) {
            Log.w(TAG, "onSessionStop skipped: SDK not initialized");
            return;
        }
        synchronized (inst) {
            inst.isInSession = false;
            // Only records the wall-clock stop time that onSessionStart compares against. No event
            // is queued.
            inst.lastStopTimeMs = System.currentTimeMillis();
            if (inst.config.isDebug()) {
                Log.d(TAG, "onSessionStop: session paused at " + inst.lastStopTimeMs);
            }
        }
    }

    public static void trackSession() {
        // Same as onSessionStart, so it queues a session event only on a first start or after the
        // window has passed.
        onSessionStart();
    }

    public static void trackLogin(String userId) {
        // A null or blank user id is dropped silently, before the initialization check, so no
        // warning is logged for it.
        if (userId == null || userId.trim().isEmpty()) return;
        DJAdSDK inst = sInstance;
        if (inst == null) {
            Log.w(TAG, "trackLogin skipped: SDK not initialized");
            return;
        }
        // Only the persistence check runs under the monitor. The event is built and queued after
        // the lock is released, then flushed right away.
        synchronized (inst) {
            if (!ensureInstallationPersisted(inst, "trackLogin")) {
                return;
            }
        }
        EventModel model = new EventModel(EventModel.TYPE_LOGIN, inst.state.getInstallationId());
        model.setUserId(userId);
        inst.queue.enqueue(model);
        flush();
    }

    public static void trackUserLinked(String userId) {
        if (userId == null || userId.trim().isEmpty()) return;
        DJAdSDK inst = sInstance;
        if (inst == null) {
            Log.w(TAG, "trackUserLinked skipped: SDK not initialized");
            return;
        }
        synchronized (inst) {
            if (!ensureInstallationPersisted(inst, "trackUserLinked")) {
                return;
            }
        }
        // Unlike login, registration, role creation and payment, this event is queued without an
        // immediate flush.
        EventModel model = new EventModel(EventModel.TYPE_USER_LINKED, inst.state.getInstallationId());
        model.setUserId(userId);
        inst.queue.enqueue(model);
    }

    public static void trackRegistration(String userId) {
        if (userId == null || userId.trim().isEmpty()) return;
        DJAdSDK inst = sInstance;
        if (inst == null) {
            Log.w(TAG, "trackRegistration skipped: SDK not initialized");
            return;
        }
        synchronized (inst) {
            if (!ensureInstallationPersisted(inst, "trackRegistration")) {
                return;
            }
        }
        EventModel model = new EventModel(EventModel.TYPE_REGISTRATION_SUCCEEDED, inst.state.getInstallationId());
        model.setUserId(userId);
        inst.queue.enqueue(model);
        flush();
    }

    public static void trackCreateRole(String userId, String roleId) {
        // Only the user id is validated. roleId may be null or blank and is stored as given.
        if (userId == null || userId.trim().isEmpty()) return;
        DJAdSDK inst = sInstance;
        if (inst == null) {
            Log.w(TAG, "trackCreateRole skipped: SDK not initialized");
            return;
        }
        synchronized (inst) {
            if (!ensureInstallationPersisted(inst, "trackCreateRole")) {
                return;
            }
        }
        EventModel model = new EventModel(EventModel.TYPE_CREATE_ROLE, inst.state.getInstallationId());
        model.setUserId(userId);
        model.setRoleId(roleId);
        inst.queue.enqueue(model);
        flush();
    }

    public static void trackPayment(String userId, String orderId, long amountMinor, String currency, String productId) {
        // The check is on orderId: a blank order id drops the event, while a null userId is still
        // accepted.
        if (orderId == null || orderId.trim().isEmpty()) return;
        DJAdSDK inst = sInstance;
        if (inst == null) {
            Log.w(TAG, "trackPayment skipped: SDK not initialized");
            return;
        }
        synchronized (inst) {
            if (!ensureInstallationPersisted(inst, "trackPayment")) {
                return;
            }
        }
        EventModel model = new EventModel(EventModel.TYPE_PAYMENT_SUCCEEDED, inst.state.getInstallationId());
        model.setUserId(userId);
        model.setOrderId(orderId);
        model.setAmountMinor(amountMinor);
        // A null currency defaults to "CNY". amountMinor is passed through as given, including
        // zero and negative values.
        model.setCurrency(currency == null ? "CNY" : currency);
        model.setProductId(productId);
        inst.queue.enqueue(model);
        flush();
    }

    public static boolean updateFirstOpenIdentities(String oaid, String androidId) {
        DJAdSDK inst = sInstance;
        if (inst == null) {
            return false;
        }
        // Blank input becomes null and non-blank input is trimmed, so "  abc " becomes "abc"
        // before it is recorded or patched into the queue.
        String normalizedOaid = oaid == null || oaid.trim().isEmpty() ? null : oaid.trim();
        String normalizedAndroidId = androidId == null || androidId.trim().isEmpty() ? null : androidId.trim();
        if (normalizedOaid != null) {
            inst.state.recordOaid(normalizedOaid);
        }
        // First tries to fill identities on a first_open still waiting in the queue. Only when
        // nothing was updated, and no first_open is done or queued, does it call trackFirstOpen
        // with these identities. That fallback path still returns false.
        boolean updated = inst.queue.updateFirstOpenIdentities(normalizedOaid, normalizedAndroidId);
        if (updated) {
            if (inst.config.isDebug()) {
                Log.i(TAG, "Updated missing first_open identities in queue: oaid=" + normalizedOaid + ", androidId=" + normalizedAndroidId);
            }
            return true;
        }
        if (!inst.state.isFirstOpenDone() && !inst.queue.hasEventType(EventModel.TYPE_FIRST_OPEN)) {
            trackFirstOpen(normalizedOaid, normalizedAndroidId);
        }
        return updated;
    }

    /**
     * The long argument is ignored; this behaves exactly like the two-argument form.
     */
    public static boolean updateFirstOpenIdentities(String oaid, String androidId, long ignored) {
        return updateFirstOpenIdentities(oaid, androidId);
    }

    public static void setOaid(String oaid) {
        // Passes a null androidId, so only the OAID is recorded and patched.
        updateFirstOpenIdentities(oaid, null);
    }

    public static void setOaid(String oaid, long ignored) {
        updateFirstOpenIdentities(oaid, null);
    }

    // ----------------------------------------------------------------------------------
    // Flush Performance Controls
    // ----------------------------------------------------------------------------------

    public static void startReporting() {
        DJAdSDK inst = sInstance;
        if (inst == null) {
            Log.w(TAG, "startReporting skipped: SDK not initialized");
            return;
        }
        // compareAndSet starts the scheduler only on the first call. Every call still triggers an
        // immediate flush.
        if (inst.isReportingEnabled.compareAndSet(false, true)) {
            if (inst.config.isDebug()) {
                Log.i(TAG, "Reporting enabled, starting scheduler and triggering flush");
            }
            inst.startScheduler();
        }
        flush();
    }

    public static boolean isReportingEnabled() {
        DJAdSDK inst = sInstance;
        return inst != null && inst.isReportingEnabled.get();
    }

    /**
     * Does nothing before init. performFlush itself returns early until reporting is enabled, and
     * while a batch is in flight.
     */
    public static void flush() {
        DJAdSDK inst = sInstance;
        if (inst == null) {
            return;
        }
        inst.performFlush();
    }

    public static void clearData() {
        DJAdSDK inst = sInstance;
        if (inst != null) {
            // Session fields are reset under the monitor, and state and queue are cleared
            // afterwards without it. The reporting flag and the scheduler are left unchanged.
            synchronized (inst) {
                inst.isInSession = false;
                inst.lastStopTimeMs = 0L;
            }
            inst.state.clear();
            inst.queue.clear();
            Log.i(TAG, "Cleared DJ-AD persistent data");
        }
    }

    private void performFlush() {
        if (!isReportingEnabled()) {
            return;
        }
        // compareAndSet lets only one caller proceed. Others return without waiting and rely on
        // the next scheduled or catch-up flush.
        if (!isFlushing.compareAndSet(false, true)) {
            return;
        }

        // Takes at most BATCH_SIZE (100) ready events. An empty batch releases the flag
        // immediately, because no callback will run to release it.
        final List<EventModel> readyBatch = queue.peekReady(BATCH_SIZE);
        if (readyBatch.isEmpty()) {
            isFlushing.set(false);
            return;
        }

        try {
            reporter.reportEvents(
                    config.getServerUrl(),
                    config.getAppKey(),
                    readyBatch,
                    new HttpReporter.ReportCallback() {
                        @Override
                        public void onSuccess(List<HttpReporter.EventResult> results) {
                            try {
                                List<String> toRemove = new ArrayList<>();
                                List<String> toRetry = new ArrayList<>();
                                // Example: the batch holds A, B and C, and the response lists A as
                                // success, B as failure and omits C. A goes to toRemove, and B and
                                // C go to toRetry.
                                Set<String> returnedIds = new HashSet<>();

                                if (results != null) {
                                    for (HttpReporter.EventResult res : results) {
                                        returnedIds.add(res.clientRequestId);
                                        if (res.isSuccess()) {
                                            boolean didPersistSuccess = true;
                                            for (EventModel evt : readyBatch) {
                                                if (evt.getClientRequestId().equals(res.clientRequestId)) {
                                                    if (EventModel.TYPE_FIRST_OPEN.equals(evt.getEventType())) {
                                                        // A successful first_open is removed only after
                                                        // markFirstOpenSuccess persists the returned event
                                                        // id. If that write fails, the event is marked for
                                                        // retry and stays queued.
                                                        if (!state.markFirstOpenSuccess(res.eventId)) {
                                                            toRetry.add(res.clientRequestId);
                                                            didPersistSuccess = false;
                                                            Log.e(TAG, "Failed to persist firstOpenDone state; keeping first_open in queue as durable barrier");
                                                        }
                                                    }
                                                }
                                            }
                                            if (didPersistSuccess) {
                                                toRemove.add(res.clientRequestId);
                                            }
                                        } else {
                                            // Not successful: keep for retry
                                            toRetry.add(res.clientRequestId);
                                            if (config.isDebug()) {
                                                Log.w(TAG, "Event " + res.clientRequestId + " marked for retry with status: " + res.status);
                                            }
                                        }
                                    }
                                }

                                // Any missed from response should also be retried
                                for (EventModel evt : readyBatch) {
                                    // Any batch event whose id is absent from the response is
                                    // retried rather than dropped. This includes the whole batch
                                    // when results is null.
                                    if (!returnedIds.contains(evt.getClientRequestId())) {
                                        toRetry.add(evt.getClientRequestId());
                                        if (config.isDebug()) {
                                            Log.w(TAG, "Event " + evt.getClientRequestId() + " was missing in response results, backed off for retry");
                                        }
                                    }
                                }

                                // Removal runs before markRetry. Both take id lists built only
                                // from this batch.
                                queue.remove(toRemove);
                                queue.markRetry(toRetry);

                                if (config.isDebug()) {
                                    Log.d(TAG, "Flush completed. Removed: " + toRemove.size() + ", Retryable: " + toRetry.size());
                                }
                            } finally {
                                // Cleared before the catch-up check, so the scheduled performFlush
                                // can take the next batch.
                                isFlushing.set(false);
                                // Check if there are remaining ready events (e.g. batch size exceeded)
                                // If so, schedule a fast continuous flush on the background thread
                                if (queue.hasReadyEvents()) {
                                    // Locks the instance because startScheduler assigns the
                                    // scheduler field under the same monitor.
                                    synchronized (DJAdSDK.this) {
                                        if (scheduler != null && !scheduler.isShutdown()) {
                                            scheduler.schedule(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        performFlush();
                                                    }
                                                },
                                                500L, // continuous fast loop catch-up batch
                                                TimeUnit.MILLISECONDS
                                            );
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(boolean shouldRetry, String errorMsg) {
                            try {
                                if (config.isDebug()) {
                                    Log.w(TAG, "Flush batch failed: " + errorMsg);
                                }
                                // A retryable failure marks the whole batch for retry; otherwise
                                // the whole batch is removed. Unlike onSuccess, no catch-up flush
                                // is scheduled, so remaining events wait for the periodic run.
                                if (shouldRetry) {
                                    List<String> ids = new ArrayList<>();
                                    for (EventModel evt : readyBatch) {
                                        ids.add(evt.getClientRequestId());
                                    }
                                    queue.markRetry(ids);
                                } else {
                                    // Non-retryable failure: drop the whole batch
                                    List<String> ids = new ArrayList<>();
                                    for (EventModel evt : readyBatch) {
                                        ids.add(evt.getClientRequestId());
                                    }
                                    queue.remove(ids);
                                }
                            } finally {
                                isFlushing.set(false);
                            }
                        }
                    });
        } catch (Exception e) {
            // 防止拒绝网络请求同步抛出异常，导致 isFlushing 永远卡死在 true，阻塞后续所有上报
            isFlushing.set(false);
            // The exception is logged only in debug mode. The batch is neither removed nor marked
            // for retry, so it is taken again by a later flush.
            if (config.isDebug()) {
                Log.e(TAG, "reportEvents sync exception, unlocked isFlushing", e);
            }
        }
    }
}
