/*
 * Adapts a Google Mobile Ads app-open ad to the mediation splash custom-event contract. loadAd
 * checks the context and the unit id in extras, then loads a portrait app-open ad. A loaded ad is
 * kept in mAppOpenAd and starts a four-hour expiry timer. show presents that ad on the stored
 * context cast to an Activity and relays the full-screen callbacks to the splash listener.
 * onInvalidate drops the ad and context and cancels the timer. SDK callbacks reach the splash
 * listener only while one is set.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdSplashCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Map;

public class GooglePlayServicesSplash extends DGAdSplashCustomEvent {
    /**
     * Key in extras whose string value is the ad unit id; whether this key is present is the only
     * check loadAd makes on extras.
     */
    public final static String UNIT_ID_KEY = "platform_id";
    public final static String APP_ID_KEY = "platform_app_id";
    /**
     * 3,600,000 ms is one hour, so a loaded ad is reported expired after 14,400,000 ms, which is
     * four hours.
     */
    private static final int EXPIRATION_MILLIS = 3600000 * 4;

    private String mUnitId = null;
    private Context mContext = null;
    private AppOpenAd mAppOpenAd = null;
    /**
     * Pending expiry callback, kept so it can be cancelled when the ad is shown, reloaded or
     * invalidated.
     */
    private Runnable mAdExpiration = null;

    public GooglePlayServicesSplash() { }

    private boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(UNIT_ID_KEY);
    }

    private void startExpirationTimer() {
        // Cancelling first leaves at most one pending expiry, so a second successful load restarts
        // the four-hour window rather than adding a second timer.
        cancelExpirationTimer();
        this.mAdExpiration = new Runnable() {
            @Override
            public void run() {
                if (getAdListener() != null) {
                    getAdListener().onSplashAdExpired();
                }
            }
        };
        DGAdUtils.runOnUIThread(mAdExpiration, EXPIRATION_MILLIS);
    }

    private void cancelExpirationTimer() {
        if (mAdExpiration != null) {
            DGAdUtils.cancelRunnable(mAdExpiration);
            mAdExpiration = null;
        }
    }

    @Override
    public String sdkPlacementId(Map<String, Object> localExtras) {
        // A unit id cached by an earlier loadAd wins. Before that, or if the cached id is empty,
        // the id is read from the given extras, and null is returned when the key is absent.
        if (mUnitId != null && !mUnitId.isEmpty()) {
            return mUnitId;
        }
        return localExtras.containsKey(UNIT_ID_KEY) ? (String) localExtras.get(UNIT_ID_KEY) : null;
    }

    @Override
    public void loadAd(Context context, final DGAdSplashCustomEventListener listener, final Map<String, Object> extras) {
        mContext = context;
        setAdListener(listener);
        // A null context or a missing unit id key ends the load with a configuration error; each
        // problem is logged separately first.
        if (mContext == null || !extrasAreValid(extras)) {
            if (mContext == null) {
                DGAdLog.e("GooglePlayServicesSplash context is null!");
            }
            if (!extrasAreValid(extras)) {
                DGAdLog.e("GooglePlayServicesSplash extras invalid:%s", extras.toString());
            }
            getAdListener().onSplashAdFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        mUnitId = (String) extras.get(UNIT_ID_KEY);
        Supports.checkGooglePlayInit(mContext);
        AdRequest.Builder builder = new AdRequest.Builder();
        // The loader gets the application context, while mContext itself is kept for show.
        AppOpenAd.load(mContext.getApplicationContext(), mUnitId, builder.build(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                mAppOpenAd = ad;
                // The ad is stored before the listener hears of the load, so isReady already
                // returns true inside onSplashAdLoaded.
                startExpirationTimer();
                if (getAdListener() != null) {
                    getAdListener().onSplashAdLoaded();
                }

            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (getAdListener() != null) {
                    // The SDK error code is mapped to the mediation's own error code before it is
                    // reported.
                    getAdListener().onSplashAdFailed(ConvertError.fromAdmob(error.getCode()));
                }
            }
        });
    }

    @Override
    public boolean isReady() {
        return mAppOpenAd != null;
    }

    @Override
    public void show() {
        if (isReady()) {
            // Stopping the timer before presenting means a shown ad is never later reported as
            // expired.
            cancelExpirationTimer();
            FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if (getAdListener() != null) {
                        getAdListener().onSplashAdDismissed();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    if (getAdListener() != null) {
                        getAdListener().onSplashAdFailedToShow();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    if (getAdListener() != null) {
                        getAdListener().onSplashAdShown();
                    }
                }

                @Override
                public void onAdClicked() {
                    if (getAdListener() != null) {
                        getAdListener().onSplashAdClicked();
                    }
                }
            };
            mAppOpenAd.setFullScreenContentCallback(fullScreenCallback);
            mAppOpenAd.show((Activity) mContext);
        } else {
            // With no loaded ad, the listener is told the splash was dismissed; no show failure is
            // reported.
            if (getAdListener() != null) {
                getAdListener().onSplashAdDismissed();
            }
        }
    }

    @Override
    public void onInvalidate() {
        // After this, isReady returns false and any pending expiry can no longer fire.
        mContext = null;
        mAppOpenAd = null;
        cancelExpirationTimer();
    }
}
