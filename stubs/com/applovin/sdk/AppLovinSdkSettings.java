/*
 * Stand-in for the AppLovin SDK's settings (the SDK is not available here). Every stand-in ad is a
 * test ad, so test devices change nothing.
 */
package com.applovin.sdk;

import java.util.List;

public class AppLovinSdkSettings {
    public void setTestDeviceAdvertisingIds(List<String> ids) {
    }
}
