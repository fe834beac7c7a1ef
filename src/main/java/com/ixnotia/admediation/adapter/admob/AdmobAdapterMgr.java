package com.ixnotia.admediation.adapter.admob;

import android.content.Context;

import com.ixnotia.admediation.Supports;

/**
 * Google Mobile Ads set-up for the AdMob adapters: the SDK is initialised once, as early as the
 * app asks.
 */
public class AdmobAdapterMgr {
    public static void initializeAdapters(Context context) {
        Supports.checkGooglePlayInit(context);
    }

    public static void onAdMediationDidLaunch(Context context) {
        Supports.checkGooglePlayInit(context);
    }
}
