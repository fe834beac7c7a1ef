/*
 * Stand-in for Google Mobile Ads' native ad (the SDK is not available here). Its assets are plain
 * stand-in texts. The app reports the impression and the user's taps, which reach the ad listener
 * of its loader; the impression counts once.
 */
package com.google.android.gms.ads.nativead;

import android.os.Bundle;

import com.google.android.gms.ads.AdListener;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    private AdListener mAdListener;
    private boolean mImpressed;

    public NativeAd(AdListener adListener) {
        mAdListener = adListener;
    }

    public String getHeadline() {
        return "Stand-in ad";
    }

    public String getBody() {
        return "An ad from the Google Mobile Ads stand-in.";
    }

    public String getCallToAction() {
        return "Open";
    }

    public boolean recordImpression(Bundle data) {
        if (mImpressed || mAdListener == null) {
            return false;
        }
        mImpressed = true;
        mAdListener.onAdImpression();
        return true;
    }

    public void performClick(Bundle data) {
        if (mAdListener != null) {
            mAdListener.onAdClicked();
            mAdListener.onAdOpened();
        }
    }

    public void destroy() {
        mAdListener = null;
    }
}
