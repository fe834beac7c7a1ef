/*
 * Plays rewarded video ads for one placement and turns adapter callbacks into placement events. A
 * show takes a loaded adapter from the cache and makes it current. It then registers this
 * placement and the adapter through the adapter class's static global setters before asking the
 * adapter to play. Playback callbacks report impression, click, completion, close or error to
 * mListener. Load results and expiry go to the cache manager, with checkSubs run first on load
 * success and failure. A close or playback error clears the current adapter.
 */
package com.ixnotia.admediation.placement;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheDataBase;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdRewardedVideoAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdRewardedVideoPlacement extends DGAdPlacement implements DGAdRewardedVideoAdapter.DGAdRewardedVideoAdapterListener {
    private boolean mClicked = false;

    public DGAdRewardedVideoPlacement(String placementID) {
        super(placementID);
    }

    private void showAdapter(DGAdAdapter pAdAdapter) {
        if (pAdAdapter == null) {
            DGAdLog.e("DGAdRewardedVideoPlacement showAdapter:null");
            return;
        }
        // An invalidated adapter is not played but goes through the playback error path with
        // VIDEO_NOT_AVAILABLE, so mListener gets onRewardedAdDidFailToPlay and the current adapter
        // is cleared.
        if (pAdAdapter.isInvalidated()) {
            DGAdLog.e("DGAdRewardedVideoPlacement showAdapter:%s is invalidated!", pAdAdapter.getPlatformId());
            onRewardedVideoPlaybackError((DGAdRewardedVideoAdapter) pAdAdapter, DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            return;
        }
        DGAdLog.d("DGAdRewardedVideoPlacement showAdapter:%s", pAdAdapter.getPlatformId());
        mClicked = false;
        setCurrentAdapter(pAdAdapter);
        DGAdRewardedVideoAdapter pAd = (DGAdRewardedVideoAdapter) pAdAdapter;
        // These static registrations are made right before show, so they name this placement and
        // adapter when playback starts.
        DGAdRewardedVideoAdapter.setGlobalAdListener(this);
        DGAdRewardedVideoAdapter.UpdateGlobalAdapter(pAd);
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
        // When no adapter for these platforms is cached, only an error is logged and no listener
        // event fires.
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
                onRewardedVideoLoadFailure((DGAdRewardedVideoAdapter) pAdAdapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
                pAdAdapter = null;
            }
        }
        return pAdAdapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformID) {
        Map<String, Object> platformInfo = getPlatformInfo(platformID);
        return new DGAdRewardedVideoAdapter(platformID, platformInfo, this.getAdtype(), this);
    }

    // DGAdRewardedVideo Listener
    @Override
    public void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter pAdapter) {
        DGAdLog.v("onRewardedVideoLoadSuccess:%s", pAdapter.getPlatformId());
        // checkSubs runs before the cache manager records the load, and both happen before
        // mListener is told of the fill.
        checkSubs();
        this.getCacheMgr().onAdLoaded(pAdapter);
        if (mListener != null) {
            mListener.onPlacementFilled(this, pAdapter.getAdInfo());
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter pAdapter, DGAdErrorCode errorCode) {
        DGAdLog.v("onRewardedVideoLoadFailure:%s error:%s", pAdapter.getPlatformId(), errorCode);
        // On failure, checkSubs also runs before the cache manager hears of it, and mListener is
        // not told.
        checkSubs();
        this.getCacheMgr().onAdFailedToLoad(pAdapter, errorCode);
    }

    @Override
    public void onRewardedVideoStarted(DGAdRewardedVideoAdapter pAdapter) {
        DGAdLog.v("onRewardedVideoStarted:%s", pAdapter.getPlatformId());
        if (mListener != null) {
            // The start of playback counts as the placement's impression, and no native ad object
            // is passed.
            mListener.onPlacementImpression(this, pAdapter.getAdInfo(), null);
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter pAdapter, DGAdErrorCode errorCode) {
        DGAdLog.v("onRewardedVideoPlaybackError:%s error:%s", pAdapter.getPlatformId(), errorCode);
        // For an adapter flagged by getIsSubs, the Interstitial and RewardedVideo cache entries
        // are refreshed before mListener is told, the same as on close.
        if (pAdapter.getIsSubs()) {
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }

        if (mListener != null) {
            mListener.onRewardedAdDidFailToPlay(this, pAdapter.getAdInfo());
        }
        // Cleared after the listener call, so the adapter is still current while the error is
        // handled.
        setCurrentAdapter(null);
    }

    @Override
    public void onRewardedVideoClicked(DGAdRewardedVideoAdapter pAdapter) {
        DGAdLog.v("onRewardedVideoClicked:%s", pAdapter.getPlatformId());
        mClicked = true;
        if (mListener != null) {
            mListener.onPlacementClick(this, pAdapter.getAdInfo(), null);
        }
    }

    @Override
    public void onRewardedVideoClosed(DGAdRewardedVideoAdapter pAdapter) {
        DGAdLog.v("onRewardedVideoClosed:%s", pAdapter.getPlatformId());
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
    public void onRewardedVideoCompleted(DGAdRewardedVideoAdapter pAdapter) {
        DGAdLog.v("onRewardedVideoCompleted:%s", pAdapter.getPlatformId());
        if (mListener != null) {
            // Completion is reported on its own; the close that follows still sends
            // onPlacementDismissed.
            mListener.onRewardedAdPlayCompleted(this, pAdapter.getAdInfo());
        }
    }

    @Override
    public void onRewardedVideoExpired(DGAdRewardedVideoAdapter pAdapter) {
        DGAdLog.v("onRewardedVideoExpired:%s", pAdapter.getPlatformId());
        // Expiry goes only to the cache manager; mListener is not told.
        this.getCacheMgr().onCacheExpired(pAdapter);
    }
}
