package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public abstract class DGAdSplashCustomEvent extends DGAdCustomEvent {

    /**
     * Held strongly; unlike the rewarded events, splash has no weakly held global listener.
     */
    private DGAdSplashCustomEventListener mAdListener = null;

    public DGAdSplashCustomEventListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(final DGAdSplashCustomEventListener listener) {
        mAdListener = listener;
    }

    public abstract void loadAd(final Context context,
                                final DGAdSplashCustomEventListener listener,
                                final Map<String, Object> localExtras);

    /**
     * You MUST verify the ad is ready before continuing
     * @return true when the ad has been received and the ad is ready to be shown
     */
    public abstract boolean isReady();


    public abstract void show();


    /**
     * onSplashAdFailed carries an error code, while onSplashAdFailedToShow carries none.
     */
    public interface DGAdSplashCustomEventListener {
        void onSplashAdDismissed();
        void onSplashAdLoaded();
        void onSplashAdShown();

        void onSplashAdFailed(DGAdErrorCode errorCode);
        void onSplashAdFailedToShow();
        void onSplashAdClicked();

        void onSplashAdExpired();
    }

}
