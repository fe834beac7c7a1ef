/*
 * Stand-in for the Fyber Marketplace SDK entry point (the SDK is not available here).
 */
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public class InneractiveAdManager {
    private static String sAppId;

    public static void initialize(Context context, String appId) {
        sAppId = appId;
    }

    public static boolean wasInitialized() {
        return sAppId != null;
    }

    public static String getAppId() {
        return sAppId;
    }
}
