/*
 * Immutable settings object built through a nested builder. The builder collects an app key,
 * server URL, debug flag, flush interval and queue capacity. build() rejects a missing app key
 * before the private constructor normalizes the other values. Missing or non-positive values fall
 * back to the public defaults, so the getters never return a non-positive interval or queue size.
 */
package com.elmerex.sdk;

/**
 * DJ-AD SDK Configuration Class.
 */
public final class DJAdConfig {
    public static final String DEFAULT_SERVER_URL = "https://ads.example";
    public static final long DEFAULT_FLUSH_INTERVAL_MS = 5000L;
    public static final int DEFAULT_MAX_QUEUE_SIZE = 500;

    private final String appKey;
    private final String serverUrl;
    private final boolean debug;
    private final long flushIntervalMs;
    private final int maxQueueSize;

    private DJAdConfig(Builder builder) {
        this.appKey = builder.appKey;
        // A null or blank URL falls back to the default. Otherwise every trailing slash is
        // stripped, so "host/api//" becomes "host/api".
        this.serverUrl = builder.serverUrl != null && !builder.serverUrl.trim().isEmpty()
                ? builder.serverUrl.replaceAll("/+$", "")
                : DEFAULT_SERVER_URL;
        this.debug = builder.debug;
        // Zero or negative values are replaced. For example, setFlushIntervalMs(0) gives 5000 ms
        // and setMaxQueueSize(-1) gives 500.
        this.flushIntervalMs = builder.flushIntervalMs > 0 ? builder.flushIntervalMs : DEFAULT_FLUSH_INTERVAL_MS;
        this.maxQueueSize = builder.maxQueueSize > 0 ? builder.maxQueueSize : DEFAULT_MAX_QUEUE_SIZE;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public boolean isDebug() {
        return debug;
    }

    public long getFlushIntervalMs() {
        return flushIntervalMs;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public static final class Builder {
        private String appKey;
        private String serverUrl = DEFAULT_SERVER_URL;
        private boolean debug = false;
        private long flushIntervalMs = DEFAULT_FLUSH_INTERVAL_MS;
        private int maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setFlushIntervalMs(long flushIntervalMs) {
            this.flushIntervalMs = flushIntervalMs;
            return this;
        }

        public Builder setMaxQueueSize(int maxQueueSize) {
            this.maxQueueSize = maxQueueSize;
            return this;
        }

        public DJAdConfig build() {
            // The app key is the only mandatory setting. Whitespace-only keys are rejected as well
            // as null, but an accepted key is stored untrimmed.
            if (appKey == null || appKey.trim().isEmpty()) {
                throw new IllegalArgumentException("[DJ-AD] appKey is required.");
            }
            return new DJAdConfig(this);
        }
    }
}
