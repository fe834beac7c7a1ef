/*
 * Stand-in for the Tapjoy SDK (the Tapjoy offerwall service is not available here). Connecting
 * with an SDK key succeeds on a later pass of the main looper. Currency the user earns in the
 * offerwall reaches the app through the earned-currency listener it set.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {
    private static boolean sConnected;
    private static TJEarnedCurrencyListener sEarnedCurrencyListener;

    public static void connect(Context context, final String sdkKey, Hashtable<String, ?> flags, final TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sConnected = sdkKey != null && !sdkKey.isEmpty();
                if (sConnected) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(listener);
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        sEarnedCurrencyListener = listener;
    }

    public static TJEarnedCurrencyListener getEarnedCurrencyListener() {
        return sEarnedCurrencyListener;
    }
}
