/*
 * loadNativeAd stores the unit id, initialises Google Mobile Ads once and starts an AdLoader. The
 * loaded NativeAd is wrapped in GoogleNativeAd and passed to the mediation listener. The SDK's
 * impression and click callbacks are forwarded to that wrapper. onInvalidate detaches the listener
 * and destroys the SDK ad.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdNativeCustomEvent;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * Adapts an AdMob native ad to DGAdNativeCustomEvent. The ad is drawn by the mediation's
 * renderer; the drawn view reports the impression when it is attached to a window and a click
 * when it is tapped.
 */
public class GooglePlayServicesNative extends DGAdNativeCustomEvent {
    public static final String UNIT_ID_KEY = "platform_id";

    /**
     * Set by loadNativeAd; sdkPlacementId prefers it over the extras.
     */
    private String mUnitId = null;
    private NativeAd mNativeAd = null;
    private GoogleNativeAd mAd = null;

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // Before any load, or when the stored id is empty, the id comes from the extras, or is
        // null without the key.
        if (mUnitId != null && !mUnitId.isEmpty()) {
            return mUnitId;
        }
        return extras.containsKey(UNIT_ID_KEY) ? (String) extras.get(UNIT_ID_KEY) : null;
    }

    @Override
    public void loadNativeAd(Context context, DGAdNativeCustomEventListener listener, Map<String, Object> extras) {
        // The listener is set before validation so the configuration failure below reaches it.
        setAdListener(listener);
        if (context == null || !extras.containsKey(UNIT_ID_KEY)) {
            DGAdLog.e("GooglePlayServicesNative extras invalid:%s", extras.toString());
            getAdListener().onNativeAdFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        mUnitId = (String) extras.get(UNIT_ID_KEY);
        // Google Mobile Ads is initialised before the loader is built.
        Supports.checkGooglePlayInit(context);
        new AdLoader.Builder(context, mUnitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // The SDK ad is kept so onInvalidate can destroy it.
                        mNativeAd = nativeAd;
                        mAd = new GoogleNativeAd(nativeAd);
                        // After onInvalidate the listener is null, so a load that finishes late is
                        // not reported.
                        if (getAdListener() != null) {
                            getAdListener().onNativeAdLoaded(mAd);
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        if (getAdListener() != null) {
                            // The AdMob numeric code is mapped through ConvertError.fromAdmob.
                            getAdListener().onNativeAdFailed(ConvertError.fromAdmob(error.getCode()));
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        // Callbacks before a load or after invalidation find no wrapper and are
                        // dropped.
                        if (mAd != null) {
                            mAd.impression();
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        if (mAd != null) {
                            mAd.click();
                        }
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onInvalidate() {
        // The listener is cleared first so SDK callbacks arriving afterwards report nothing.
        setAdListener(null);
        if (mNativeAd != null) {
            mNativeAd.destroy();
            mNativeAd = null;
        }
        mAd = null;
    }

    /**
     * Wraps the SDK ad so prepare can send taps and attaches to it, and the outer loader can raise
     * notifications through it.
     */
    private static class GoogleNativeAd extends DGAdNativeAd {
        private final NativeAd mNativeAd;

        GoogleNativeAd(NativeAd nativeAd) {
            // Headline, body and call to action are passed to the base class.
            super(nativeAd.getHeadline(), nativeAd.getBody(), nativeAd.getCallToAction());
            mNativeAd = nativeAd;
        }

        @Override
        public void prepare(View view) {
            // A tap anywhere on the drawn view is passed to the SDK as a click with an empty
            // Bundle.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNativeAd.performClick(new Bundle());
                }
            });
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Runs on every attach, so a view attached again records another impression.
                    mNativeAd.recordImpression(new Bundle());
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }

        /**
         * Called from the loader's AdListener to turn the SDK's impression and click callbacks
         * into the base class's notifications.
         */
        void impression() {
            notifyImpression();
        }

        void click() {
            notifyClick();
        }
    }
}
