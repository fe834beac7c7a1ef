/*
 * Shows interstitial ads for one placement and turns adapter callbacks into placement events. A
 * show takes a loaded adapter from the cache, makes it the current adapter and asks it to display.
 * The adapter then reports back through the listener methods below. Those methods tell the cache
 * manager about loads, failures and expiry, and forward fill, impression, click and dismiss events
 * to mListener. A dismissal clears the current adapter and ends the show cycle.
 */
package com.ixnotia.admediation.placement;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheDataBase;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdInterstitialAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdInterstitialPlacement extends DGAdPlacement implements DGAdInterstitialAdapter.DGAdInterstitialAdapterLisener {
    /**
     * Records whether a click has been reported for the ad now showing; it is reset on every show
     * so that onLeaveApplication can add at most one click.
     */
    private boolean mClicked = false;

    public DGAdInterstitialPlacement(String placementID) {
        super(placementID);
    }

    private void showAdapter(DGAdAdapter pAdAdapter) {
        if (pAdAdapter == null) {
            DGAdLog.e("DGAdInterstitialPlacement showAdapter:null");
            return;
        }
        // An invalidated adapter is not shown but is sent down the dismiss path, so mListener
        // still gets a dismissal and the current adapter is cleared; the cast expects an
        // interstitial adapter.
        if (pAdAdapter.isInvalidated()) {
            DGAdLog.e("DGAdInterstitialPlacement showAdapter:%s is invalidated!", pAdAdapter.getPlatformId());
            onInterstitialDismissed((DGAdInterstitialAdapter) pAdAdapter);
            return;
        }
        DGAdLog.d("DGAdInterstitialPlacement showAdapter:%s", pAdAdapter.getPlatformId());
        mClicked = false;
        setCurrentAdapter(pAdAdapter);
        DGAdInterstitialAdapter pAd = (DGAdInterstitialAdapter) pAdAdapter;
        pAd.showInterstitial();
    }

    // DGAdPlacement
    @Override
    public void showAD(boolean isPreload) {
        // isPreload is ignored: the superclass always receives false and a cached adapter is shown
        // at once; with an empty cache showAdapter only logs.
        super.showAD(false);
        showAdapter(popCache());
    }

    @Override
    public void showADByPlatforms(long platforms) {
        super.showADByPlatforms(platforms);
        // Only adapters matching the platforms value are taken; when none is cached, just an error
        // is logged and mListener hears nothing.
        DGAdAdapter pAdAdapter = popCache(platforms);
        if (pAdAdapter != null) {
            showAdapter(pAdAdapter);
        } else {
            DGAdLog.e("showADByPlatforms no cache!");
        }
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter pAdAdapter = super.adapterForPlatform(platformId);
        if (pAdAdapter != null) {
            // An invalidated adapter is reported to the cache manager as a load failure with
            // ADAPTER_NOT_FOUND, and the caller gets null instead.
            if (pAdAdapter.isInvalidated()) {
                onInterstitialFailed((DGAdInterstitialAdapter) pAdAdapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
                pAdAdapter = null;
            }
        }
        return pAdAdapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformID) {
        Map<String, Object> platformInfo = getPlatformInfo(platformID);
        return new DGAdInterstitialAdapter(platformID, platformInfo, this.getAdtype(), this);
    }

    // Interstitial Listener
    @Override
    public void onInterstitialLoaded(DGAdInterstitialAdapter pAdapter) {
        DGAdLog.v("onInterstitialLoaded:%s", pAdapter.getPlatformId());
        checkSubs();
        this.getCacheMgr().onAdLoaded(pAdapter);
        if (mListener != null) {
            mListener.onPlacementFilled(this, pAdapter.getAdInfo());
        }
    }

    @Override
    public void onInterstitialFailed(DGAdInterstitialAdapter pAdapter, DGAdErrorCode errorCode) {
        DGAdLog.v("onInterstitialFailed:%s", pAdapter.getPlatformId());
        checkSubs();
        this.getCacheMgr().onAdFailedToLoad(pAdapter, errorCode);
    }

    @Override
    public void onInterstitialShown(DGAdInterstitialAdapter pAdapter) {
        DGAdLog.v("onInterstitialShown:%s", pAdapter.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementImpression(this, pAdapter.getAdInfo(), null);
        }
    }

    @Override
    public void onInterstitialClicked(DGAdInterstitialAdapter pAdapter) {
        DGAdLog.v("onInterstitialClicked:%s", pAdapter.getPlatformId());
        mClicked = true;
        if (mListener != null) {
            mListener.onPlacementClick(this, pAdapter.getAdInfo(), null);
        }
    }

    @Override
    public void onLeaveApplication(DGAdInterstitialAdapter pAdapter) {
        DGAdLog.v("onLeaveApplication:%s", pAdapter.getPlatformId());
        // Leaving the app counts as a click only when no click was reported since the last show,
        // and setting mClicked keeps this path from reporting twice.
        if (!mClicked) {
            mClicked = true;
            if (mListener != null) {
                mListener.onPlacementClick(this, pAdapter.getAdInfo(), null);
            }
        }
    }

    @Override
    public void onInterstitialDismissed(DGAdInterstitialAdapter pAdapter) {
        DGAdLog.v("onInterstitialDismissed:%s", pAdapter.getPlatformId());
        // For an adapter flagged by getIsSubs, the Interstitial and RewardedVideo cache entries
        // are both refreshed before mListener hears of the dismissal.
        if (pAdapter.getIsSubs()) {
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }

        if (mListener != null) {
            mListener.onPlacementDismissed(this, pAdapter.getAdInfo());
        }
        // Cleared last, so the adapter is still current while mListener handles the dismissal.
        setCurrentAdapter(null);
    }

    @Override
    public void onInterstitialExpired(DGAdInterstitialAdapter pAdapter) {
        DGAdLog.v("onInterstitialExpired:%s", pAdapter.getPlatformId());
        // Expiry goes only to the cache manager; mListener is not told.
        this.getCacheMgr().onCacheExpired(pAdapter);
    }
}
