/*
 * Stand-in for Google Mobile Ads' MobileAds entry point (the SDK is not available here). The
 * stand-in needs no setup, so initialising does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
