/*
 * Stand-in for the AppLovin SDK entry point (the SDK is not available here).
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static AppLovinSdk sInstance;

    private final AppLovinSdkSettings mSettings = new AppLovinSdkSettings();
    private final AppLovinAdService mAdService = new AppLovinAdService();

    public static void initializeSdk(Context context) {
        // Only creates the shared instance; nothing is started or fetched, unlike the SDK.
        getInstance(context);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }

    public AppLovinSdkSettings getSettings() {
        return mSettings;
    }

    public AppLovinAdService getAdService() {
        return mAdService;
    }
}
