/*
 * Holds only the app id and data, unlike the SDK's builder with its many more settings.
 */
package com.bytedance.sdk.openadsdk;

/** Stand-in for the CSJ (Toutiao) SDK's init config: the app id and its extra data. */
public class TTAdConfig {
    private final String appId;
    private final String data;

    private TTAdConfig(String appId, String data) {
        this.appId = appId;
        this.data = data;
    }

    public String getAppId() {
        return appId;
    }

    public String getData() {
        return data;
    }

    public static class Builder {
        private String appId;
        private String data;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(appId, data);
        }
    }
}
