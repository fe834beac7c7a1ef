/*
 * Stand-in for the AppLovin SDK's ad (the SDK is not available here).
 */
package com.applovin.sdk;

public interface AppLovinAd {
    String getZoneId();
}
