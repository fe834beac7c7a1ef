/*
 * Stand-in for Firebase Analytics (Firebase is not available here). It keeps the events and user
 * properties the app logs, in order.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;
    private final List<String> mNames = new ArrayList<>();
    private final List<Bundle> mParams = new ArrayList<>();
    private final Map<String, String> mUserProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        mNames.add(name);
        mParams.add(params != null ? new Bundle(params) : new Bundle());
    }

    public void setUserProperty(String name, String value) {
        mUserProperties.put(name, value);
    }

    public List<String> getEventNames() {
        return new ArrayList<>(mNames);
    }

    /**
     * The parameters of the last event of that name, or null.
     */
    public Bundle getLastEvent(String name) {
        int i = mNames.lastIndexOf(name);
        return i < 0 ? null : mParams.get(i);
    }

    public String getUserProperty(String name) {
        return mUserProperties.get(name);
    }
}
