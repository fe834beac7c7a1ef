/*
 * Abstract base for a network's native event. A subclass loads in loadNativeAd and answers through
 * the listener it is given, either with a DGAdNativeAd holding title, text and call to action, or
 * with an error code.
 */
package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public abstract class DGAdNativeCustomEvent extends DGAdCustomEvent {

    /**
     * Held strongly; native ads have no global listener.
     */
    private DGAdNativeCustomEventListener mAdListener = null;

    public DGAdNativeCustomEventListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(final DGAdNativeCustomEventListener listener) {
        mAdListener = listener;
    }

    public abstract void loadNativeAd(final Context context,
                                      final DGAdNativeCustomEventListener listener,
                                      final Map<String, Object> localExtras);


    /**
     * Only the load outcome is reported here. Clicks and impressions of a loaded ad go through
     * DGAdNativeAd's own NativeEventListener.
     */
    public interface DGAdNativeCustomEventListener {
        void onNativeAdLoaded(DGAdNativeAd nativeAd);
        void onNativeAdFailed(DGAdErrorCode errorCode);
    }

}
