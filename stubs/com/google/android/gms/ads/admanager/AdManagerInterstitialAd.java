/*
 * Stand-in for Google Mobile Ads' Ad Manager interstitial (the SDK is not available here). A load
 * with an ad unit id fills on a later pass of the main looper; one without fails with the
 * invalid-request error.
 */
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdError;

public class AdManagerInterstitialAd extends FullScreenAd {
    public static void load(Context context, final String adUnitId, AdManagerAdRequest request,
                            final AdManagerInterstitialAdLoadCallback callback) {
        answerLater(new Runnable() {
            @Override
            public void run() {
                if (isValidUnit(adUnitId)) {
                    callback.onAdLoaded(new AdManagerInterstitialAd());
                } else {
                    callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id", AdError.DOMAIN));
                }
            }
        });
    }

    public void show(Activity activity) {
        present(activity);
    }
}
