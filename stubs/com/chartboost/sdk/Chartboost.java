/*
 * Stand-in for the Chartboost SDK entry point (the SDK is not available here). Starting answers
 * didInitialize on a later pass of the main looper. Consent is kept per privacy standard. No
 * Chartboost ad is ever on screen here, so the back key is never taken.
 */
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Privacy.model.DataUseConsent;

import java.util.HashMap;
import java.util.Map;

public class Chartboost {
    private static boolean sStarted;
    private static ChartboostDelegate sDelegate;
    private static final Map<String, DataUseConsent> sConsents = new HashMap<>();

    public static boolean isSdkStarted() {
        return sStarted;
    }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        sConsents.put(consent.getPrivacyStandard(), consent);
    }

    public static DataUseConsent getDataUseConsent(Context context, String privacyStandard) {
        return sConsents.get(privacyStandard);
    }

    public static void startWithAppId(Context context, String appId, String appSignature) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sStarted = true;
                if (sDelegate != null) {
                    sDelegate.didInitialize();
                }
            }
        });
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    public static boolean onBackPressed() {
        return false;
    }
}
