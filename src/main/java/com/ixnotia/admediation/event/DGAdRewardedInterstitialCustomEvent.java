/*
 * Abstract base for rewarded-interstitial adapters on top of DGAdCustomEvent: a subclass loads
 * with loadAd, reports progress through DGAdRewardedInterstitialCustomEventListener, and should be
 * shown only after isReady returns true. Listeners are kept at two levels, a process-wide weak
 * reference shared by every instance and a strong per-instance field, and the shown code sets and
 * reads the two independently of each other.
 */
package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class DGAdRewardedInterstitialCustomEvent extends DGAdCustomEvent {

    /**
     * Held weakly, so once nothing else references the listener it can be collected, and
     * getGlobalAdListener then returns null without any setter being called.
     */
    private static WeakReference<DGAdRewardedInterstitialCustomEventListener> sAdListener;

    /**
     * Strong, per-instance reference; it stays null until setAdListener is called and is unrelated
     * to the static one.
     */
    private DGAdRewardedInterstitialCustomEventListener mAdListener = null;

    public static DGAdRewardedInterstitialCustomEventListener getGlobalAdListener() {
        WeakReference<DGAdRewardedInterstitialCustomEventListener> listenerRef = sAdListener;
        if (listenerRef == null) {
            return null;
        }
        return listenerRef.get();
    }

    /**
     * Returns early when the listener is already the current referent; null drops the reference,
     * and any other value is wrapped in a new WeakReference.
     */
    public static void setGlobalAdListener(final DGAdRewardedInterstitialCustomEventListener listener) {
        if (getGlobalAdListener() == listener) {
            return;
        }

        if (listener == null) {
            sAdListener = null;
        } else {
            sAdListener = new WeakReference<>(listener);
        }
    }

    public DGAdRewardedInterstitialCustomEventListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(final DGAdRewardedInterstitialCustomEventListener listener) {
        mAdListener = listener;
    }

    public abstract void loadAd(final Context context,
                                  final DGAdRewardedInterstitialCustomEventListener interstitialListener,
                                  final Map<String, Object> localExtras);

    /**
     * You MUST verify the ad is ready before continuing
     * @return true when the ad has been received and the ad is ready to be shown
     */
    public abstract boolean isReady();


    public abstract void show();


    public interface DGAdRewardedInterstitialCustomEventListener {
        void onRewardedInterstitialLoadSuccess();
        void onRewardedInterstitialLoadFailure(final DGAdErrorCode errorCode);
        void onRewardedInterstitialStarted();
        void onRewardedInterstitialPlaybackError(final DGAdErrorCode errorCode);
        void onRewardedInterstitialClicked();
        void onRewardedInterstitialClosed();

        void onRewardedInterstitialCompleted();
        void onRewardedInterstitialExpired();
    }

}
