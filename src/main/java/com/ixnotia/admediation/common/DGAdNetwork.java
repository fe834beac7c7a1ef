/*
 * A singleton on the application context owns one connectivity broadcast receiver. startMonitoring
 * registers it and stopMonitoring unregisters it. Each broadcast re-reads the active network and
 * passes it to every registered listener. Listeners may be added before or after monitoring
 * starts, and are never removed.
 */
package com.ixnotia.admediation.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches connectivity and tells the registered listeners of each change.
 */
public class DGAdNetwork {
    private static DGAdNetwork sInstance;

    private final Context mContext;
    private final List<DGAdNetworkListener> mListeners = new ArrayList<>();
    /**
     * Keeps registration and unregistration paired. Android throws if a receiver that is not
     * registered is unregistered.
     */
    private boolean mMonitoring = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state is read fresh from the connectivity service rather than from the intent.
            // The value may be null when no network is active.
            NetworkInfo info = getNetworkInfo();
            for (DGAdNetworkListener listener : new ArrayList<>(mListeners)) {
                listener.onNetworkStatusDidChange(info);
            }
        }
    };

    private DGAdNetwork(Context context) {
        // Holding the application context keeps the singleton from retaining an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later arguments are ignored.
     */
    public static synchronized DGAdNetwork getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DGAdNetwork(context);
        }
        return sInstance;
    }

    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public void registerListener(DGAdNetworkListener listener) {
        // Duplicates, as judged by equals, are skipped.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void startMonitoring() {
        if (!mMonitoring) {
            mMonitoring = true;
            mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void stopMonitoring() {
        if (mMonitoring) {
            mMonitoring = false;
            mContext.unregisterReceiver(mReceiver);
        }
    }
}
