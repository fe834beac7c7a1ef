/*
 * Abstract base for a network's banner event. A subclass loads in loadBanner and answers through a
 * DGAdBannerCustomEventListener, which it is handed as an argument and which can also be held via
 * setAdListener. The answer is the loaded view or an error code, followed by expand, collapse,
 * click, impression and leave-app events.
 */
package com.ixnotia.admediation.event;

import android.content.Context;
import android.view.View;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public abstract class DGAdBannerCustomEvent extends DGAdCustomEvent {

    /**
     * Held strongly; banners have no global listener.
     */
    private DGAdBannerCustomEventListener mAdListener = null;

    public DGAdBannerCustomEventListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(final DGAdBannerCustomEventListener listener) {
        mAdListener = listener;
    }

    /**
     * False by default: the adapter's owner logs impressions itself.
     */
    public boolean isAutoLogImpression() {
        return false;
    }

    /**
     * Implementations report the outcome through the listener given here. Callers read
     * isAutoLogImpression to decide whether impressions come from the event or are logged by its
     * owner.
     */
    public abstract void loadBanner(final Context context,
                                    final DGAdBannerCustomEventListener listener,
                                    final Map<String, Object> localExtras);


    /**
     * onBannerLoaded hands over the view to place. onBannerFailed carries the mediation code the
     * network's SDK error maps to.
     */
    public interface DGAdBannerCustomEventListener {
        void onBannerLoaded(View bannerView);
        void onBannerFailed(DGAdErrorCode errorCode);
        void onBannerExpanded();
        void onBannerCollapsed();
        void onBannerClicked();
        void onBannerImpression();
        void onLeaveApplication();
    }

}
