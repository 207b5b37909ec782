/*
 * Runs the app against a local event server and checks what reaches it. Each test starts one or
 * more fresh app processes through startApp, which resets statics and initializes the SDK before
 * the activity launches. awaitEvent polls the server while the main looper runs. A closed port
 * stands for an unreachable server, and several tests use it to keep events queued in the WAL
 * across restarts.
 */
package com.fenvitra.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.elmerex.sdk.DJAdConfig;
import com.elmerex.sdk.DJAdSDK;
import com.fenvitra.bridge.gen.MergedJsBridge;
import com.google.gson.JsonObject;

import djad.stub.DjAdStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** DJ-AD event reporting (J21) to the stand-in DJ-AD server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DjAdReportingTest {
    private static final String KEY = "test-app-key";
    private DjAdStubServer server;
    private MergedJsBridge bridge;

    @Before
    public void startServer() throws Exception {
        server = new DjAdStubServer(0, KEY);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A new app process whose DJ-AD SDK is pointed at url before DjMainActivity starts. */
    private MergedJsBridge startApp(String url, String key) throws Exception {
        // Clears what the last start left in statics, then configures the SDK before launch. The
        // 200 ms flush interval makes queued events leave quickly.
        DjAppHost.newProcess();
        DJAdSDK.init(RuntimeEnvironment.getApplication(), new DJAdConfig.Builder()
                .setAppKey(key).setServerUrl(url).setFlushIntervalMs(200).build());
        bridge = DjAppHost.bridge(DjAppHost.launch());
        return bridge;
    }

    private void initExSdk() throws Exception {
        bridge.initExSDK("init");
        DjAppHost.awaitPageAnswer("init", 5000);
    }

    private static List<JsonObject> ofType(DjAdStubServer server, String type) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : server.getEvents()) {
            if (event.get("eventType").getAsString().equals(type)) found.add(event);
        }
        return found;
    }

    private static JsonObject awaitEvent(DjAdStubServer server, String type, int timeoutMs) throws Exception {
        // Returns the earliest event of that type, in arrival order.
        DjAppHost.await(type + " did not reach the server", timeoutMs, () -> !ofType(server, type).isEmpty());
        return ofType(server, type).get(0);
    }

    private static int closedPort() throws Exception {
        // The port is free once the socket closes, so connecting to it fails with a network error,
        // which leaves events queued for a retry.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void firstOpenAndSessionReachTheServerAndTheirIdsThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first_open event must carry this value as device.androidId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        startApp(server.getUrl(), KEY);

        initExSdk();

        JsonObject firstOpen = awaitEvent(server, "first_open", 5000);
        assertEquals("a1b2c3d4e5f60789", firstOpen.getAsJsonObject("device").get("androidId").getAsString());
        JsonObject session = awaitEvent(server, "session", 5000);
        String installationId = firstOpen.getAsJsonObject("subject").get("installationId").getAsString();
        assertEquals(installationId, session.getAsJsonObject("subject").get("installationId").getAsString());
        assertEquals(installationId, bridge.djad_getInstallationId());
        // The event id comes from the server's answer, so it is set only after delivery.
        DjAppHost.await("no first_open event id", 5000, () -> bridge.djad_getFirstOpenEventId() != null);
        assertEquals(firstOpen.get("eventId").getAsString(), bridge.djad_getFirstOpenEventId());
    }

    @Test
    public void trackedEventsReachTheServerWithTheirFieldsAndBlankUsersAreDropped() throws Exception {
        startApp(server.getUrl(), KEY);
        initExSdk();

        // A blank user id is dropped, so exactly one login arrives.
        bridge.djad_trackLogin("  ");
        bridge.djad_trackLogin("user-1");
        bridge.djad_trackRegistration("user-2");
        bridge.djad_trackCreateRole("user-3", "role-9");
        bridge.djad_trackPayment("user-4", "order-77", 600, "USD", "gem-pack");

        assertEquals("user-1", awaitEvent(server, "login", 5000).get("userId").getAsString());
        assertEquals("user-2", awaitEvent(server, "registration_succeeded", 5000).get("userId").getAsString());
        JsonObject role = awaitEvent(server, "create_role", 5000);
        assertEquals("user-3", role.get("userId").getAsString());
        assertEquals("role-9", role.get("roleId").getAsString());
        JsonObject payment = awaitEvent(server, "payment_succeeded", 5000);
        assertEquals("order-77", payment.get("orderId").getAsString());
        assertEquals(600, payment.get("amountMinor").getAsLong());
        assertEquals("USD", payment.get("currency").getAsString());
        assertEquals("gem-pack", payment.get("productId").getAsString());
        assertEquals(1, ofType(server, "login").size());
    }

    @Test
    public void eventsKeptWhileTheServerIsDownOrAnswers5xxAreDeliveredByALaterFlush() throws Exception {
        int port = closedPort();
        startApp("http://127.0.0.1:" + port, KEY);
        initExSdk();
        bridge.djad_trackLogin("user-1");

        // Same port as the failed start, now answering 503, which HttpReporter treats as
        // retryable.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AtomicInteger refused = new AtomicInteger();
        busy.createContext("/", exchange -> {
            refused.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        busy.start();
        try {
            // After the first failure, markRetry schedules the next try 1 s out, well within the
            // 10 s wait.
            DjAppHost.await("no retry reached the busy server", 10000, () -> refused.get() > 0);
        } finally {
            busy.stop(0);
        }

        DjAdStubServer later = new DjAdStubServer(port, KEY);
        later.start();
        try {
            bridge.djad_flush();
            // The 15 s wait leaves room for backoff: after a third failure, the next try is 1000
            // << 2 = 4 s out.
            assertEquals("user-1", awaitEvent(later, "login", 15000).get("userId").getAsString());
            awaitEvent(later, "first_open", 5000);
        } finally {
            later.stop();
        }
    }

    @Test
    public void eventsQueuedBeforeARestartAreDeliveredAfterIt() throws Exception {
        // With nothing listening, the login stays in the WAL and is sent by the next process.
        startApp("http://127.0.0.1:" + closedPort(), KEY);
        bridge.djad_trackLogin("user-1");

        startApp(server.getUrl(), KEY);
        initExSdk();

        assertEquals("user-1", awaitEvent(server, "login", 5000).get("userId").getAsString());
        awaitEvent(server, "first_open", 5000);
    }

    @Test
    public void restartRecoversTheInstallationFromTheQueueAndDoesNotResendADeliveredFirstOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File wal = new File(app.getNoBackupFilesDir(), "djad_events.wal");
        startApp("http://127.0.0.1:" + closedPort(), KEY);
        String installationId = bridge.djad_getInstallationId();
        // Keeps the WAL as it stood with first_open still queued.
        byte[] queuedFirstOpen = Files.readAllBytes(wal.toPath());
        // Without the state file, the next start must recover the installationId from the WAL.
        assertTrue(new File(app.getNoBackupFilesDir(), "djad_state.json").delete());

        startApp(server.getUrl(), KEY);
        initExSdk();

        assertEquals(installationId, bridge.djad_getInstallationId());
        JsonObject firstOpen = awaitEvent(server, "first_open", 5000);
        assertEquals(installationId, firstOpen.getAsJsonObject("subject").get("installationId").getAsString());
        DjAppHost.await("no first_open event id", 5000, () -> bridge.djad_getFirstOpenEventId() != null);

        // Restores a WAL that still holds the delivered first_open. Since the state now has its
        // event id, the queue constructor drops it and rewrites the file; the closed port keeps
        // anything from being sent.
        Files.write(wal.toPath(), queuedFirstOpen);
        startApp("http://127.0.0.1:" + closedPort(), KEY);
        assertFalse(new String(Files.readAllBytes(wal.toPath()), StandardCharsets.UTF_8).contains("first_open"));
    }

    @Test
    public void aFullQueueDropsItsOldestEvents() throws Exception {
        DjAppHost.newProcess();
        // A bound of 2: with four events queued, trimToMax drops the oldest two.
        DJAdSDK.init(RuntimeEnvironment.getApplication(), new DJAdConfig.Builder().setAppKey(KEY)
                .setServerUrl("http://127.0.0.1:" + closedPort()).setMaxQueueSize(2).build());
        bridge = DjAppHost.bridge(DjAppHost.launch());
        bridge.djad_trackLogin("user-1");
        bridge.djad_trackLogin("user-2");

        startApp(server.getUrl(), KEY);
        initExSdk();

        awaitEvent(server, "login", 5000);
        // Gives any later delivery time to arrive before counting.
        Thread.sleep(500);
        assertEquals("first_open and the first session were the oldest of four", 2, ofType(server, "login").size());
        assertTrue(ofType(server, "first_open").isEmpty());
    }

    @Test
    public void pauseAndResumeWithinFifteenMinutesKeepOneSession() throws Exception {
        startApp(server.getUrl(), KEY);
        initExSdk();
        awaitEvent(server, "session", 5000);

        // An immediate pause and resume stay inside the 15-minute window.
        DjAppHost.controller.pause().resume();
        bridge.djad_trackLogin("user-1");
        awaitEvent(server, "login", 5000);

        // Events leave oldest first, so a session queued on resume would have arrived along with
        // the login.
        assertEquals(1, ofType(server, "session").size());
    }

    @Test
    public void batchRefusedForAWrongAppKeyIsDroppedNotRetried() throws Exception {
        // The server refuses this key with a non-retryable answer, so the batch is removed, not
        // retried.
        startApp(server.getUrl(), "wrong-key");
        initExSdk();
        File wal = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "djad_events.wal");

        // Done once the WAL is gone or empty.
        DjAppHost.await("the refused batch is still queued", 5000,
                () -> !wal.exists() || new String(Files.readAllBytes(wal.toPath())).trim().isEmpty());
        assertFalse(server.getEvents().iterator().hasNext());
    }
}
