/*
 * Stand-in for Google Mobile Ads' Ad Manager banner view (the SDK is not available here). It
 * behaves as the AdMob banner view.
 */
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdView;

public class AdManagerAdView extends AdView {
    public AdManagerAdView(Context context) {
        super(context);
    }
}
