/*
 * Stand-in for the Chartboost SDK's error types (the SDK is not available here).
 */
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {
        INTERNAL,
        INTERNET_UNAVAILABLE,
        NETWORK_FAILURE,
        NO_AD_FOUND,
        INVALID_LOCATION,
        VIDEO_UNAVAILABLE
    }

    public enum CBClickError {
        INTERNAL
    }
}
