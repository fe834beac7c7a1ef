/*
 * Stand-in for Google Mobile Ads' rewarded ad (the SDK is not available here). A load with an ad
 * unit id fills on a later pass of the main looper; one without fails with the invalid-request
 * error. The reward listener given to show is the one the user earns the reward through.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

public class RewardedAd extends FullScreenAd {
    private OnUserEarnedRewardListener mRewardListener;

    public static void load(Context context, final String adUnitId, AdManagerAdRequest request,
                            final RewardedAdLoadCallback callback) {
        answerLater(new Runnable() {
            @Override
            public void run() {
                if (isValidUnit(adUnitId)) {
                    callback.onAdLoaded(new RewardedAd());
                } else {
                    callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id", AdError.DOMAIN));
                }
            }
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (present(activity)) {
            mRewardListener = rewardListener;
        }
    }

    public OnUserEarnedRewardListener getRewardListener() {
        return mRewardListener;
    }
}
