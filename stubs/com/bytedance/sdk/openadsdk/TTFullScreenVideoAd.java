/*
 * Stand-in for the Pangle SDK's full-screen video ad (the SDK is not available here). Showing
 * reports the ad shown.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd extends TTBiddingAd {
    private FullScreenVideoAdInteractionListener mListener;

    TTFullScreenVideoAd(double price) {
        super(price);
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        mListener = listener;
    }

    public FullScreenVideoAdInteractionListener getFullScreenVideoAdInteractionListener() {
        return mListener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        onScreen();
        if (mListener != null) {
            mListener.onAdShow();
        }
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }
}
