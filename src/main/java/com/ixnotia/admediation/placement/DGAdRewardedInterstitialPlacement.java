/*
 * Plays rewarded interstitial ads for one placement and turns adapter callbacks into placement
 * events. A show takes a loaded adapter from the cache and makes it current. It then registers
 * this placement and the adapter through the adapter class's static global setters and starts
 * playback. Later callbacks report impression, click, completion, dismissal or playback error to
 * mListener, while loads, load failures and expiry go to the cache manager. A close or a playback
 * error clears the current adapter. For adapters flagged by getIsSubs, both also refresh the
 * interstitial and rewarded video cache entries.
 */
package com.ixnotia.admediation.placement;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheDataBase;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdRewardedInterstitialAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdRewardedInterstitialPlacement extends DGAdPlacement implements DGAdRewardedInterstitialAdapter.DGAdRewardedInterstitialAdapterListener {
    private boolean mClicked = false;

    public DGAdRewardedInterstitialPlacement(String placementID) {
        super(placementID);
    }

    private void showAdapter(DGAdAdapter pAdAdapter) {
        if (pAdAdapter == null) {
            DGAdLog.e("DGAdRewardedInterstitialPlacement showAdapter:null");
            return;
        }
        // An invalidated adapter is not played but goes through the playback error path with
        // VIDEO_NOT_AVAILABLE, so mListener gets onRewardedAdDidFailToPlay and the current adapter
        // is cleared.
        if (pAdAdapter.isInvalidated()) {
            DGAdLog.e("DGAdRewardedInterstitialPlacement showAdapter:%s is invalidated!", pAdAdapter.getPlatformId());
            onRewardedInterstitialPlaybackError((DGAdRewardedInterstitialAdapter) pAdAdapter, DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            return;
        }
        DGAdLog.d("DGAdRewardedInterstitialPlacement showAdapter:%s", pAdAdapter.getPlatformId());
        mClicked = false;
        setCurrentAdapter(pAdAdapter);
        DGAdRewardedInterstitialAdapter pAd = (DGAdRewardedInterstitialAdapter) pAdAdapter;
        // The listener and adapter are registered through static methods of the adapter class
        // right before show, so both are set when playback begins.
        DGAdRewardedInterstitialAdapter.setGlobalAdListener(this);
        DGAdRewardedInterstitialAdapter.UpdateGlobalAdapter(pAd);
        pAd.show();
    }

    // DGAdPlacement
    @Override
    public void showAD(boolean isPreload) {
        // isPreload is ignored: the superclass always receives false and a cached adapter is
        // played at once; an empty cache only produces a log line.
        super.showAD(false);
        showAdapter(popCache());
    }

    @Override
    public void showADByPlatforms(long platforms) {
        super.showADByPlatforms(platforms);
        // When no adapter for these platforms is cached, only an error is logged and mListener
        // hears nothing.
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
            // An invalidated adapter is reported through the load failure path with
            // ADAPTER_NOT_FOUND, and the caller gets null.
            if (pAdAdapter.isInvalidated()) {
                onRewardedInterstitialLoadFailure((DGAdRewardedInterstitialAdapter) pAdAdapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
                pAdAdapter = null;
            }
        }
        return pAdAdapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformID) {
        Map<String, Object> platformInfo = getPlatformInfo(platformID);
        return new DGAdRewardedInterstitialAdapter(platformID, platformInfo, this.getAdtype(), this);
    }

    // DGAdRewardedInterstitial Listener
    @Override
    public void onRewardedInterstitialLoadSuccess(DGAdRewardedInterstitialAdapter pAdapter) {
        DGAdLog.v("onRewardedInterstitialLoadSuccess:%s", pAdapter.getPlatformId());
        // The cache manager records the load before mListener is told that the placement is
        // filled.
        this.getCacheMgr().onAdLoaded(pAdapter);
        if (mListener != null) {
            mListener.onPlacementFilled(this, pAdapter.getAdInfo());
        }
    }

    @Override
    public void onRewardedInterstitialLoadFailure(DGAdRewardedInterstitialAdapter pAdapter, DGAdErrorCode errorCode) {
        DGAdLog.v("onRewardedInterstitialLoadFailure:%s error:%s", pAdapter.getPlatformId(), errorCode);
        this.getCacheMgr().onAdFailedToLoad(pAdapter, errorCode);
    }

    @Override
    public void onRewardedInterstitialStarted(DGAdRewardedInterstitialAdapter pAdapter) {
        DGAdLog.v("onRewardedInterstitialStarted:%s", pAdapter.getPlatformId());
        if (mListener != null) {
            // The start of playback counts as the placement's impression, and no native ad object
            // is passed.
            mListener.onPlacementImpression(this, pAdapter.getAdInfo(), null);
        }
    }

    @Override
    public void onRewardedInterstitialPlaybackError(DGAdRewardedInterstitialAdapter pAdapter, DGAdErrorCode errorCode) {
        DGAdLog.v("onRewardedInterstitialPlaybackError:%s error:%s", pAdapter.getPlatformId(), errorCode);
        // For an adapter flagged by getIsSubs, the Interstitial and RewardedVideo cache entries
        // are refreshed before mListener hears of the failure, the same as on close.
        if (pAdapter.getIsSubs()) {
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }

        if (mListener != null) {
            mListener.onRewardedAdDidFailToPlay(this, pAdapter.getAdInfo());
        }
        // Cleared after the listener call, so the adapter is still current while the failure is
        // handled.
        setCurrentAdapter(null);
    }

    @Override
    public void onRewardedInterstitialClicked(DGAdRewardedInterstitialAdapter pAdapter) {
        DGAdLog.v("onRewardedInterstitialClicked:%s", pAdapter.getPlatformId());
        mClicked = true;
        if (mListener != null) {
            mListener.onPlacementClick(this, pAdapter.getAdInfo(), null);
        }
    }

    @Override
    public void onRewardedInterstitialClosed(DGAdRewardedInterstitialAdapter pAdapter) {
        DGAdLog.v("onRewardedInterstitialClosed:%s", pAdapter.getPlatformId());
        if (pAdapter.getIsSubs()) {
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }

        if (mListener != null) {
            mListener.onPlacementDismissed(this, pAdapter.getAdInfo());
        }
        setCurrentAdapter(null);
    }

    @Override
    public void onRewardedInterstitialCompleted(DGAdRewardedInterstitialAdapter pAdapter) {
        DGAdLog.v("onRewardedInterstitialCompleted:%s", pAdapter.getPlatformId());
        if (mListener != null) {
            // Completion is reported on its own; the close that follows still sends
            // onPlacementDismissed through onRewardedInterstitialClosed.
            mListener.onRewardedAdPlayCompleted(this, pAdapter.getAdInfo());
        }
    }

    @Override
    public void onRewardedInterstitialExpired(DGAdRewardedInterstitialAdapter pAdapter) {
        DGAdLog.v("onRewardedInterstitialExpired:%s", pAdapter.getPlatformId());
        // Expiry goes only to the cache manager; mListener is not told.
        this.getCacheMgr().onCacheExpired(pAdapter);
    }
}
