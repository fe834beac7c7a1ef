/*
 * Stand-in for the Chartboost SDK's CCPA consent (the SDK is not available here).
 */
package com.chartboost.sdk.Privacy.model;

public class CCPA extends DataUseConsent {
    public static final String CCPA_STANDARD = "us_privacy";

    public enum CCPA_CONSENT {
        OPT_OUT_SALE,
        OPT_IN_SALE
    }

    public CCPA(CCPA_CONSENT consent) {
        super(CCPA_STANDARD, consent);
    }
}
