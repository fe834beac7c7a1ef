/*
 * Sends analytics events, Adjust attribution and ad revenue to Firebase Analytics, and exceptions
 * to Crashlytics. The static methods fetch the analytics instance from Utils' context on every
 * call, so Utils.setContext must run before them. initFirebase, on the lazily made singleton,
 * initializes the Firebase app.
 */
package com.cocos2d.melteno.template;

import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.AdjustAttribution;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tinypiece.android.common.support.ADSupport;

/**
 * Firebase analytics and crash reports.
 */
public class UnityFirebase {
    private static UnityFirebase sInstance;

    /**
     * Synchronized so that two first callers on different threads still get one shared instance.
     */
    public static synchronized UnityFirebase getInstance() {
        if (sInstance == null) {
            sInstance = new UnityFirebase();
        }
        return sInstance;
    }

    public void initFirebase(Context context) {
        FirebaseApp.initializeApp(context);
    }

    private static FirebaseAnalytics analytics() {
        return FirebaseAnalytics.getInstance(Utils.getContext());
    }

    public static void logEvent(String name, Bundle params) {
        analytics().logEvent(name, params);
    }

    /**
     * The Adjust network and campaign become user properties.
     */
    public static void setAttribution(AdjustAttribution attribution) {
        // Each value is stored as sent; Firebase clears a user property when it is given null.
        analytics().setUserProperty("adjust_network", attribution.network);
        analytics().setUserProperty("adjust_campaign", attribution.campaign);
    }

    /**
     * An "ad_impression" whose value is the eCPM price per impression: 2.5 gives 0.0025.
     */
    public static void logAdImpressionEvent(ADSupport.AdInfo info) {
        Bundle params = new Bundle();
        params.putString("ad_platform", info.getPlatform());
        // getPrice is taken per thousand impressions, so multiplying by 0.001 gives the revenue of
        // this one impression.
        params.putDouble("value", info.getPrice() * 0.001);
        params.putString("currency", info.getCurrency());
        logEvent("ad_impression", params);
    }

    public static void recordException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}
