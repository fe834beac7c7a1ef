/*
 * Stand-in for the maker's device helper (its servers are not available here). The country code
 * is the device's and UI-thread posting is done here; the Google advertising id needs Google Play
 * services, which this device lacks, so it is read as missing, on a later pass of the main looper.
 */
package com.degoo.diguogameshow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class FGHelper {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void setDelegate(FGHelperDelegate delegate) {
    }

    public static void getGoogleAdId(Context context, final FGOnDeviceIdsRead callback) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onGoogleAdIdRead(null);
            }
        });
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static void runOnUIThread(Runnable runnable) {
        sHandler.post(runnable);
    }
}
