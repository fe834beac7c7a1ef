package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public abstract class DGAdInterstitialCustomEvent extends DGAdCustomEvent {

    /**
     * Held strongly; interstitials have no global listener.
     */
    private DGAdInterstitialCustomEventListener mAdListener = null;

    public DGAdInterstitialCustomEventListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(final DGAdInterstitialCustomEventListener listener) {
        mAdListener = listener;
    }

    public abstract void loadInterstitial(final Context context,
                                          final DGAdInterstitialCustomEventListener listener,
                                          final Map<String, Object> localExtras);

    /**
     * You MUST verify the ad is ready before continuing
     * @return true when the ad has been received and the ad is ready to be shown
     */
    public abstract boolean isReady();


    public abstract void showInterstitial();


    public interface DGAdInterstitialCustomEventListener {
        void onInterstitialLoaded();
        void onInterstitialFailed(DGAdErrorCode errorCode);
        void onInterstitialShown();
        void onInterstitialClicked();
        void onInterstitialDismissed();
        void onInterstitialExpired();
        void onLeaveApplication();
    }

}
