/*
 * Keeps one process-wide config object, created lazily under a class lock. Each getter hands the
 * key and its default to the app's listener when one is set, so the listener alone decides what a
 * missing key returns.
 */
package com.ixnotia.admediation;

import androidx.annotation.NonNull;

/**
 * Remote settings of the mediation, answered by the app's listener. Without a listener every key
 * has its default.
 */
public class DGAdRemoteConfig {
    private static DGAdRemoteConfig sInstance;
    /**
     * Replaced outright by setListener; passing null sends every later read back to the defaults.
     */
    private Listener mListener;

    public interface Listener {
        boolean getBoolForKey(@NonNull String key, boolean defaultValue);

        int getIntForKey(@NonNull String key, int defaultValue);

        double getDoubleForKey(@NonNull String key, double defaultValue);

        String getStringForKey(@NonNull String key, String defaultValue);
    }

    public static synchronized DGAdRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdRemoteConfig();
        }
        return sInstance;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The default is passed through as well as used here, so the fallback stays the same with or
     * without a listener.
     */
    public boolean getBoolForKey(String key, boolean defaultValue) {
        return mListener != null ? mListener.getBoolForKey(key, defaultValue) : defaultValue;
    }

    public int getIntForKey(String key, int defaultValue) {
        return mListener != null ? mListener.getIntForKey(key, defaultValue) : defaultValue;
    }
}
