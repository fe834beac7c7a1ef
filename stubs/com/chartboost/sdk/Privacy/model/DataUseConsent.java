/*
 * Stand-in for the Chartboost SDK's data-use consent base (the SDK is not available here).
 */
package com.chartboost.sdk.Privacy.model;

public abstract class DataUseConsent {
    private final String mPrivacyStandard;
    private final Object mConsent;

    protected DataUseConsent(String privacyStandard, Object consent) {
        mPrivacyStandard = privacyStandard;
        mConsent = consent;
    }

    public String getPrivacyStandard() {
        return mPrivacyStandard;
    }

    public Object getConsent() {
        return mConsent;
    }
}
