/*
 * Stand-in for the Pangle SDK's rewarded video ad (the SDK is not available here). Showing
 * reports the ad shown.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTRewardVideoAd extends TTBiddingAd {
    private RewardAdInteractionListener mListener;

    TTRewardVideoAd(double price) {
        super(price);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        mListener = listener;
    }

    public RewardAdInteractionListener getRewardAdInteractionListener() {
        return mListener;
    }

    /**
     * Only onAdShow fires and nothing plays; Pangle itself reports completion, reward and close.
     */
    public void showRewardVideoAd(Activity activity) {
        onScreen();
        if (mListener != null) {
            mListener.onAdShow();
        }
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onSkippedVideo();
    }
}
