/*
 * Stand-in for the AppLovin SDK's display error codes (the SDK is not available here).
 */
package com.applovin.adview;

public enum AppLovinAdViewDisplayErrorCode {
    UNSPECIFIED
}
