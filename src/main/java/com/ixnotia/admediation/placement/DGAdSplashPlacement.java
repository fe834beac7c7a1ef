/*
 * Drives splash ads for one placement: it takes a cached adapter, checks that it is still valid,
 * makes it the current adapter and asks it to show, then relays the adapter's callbacks. Load
 * results and expiry go to the cache manager from getCacheMgr(). Shown, clicked, failed-to-show
 * and dismissed events go to mListener when it is set. The current adapter is set just before
 * showAd() and cleared on dismissal or on a failure to show.
 */
package com.ixnotia.admediation.placement;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheDataBase;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdSplashAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdSplashPlacement extends DGAdPlacement implements DGAdSplashAdapter.DGAdSplashAdapterLisener {
    /**
     * Reset to false before each show and set to true when the shown adapter reports a click.
     */
    private boolean mClicked = false;

    public DGAdSplashPlacement(String placementId) {
        super(placementId);
    }

    /**
     * A null adapter only logs. An invalidated adapter is not shown and goes through
     * onSplashAdDismissed instead, so the listener still gets a dismissal and the current adapter
     * is cleared.
     */
    private void showAdapter(DGAdAdapter adapter) {
        if (adapter == null) {
            DGAdLog.e("DGAdSplashPlacement showAdapter:null");
            return;
        }

        final DGAdSplashAdapter splashAdapter = (DGAdSplashAdapter) adapter;
        if (splashAdapter.isInvalidated()) {
            DGAdLog.e("DGAdSplashPlacement showAdapter:%s is invalidated!", adapter.getPlatformId());
            this.onSplashAdDismissed(splashAdapter);
            return;
        }

        DGAdLog.d("DGAdSplashPlacement showAdapter:%s", adapter.getPlatformId());
        mClicked = false;
        setCurrentAdapter(splashAdapter);
        splashAdapter.showAd();
    }

    @Override
    public void showAD(boolean isPreload) {
        // The base class is always given false here, whatever isPreload holds.
        super.showAD(false);
        // A null from popCache() is handled inside showAdapter, which only logs it.
        showAdapter(popCache());
    }

    @Override
    public void showADByPlatforms(long platforms) {
        super.showADByPlatforms(platforms);
        // Unlike showAD, the null case is logged here rather than inside showAdapter.
        DGAdAdapter adapter = popCache(platforms);
        if (adapter != null)
            showAdapter(adapter);
        else
            DGAdLog.e("showADByPlatforms no cache!");
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        // An invalidated adapter is reported to the cache manager as a load failure with
        // ADAPTER_NOT_FOUND and is hidden from the caller by returning null.
        if(adapter != null && adapter.isInvalidated()) {
            // cache fail directly
            this.onSplashAdFailed((DGAdSplashAdapter) adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }

        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        final Map<String, Object> extraInfo = getPlatformInfo(platformId);
        // Each call creates a new adapter with this placement as its listener, so its callbacks
        // come back to the methods below.
        return new DGAdSplashAdapter(platformId, extraInfo, getAdtype(), this);
    }

    @Override
    public void onSplashAdLoaded(DGAdSplashAdapter adapter) {
        DGAdLog.v("onSplashAdLoaded:%s", adapter.getPlatformId());
        getCacheMgr().onAdLoaded(adapter);

        if (mListener != null)
            mListener.onPlacementFilled(this, adapter.getAdInfo());
    }

    @Override
    public void onSplashAdFailed(DGAdSplashAdapter adapter, DGAdErrorCode error) {
        DGAdLog.v("onSplashAdFailed:%s", adapter.getPlatformId());
        getCacheMgr().onAdFailedToLoad(adapter, error);
    }

    @Override
    public void onSplashAdShown(DGAdSplashAdapter adapter) {
        DGAdLog.v("onSplashAdShown:%s", adapter.getPlatformId());

        if (mListener != null)
            mListener.onPlacementImpression(this, adapter.getAdInfo(), null);
    }

    @Override
    public void onSplashAdFailedToShow(DGAdSplashAdapter adapter) {
        DGAdLog.v("onSplashAdFailedToShow:%s", adapter.getPlatformId());

        if (mListener != null)
            mListener.onPlacementFailedToShow(this, adapter.getAdInfo());
        // Cleared after the listener is told, so a failed show ends the current show in the same
        // way as a dismissal.
        setCurrentAdapter(null);
    }

    @Override
    public void onSplashAdClicked(DGAdSplashAdapter adapter) {
        DGAdLog.v("onSplashAdClicked:%s", adapter.getPlatformId());
        mClicked = true;

        if (mListener != null)
            mListener.onPlacementClick(this, adapter.getAdInfo(), null);
    }

    @Override
    public void onSplashAdDismissed(DGAdSplashAdapter adapter) {
        DGAdLog.v("onSplashAdDismissed:%s", adapter.getPlatformId());
        // When getIsSubs() is true, the shared DGAdCacheDataBase refreshes its interstitial and
        // rewarded video entries before the dismissal is reported.
        if(adapter.getIsSubs()) {
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }


        if (mListener != null)
            mListener.onPlacementDismissed(this, adapter.getAdInfo());

        setCurrentAdapter(null);
    }

    @Override
    public void onSplashAdExpired(DGAdSplashAdapter adapter) {
        DGAdLog.v("onSplashAdExpired:%s", adapter.getPlatformId());
        // Expiry only updates the cache manager; the listener is not told.
        getCacheMgr().onCacheExpired(adapter);
    }
}
