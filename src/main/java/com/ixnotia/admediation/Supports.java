package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.MobileAds;
import com.ixnotia.admediation.common.DGAdLog;

/**
 * Google Play services and Google Mobile Ads setup.
 */
public class Supports {
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static boolean sGooglePlayInited = false;

    /**
     * Initialises Google Mobile Ads once; later calls do nothing.
     */
    public static void checkGooglePlayInit(Context context) {
        if (!sGooglePlayInited) {
            sGooglePlayInited = true;
            MobileAds.initialize(context.getApplicationContext());
        }
    }

    /**
     * Logs when Google Play services is not installed; Google ads do not fill without it on a
     * device.
     */
    public static void checkGooglePlayServices(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            DGAdLog.e("Google Play services is not available");
        }
    }
}
