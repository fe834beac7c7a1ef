/*
 * Abstract base for rewarded-video adapters extending DGAdCustomEvent: subclasses implement
 * loadRewardedVideo, isReady and show, and report load, playback, click, close, completion and
 * expiry through DGAdRewardedVideoCustomEventListener. A static WeakReference holds one global
 * listener shared across all instances, while mAdListener holds a separate listener per instance.
 */
package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class DGAdRewardedVideoCustomEvent extends DGAdCustomEvent {

    /**
     * Weak so this class does not keep the global listener alive; after collection,
     * getGlobalAdListener yields null.
     */
    private static WeakReference<DGAdRewardedVideoCustomEventListener> sAdListener;

    private DGAdRewardedVideoCustomEventListener mAdListener = null;

    public static DGAdRewardedVideoCustomEventListener getGlobalAdListener() {
        // Reads the static field once into a local so the null check and get() act on the same
        // reference.
        WeakReference<DGAdRewardedVideoCustomEventListener> listenerRef = sAdListener;
        if (listenerRef == null) {
            return null;
        }
        return listenerRef.get();
    }

    /**
     * The identity check skips rebuilding the WeakReference when the same listener is set twice;
     * passing null clears the field.
     */
    public static void setGlobalAdListener(final DGAdRewardedVideoCustomEventListener listener) {
        if (getGlobalAdListener() == listener) {
            return;
        }

        if (listener == null) {
            sAdListener = null;
        } else {
            sAdListener = new WeakReference<>(listener);
        }
    }

    public DGAdRewardedVideoCustomEventListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(final DGAdRewardedVideoCustomEventListener listener) {
        mAdListener = listener;
    }

    public abstract void loadRewardedVideo(final Context context,
                                   final DGAdRewardedVideoCustomEventListener interstitialListener,
                                   final Map<String, Object> localExtras);


    /**
     * You MUST verify the ad is ready before continuing
     * @return true when the ad has been received and the ad is ready to be shown
     */
    public abstract boolean isReady();


    public abstract void show();


    public interface DGAdRewardedVideoCustomEventListener {
        void onRewardedVideoLoadSuccess();
        void onRewardedVideoLoadFailure(final DGAdErrorCode errorCode);
        void onRewardedVideoStarted();
        void onRewardedVideoPlaybackError(final DGAdErrorCode errorCode);
        void onRewardedVideoClicked();
        void onRewardedVideoClosed();

        void onRewardedVideoCompleted();
        void onRewardedVideoExpired();
    }

}
