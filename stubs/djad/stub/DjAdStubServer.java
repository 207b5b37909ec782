// Stand-in for the DJ-AD event server (an ad service is not rebuilt here). It listens on
// 127.0.0.1, checks the X-App-Key header, answers each event of a POST /events batch "accepted"
// with a new server event id, or "duplicate" with the same id for a clientRequestId it has seen,
// and keeps what it accepted, each with its event id: GET /events lists it.
// Start: java -cp <app class path> djad.stub.DjAdStubServer <port> <appKey>
package djad.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DjAdStubServer {
    private final HttpServer server;
    private final String appKey;
    private final List<JsonObject> received = new ArrayList<>();
    private final Map<String, String> eventIds = new HashMap<>();

    public DjAdStubServer(int port, String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/events", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The events accepted so far, oldest first, each with the "eventId" it was given. */
    public synchronized List<JsonObject> getEvents() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange ex = exchange) {
            if ("GET".equals(ex.getRequestMethod())) {
                JsonObject listing = new JsonObject();
                JsonArray events = new JsonArray();
                getEvents().forEach(events::add);
                listing.add("events", events);
                send(ex, 200, listing);
            } else if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, error("method not allowed"));
            } else if (appKey == null || !appKey.equals(ex.getRequestHeaders().getFirst("X-App-Key"))) {
                send(ex, 401, error("invalid app key"));
            } else {
                JsonElement body;
                try {
                    body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
                    JsonObject answer = new JsonObject();
                    answer.add("results", accept(body.getAsJsonObject().getAsJsonArray("events")));
                    send(ex, 200, answer);
                } catch (RuntimeException e) {
                    send(ex, 400, error("bad request: " + e.getMessage()));
                }
            }
        }
    }

    private synchronized JsonArray accept(JsonArray events) {
        JsonArray results = new JsonArray();
        for (JsonElement element : events) {
            JsonObject event = element.getAsJsonObject();
            String clientRequestId = event.get("clientRequestId").getAsString();
            String eventId = eventIds.get(clientRequestId);
            JsonObject result = new JsonObject();
            result.addProperty("clientRequestId", clientRequestId);
            if (eventId != null) {
                result.addProperty("status", "duplicate");
            } else {
                eventId = "evt_" + UUID.randomUUID();
                eventIds.put(clientRequestId, eventId);
                JsonObject kept = event.deepCopy();
                kept.addProperty("eventId", eventId);
                received.add(kept);
                result.addProperty("status", "accepted");
            }
            result.addProperty("eventId", eventId);
            results.add(result);
        }
        return results;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String key = args.length > 1 ? args[1] : "djad-stub-key";
        DjAdStubServer server = new DjAdStubServer(port, key);
        server.start();
        System.out.println("DJ-AD stand-in listening on " + server.getUrl() + " (app key " + key + ")");
    }
}
