/*
 * Stand-in for the Pangle SDK's configuration (the SDK is not available here). Of the settings,
 * only the app id matters to the stand-in.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    private final String mAppId;

    private TTAdConfig(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public static class Builder {
        private String mAppId;

        public Builder appId(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            return this;
        }

        public Builder setGDPR(int gdpr) {
            return this;
        }

        public Builder setCCPA(int ccpa) {
            return this;
        }

        public Builder coppa(int coppa) {
            return this;
        }

        public Builder data(String data) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(mAppId);
        }
    }
}
