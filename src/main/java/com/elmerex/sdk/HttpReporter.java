/*
 * Serializes queued events into one JSON POST, sends it on OkHttp's dispatcher, and turns the
 * reply into a list of per-event results or a failure that says whether the batch may be tried
 * again. reportEvents builds the body from each event's toReportJson. The anonymous Callback maps
 * network errors, HTTP status codes and unreadable bodies onto the two outcomes of ReportCallback.
 */
package com.elmerex.sdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a batch of events to the DJ-AD server: POST serverUrl + "/events" with the app key in the
 * X-App-Key header and {"events":[...]} as body; the server answers {"results":[{clientRequestId,
 * status, eventId}, ...]}.
 */
final class HttpReporter {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    interface ReportCallback {
        void onSuccess(List<EventResult> results);

        /** shouldRetry: after a network error, 429 or 5xx; not after any other refusal. */
        void onFailure(boolean shouldRetry, String errorMsg);
    }

    static final class EventResult {
        final String clientRequestId;
        final String status;
        final String eventId;

        EventResult(String clientRequestId, String status, String eventId) {
            this.clientRequestId = clientRequestId;
            this.status = status;
            this.eventId = eventId;
        }

        /**
         * Both accepted and duplicate count as delivered, so a resent event the server already
         * holds is not tried again; a null or any other status is not a success.
         */
        boolean isSuccess() {
            return "accepted".equals(status) || "duplicate".equals(status);
        }
    }

    private final OkHttpClient client;

    HttpReporter(OkHttpClient client) {
        // A null client falls back to a default OkHttpClient.
        this.client = client != null ? client : new OkHttpClient();
    }

    /** Asynchronous; the callback runs on OkHttp's thread. */
    void reportEvents(String serverUrl, String appKey, List<EventModel> events, final ReportCallback callback)
            throws JSONException {
        // A JSONException from any event's toReportJson is thrown here, before a request exists,
        // so the callback is not called for it.
        JSONArray batch = new JSONArray();
        for (EventModel model : events) {
            batch.put(model.toReportJson());
        }
        String body = new JSONObject().put("events", batch).toString();
        Request request = new Request.Builder()
                .url(serverUrl + "/events")
                .header("X-App-Key", appKey)
                .post(RequestBody.create(body, JSON))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(true, "network error: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                List<EventResult> results = new ArrayList<>();
                try (Response r = response) {
                    int code = r.code();
                    if (!r.isSuccessful()) {
                        // Only 429 and 5xx leave the batch retryable: 503 gives true, while 400 or
                        // 401 gives false.
                        callback.onFailure(code == 429 || code >= 500, "HTTP " + code);
                        return;
                    }
                    // A 2xx body that is not JSON or has no results array throws JSONException,
                    // which is reported below as retryable.
                    JSONArray items = new JSONObject(r.body().string()).getJSONArray("results");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        // Absent fields come back as null; results keep the server's order and are
                        // not matched to the sent events here.
                        results.add(new EventResult(item.optString("clientRequestId", null),
                                item.optString("status", null), item.optString("eventId", null)));
                    }
                } catch (JSONException e) {
                    callback.onFailure(true, "unreadable response: " + e.getMessage());
                    return;
                }
                // This runs after the try block, so the response is already closed when onSuccess
                // is called.
                callback.onSuccess(results);
            }
        });
    }
}
