/*
 * Stand-in for Google Mobile Ads' native ad loader (the SDK is not available here). A load with an
 * ad unit id fills on a later pass of the main looper; one without fails with the invalid-request
 * error.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final String mAdUnitId;
    private final NativeAd.OnNativeAdLoadedListener mNativeListener;
    private final AdListener mAdListener;

    private AdLoader(Builder builder) {
        mAdUnitId = builder.mAdUnitId;
        mNativeListener = builder.mNativeListener;
        mAdListener = builder.mAdListener;
    }

    /**
     * The request is ignored here, unlike the SDK, which sends its targeting and network extras;
     * any non-empty unit id fills, so no-fill or network errors never occur.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    if (mAdListener != null) {
                        mAdListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id", AdError.DOMAIN));
                    }
                    return;
                }
                mNativeListener.onNativeAdLoaded(new NativeAd(mAdListener));
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public static class Builder {
        private final String mAdUnitId;
        private NativeAd.OnNativeAdLoadedListener mNativeListener;
        private AdListener mAdListener;

        public Builder(Context context, String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            mNativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            mAdListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
