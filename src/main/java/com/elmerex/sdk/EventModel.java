/*
 * Describes one analytics event: a fixed identity (request id, type, local timestamp, installation
 * id), optional payload set through chained setters, and retry bookkeeping. toReportJson builds
 * the body for the backend and toStorageJson adds the two retry fields for the WAL.
 * fromStorageJson rebuilds an event from that stored form, so both JSON shapes must stay in step.
 * Timestamps come from formatIso8601, which adds an explicit numeric offset.
 */
package com.elmerex.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventModel {
    public static final String TYPE_USER_LINKED = "user_linked";
    public static final String TYPE_REGISTRATION_SUCCEEDED = "registration_succeeded";
    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_CREATE_ROLE = "create_role";
    public static final String TYPE_PAYMENT_SUCCEEDED = "payment_succeeded";
    public static final String TYPE_FIRST_OPEN = "first_open";
    public static final String TYPE_SESSION = "session";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the zone suffix
     * is left to formatIso8601.
     */
    private static final ThreadLocal<SimpleDateFormat> ISO_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // Base format without Z or XXX
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            // The default zone is captured when a thread first uses the formatter, so a later
            // device time-zone change does not reach threads that already hold one.
            sdf.setTimeZone(TimeZone.getDefault());
            return sdf;
        }
    };

    public static String formatIso8601(long millis) {
        SimpleDateFormat sdf = ISO_FORMATTER.get();
        // initialValue always returns an instance; this branch builds an equivalent formatter if
        // the thread-local yields none.
        if (sdf == null) {
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
        }
        String base = sdf.format(new Date(millis));
        
        // Append the zone offset manually as +HH:MM / -HH:MM
        TimeZone tz = sdf.getTimeZone();
        // getOffset includes daylight saving in effect at that instant; UTC+05:30 gives 19800000
        // ms, 330 minutes, h=5, m=30, "+05:30", and UTC-03:00 gives -10800000 ms with sign '-',
        // "-03:00".
        int offsetMillis = tz.getOffset(millis);
        int offsetMinutes = Math.abs(offsetMillis) / 60000;
        int h = offsetMinutes / 60;
        int m = offsetMinutes % 60;
        char sign = offsetMillis >= 0 ? '+' : '-';
        return base + sign + (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
    }

    /**
     * Fixed at construction; the two-argument constructor supplies a random UUID and the current
     * time, while fromStorageJson restores the stored values unchanged.
     */
    private final String clientRequestId;
    private final String eventType;
    private final String occurredAt;
    private final String installationId;

    // Payload fields
    private String userId;
    private String roleId;
    private String orderId;
    /**
     * Boxed so null means absent; zero or negative amounts are still serialised.
     */
    private Long amountMinor;
    private String currency;
    private String productId;
    /**
     * Emitted only for first_open events, so on other types these do not survive a
     * toStorageJson/fromStorageJson round trip.
     */
    private String oaid;
    private String androidId;

    public EventModel(String clientRequestId, String eventType, String occurredAt, String installationId) {
        this.clientRequestId = clientRequestId;
        this.eventType = eventType;
        this.occurredAt = occurredAt;
        this.installationId = installationId;
    }

    public EventModel(String eventType, String installationId) {
        this(
            UUID.randomUUID().toString(),
            eventType,
            formatIso8601(System.currentTimeMillis()),
            installationId
        );
    }

    public String getClientRequestId() { return clientRequestId; }
    public String getEventType() { return eventType; }
    public String getOccurredAt() { return occurredAt; }
    public String getInstallationId() { return installationId; }

    public String getUserId() { return userId; }
    public EventModel setUserId(String userId) { this.userId = userId; return this; }

    public String getRoleId() { return roleId; }
    public EventModel setRoleId(String roleId) { this.roleId = roleId; return this; }

    public String getOrderId() { return orderId; }
    public EventModel setOrderId(String orderId) { this.orderId = orderId; return this; }

    public Long getAmountMinor() { return amountMinor; }
    public EventModel setAmountMinor(Long amountMinor) { this.amountMinor = amountMinor; return this; }

    public String getCurrency() { return currency; }
    public EventModel setCurrency(String currency) { this.currency = currency; return this; }

    public String getProductId() { return productId; }
    public EventModel setProductId(String productId) { this.productId = productId; return this; }

    public EventModel setOaid(String oaid) { this.oaid = oaid; return this; }
    public String getOaid() { return oaid; }

    public EventModel setAndroidId(String androidId) { this.androidId = androidId; return this; }
    public String getAndroidId() { return androidId; }

    /**
     * Volatile so values set by one thread are visible to others; stored in the WAL as _retryCount
     * and _nextRetryTime.
     */
    private volatile int retryCount = 0;
    private volatile long nextRetryTime = 0;

    public int getRetryCount() { return retryCount; }
    public void incrementRetryCount() { this.retryCount++; }
    public long getNextRetryTime() { return nextRetryTime; }
    public void setNextRetryTime(long nextRetryTime) { this.nextRetryTime = nextRetryTime; }

    /**
     * Export for WAL storage (with internal fields)
     */
    public JSONObject toStorageJson() throws JSONException {
        // Extends the report form so stored and sent shapes share one definition; only the two
        // underscore keys are added.
        JSONObject json = toReportJson();
        json.put("_retryCount", retryCount);
        json.put("_nextRetryTime", nextRetryTime);
        return json;
    }

    /**
     * Export for reporting to backend (strict contract, no internal fields)
     */
    public JSONObject toReportJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("clientRequestId", clientRequestId);
        json.put("eventType", eventType);
        // Stored as clientOccurredAt; fromStorageJson also accepts an occurredAt key when this one
        // is missing, then an empty string.
        json.put("clientOccurredAt", occurredAt);

        JSONObject subject = new JSONObject();
        subject.put("kind", "app_installation");
        subject.put("installationId", installationId);
        json.put("subject", subject);

        // Device identities go only on first_open, each only when non-blank after trimming.
        if (TYPE_FIRST_OPEN.equals(eventType)) {
            if (oaid != null && !oaid.trim().isEmpty()) {
                JSONArray identities = new JSONArray();
                JSONObject oaidIdentity = new JSONObject();
                oaidIdentity.put("kind", "oaid");
                oaidIdentity.put("value", oaid.trim());
                identities.put(oaidIdentity);
                json.put("identities", identities);
            }
            if (androidId != null && !androidId.trim().isEmpty()) {
                JSONObject device = new JSONObject();
                device.put("androidId", androidId.trim());
                json.put("device", device);
            }
        }

        // Blank strings are dropped and the rest trimmed, so a field set to "  " is absent here
        // and reads back as null.
        if (userId != null && !userId.trim().isEmpty()) json.put("userId", userId.trim());
        if (roleId != null && !roleId.trim().isEmpty()) json.put("roleId", roleId.trim());
        if (orderId != null && !orderId.trim().isEmpty()) json.put("orderId", orderId.trim());
        if (amountMinor != null) json.put("amountMinor", amountMinor.longValue());
        if (currency != null && !currency.trim().isEmpty()) json.put("currency", currency.trim());
        if (productId != null && !productId.trim().isEmpty()) json.put("productId", productId.trim());

        return json;
    }

    public static EventModel fromStorageJson(JSONObject json) throws JSONException {
        // getString and getJSONObject throw JSONException if the request id, type or
        // subject.installationId is missing, so no partial event is built; the remaining fields
        // are optional.
        String clientRequestId = json.getString("clientRequestId");
        String eventType = json.getString("eventType");
        String occurredAt = json.optString("clientOccurredAt", json.optString("occurredAt", ""));
        String installationId = json.getJSONObject("subject").getString("installationId");

        EventModel model = new EventModel(clientRequestId, eventType, occurredAt, installationId);

        model.userId = json.optString("userId", null);
        model.roleId = json.optString("roleId", null);
        model.orderId = json.optString("orderId", null);
        if (json.has("amountMinor")) model.amountMinor = json.getLong("amountMinor");
        model.currency = json.optString("currency", null);
        model.productId = json.optString("productId", null);
        if (json.has("identities")) {
            JSONArray identities = json.getJSONArray("identities");
            for (int i = 0; i < identities.length(); i++) {
                JSONObject identity = identities.getJSONObject(i);
                // Takes the first identity of kind oaid and ignores any later ones.
                if ("oaid".equals(identity.optString("kind"))) {
                    model.oaid = identity.optString("value");
                    break;
                }
            }
        }
        if (json.has("device")) {
            model.androidId = json.getJSONObject("device").optString("androidId", null);
        }

        // Report-form JSON without the underscore keys restores with zero retries and a next retry
        // time of 0.
        model.retryCount = json.optInt("_retryCount", 0);
        model.nextRetryTime = json.optLong("_nextRetryTime", 0);

        return model;
    }
}
