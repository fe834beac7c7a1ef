/*
 * Shows native ads for one placement inside a container view that is built on first use and
 * attached to the ad parent layout. A show takes a loaded adapter from the cache and builds its ad
 * view inside the container. The view is kept in mAdView until a later show replaces it, and
 * hiding only changes the container's visibility. Callers can instead take an adapter through
 * getNativeAd and release it with destroyNativeAd. Load results go to the cache manager, and every
 * loaded ad gets this placement as its event listener so that impressions and clicks reach
 * mListener.
 */
package com.ixnotia.admediation.placement;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGAdNativePlacement extends DGAdPlacement implements DGAdNativeAdapter.DGAdNativeAdapterListener, DGAdNativeAd.NativeEventListener {
    /**
     * The ad view now in the container, or null; whether it is set decides if a show takes a new
     * adapter from the cache.
     */
    private View                        mAdView = null;
    private RelativeLayout              mContentLayout = null;
    private RelativeLayout.LayoutParams mLayoutParams = null;

    public DGAdNativePlacement(String placementID) {
        super(placementID);
    }

    /**
     * Releases an adapter handed out by getNativeAd: it clears the in-use flag first and then
     * invalidates the adapter; a null adapter is only logged.
     */
    public static void destroyNativeAd(DGAdNativeAdapter adapter) {
        if (adapter != null) {
            DGAdAdapter.setIsInUse(adapter, false);
            adapter.invalidate();
        } else {
            DGAdLog.e("destroyNativeAd null!");
        }
    }

    public RelativeLayout getContentLayout() {
        // The layout is built once, so it is added to the ad parent layout only on the first call
        // and later calls return the same one.
        if (mContentLayout == null) {
            mContentLayout = new RelativeLayout(DGAdUtils.getContext());
            mContentLayout.setBackgroundColor(Color.TRANSPARENT);
            DGAdUtils.getAdParentLayout().addView(mContentLayout);

            // If setLayoutParams ran before the container existed, its params are already stored
            // and the defaults are skipped.
            if (mLayoutParams == null) {
                // 默认：3/4 宽、1/2 高，水平居中贴底显示
                DisplayMetrics metrics = DGAdUtils.getContext().getResources().getDisplayMetrics();
                // On a 1080 x 1920 screen this gives width 810 and height 960, a left margin of
                // (1080 - 810) * 0.5 = 135 and a top margin of 1920 - 960 = 960, so the box ends
                // at the bottom edge.
                int width = (int)(metrics.widthPixels * 0.75);
                int height = (int)(metrics.heightPixels * 0.50);
                int left = (int)((metrics.widthPixels - width) * 0.5);
                int top = metrics.heightPixels - height;
                mLayoutParams = new RelativeLayout.LayoutParams(width, height);
                mLayoutParams.leftMargin = left;
                mLayoutParams.topMargin = top;
            }
            mContentLayout.setLayoutParams(mLayoutParams);
        }

        return mContentLayout;
    }

    public RelativeLayout.LayoutParams getLayoutParams() {
        return mLayoutParams;
    }

    public void setLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        // A null argument is ignored and the current params stay; otherwise the container is
        // created if needed and resized at once.
        if (layoutParams != null) {
            mLayoutParams = layoutParams;
            getContentLayout().setLayoutParams(mLayoutParams);
        }
    }

    public DGAdNativeAdapter getNativeAd() {
        // The adapter taken from the cache is marked in use and returned to the caller rather than
        // shown here; destroyNativeAd is the matching call that clears the flag.
        DGAdNativeAdapter adapter = (DGAdNativeAdapter)popCache();
        if (adapter != null) {
            DGAdAdapter.setIsInUse(adapter, true);
        }

        return adapter;
    }

    private void showAdapter(DGAdNativeAdapter pAd) {
        // Without an adapter or a loaded native ad the method returns early, and any ad view
        // already shown stays in place.
        if (pAd == null) {
            return;
        }
        if (pAd.getNativeAd() == null) {
            return;
        }

        // The old view is removed before the new adapter becomes current, so this method leaves
        // only one ad view in the container.
        if (mAdView != null) {
            DGAdUtils.removeView(mAdView);
            mAdView = null;
        }

        setCurrentAdapter(pAd);

        // Create an Ad View.
        DGAdNativeAd nativeAd = pAd.getNativeAd();
        // The container is passed in so the view can be created for it; prepare runs before
        // renderAdView, and the view is added to the container last.
        mAdView = nativeAd.createAdView(DGAdUtils.getContext(), getContentLayout());
        nativeAd.prepare(mAdView);
        nativeAd.renderAdView(mAdView);

        getContentLayout().addView(mAdView);
    }

    // DGAdPlacement
    public void showAD(boolean isPreload) {
        super.showAD(isPreload);

        // The container becomes visible before the cache is checked, so with an empty cache it
        // shows whatever it already holds.
        getContentLayout().setVisibility(View.VISIBLE);

        // A preload reuses an existing view as it is; a new adapter is taken when isPreload is
        // false or when no view exists yet.
        if (!isPreload || mAdView == null) {
            showAdapter((DGAdNativeAdapter) popCache());
        }
    }

    public void showADByPlatforms(long platforms) {
        super.showADByPlatforms(platforms);

        getContentLayout().setVisibility(View.VISIBLE);

        // Any existing view is kept whatever the filter, so the platforms value matters only when
        // nothing has been shown yet.
        if (mAdView == null) {
            showAdapter((DGAdNativeAdapter) popCache(platforms));
        }
    }

    public void hideAD() {
        super.hideAD();

        // GONE hides the container but keeps mAdView, so a later preload showAD brings back the
        // same ad.
        getContentLayout().setVisibility(View.GONE);
    }

    @Override
    public DGAdAdapter buildAdapter(String platformID) {
        Map<String, Object> platformInfo = getPlatformInfo(platformID);
        return new DGAdNativeAdapter(platformID, platformInfo, this.getAdtype(), this);
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter pAdapter = super.adapterForPlatform(platformId);
        if (pAdapter != null) {
            // An invalidated adapter is reported to the cache manager as a load failure with
            // ADAPTER_NOT_FOUND, and the caller gets null.
            if (pAdapter.isInvalidated()) {
                onNativeAdFailed((DGAdNativeAdapter)pAdapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
                pAdapter = null;
            }
        }
        return pAdapter;
    }

    // Native Ad Listener
    @Override
    public void onNativeAdLoaded(DGAdNativeAdapter pAdapter, DGAdNativeAd pAd) {
        DGAdLog.v("onNativeAdLoaded:%s", pAdapter.getPlatformId());
        // This registration routes the ad's impression and click events to onImpression and
        // onClick below.
        pAd.setNativeEventListener(this);

        if (getCacheMgr() != null) {
            getCacheMgr().onAdLoaded(pAdapter);
        }
        if (mListener != null) {
            mListener.onPlacementFilled(this, pAdapter.getAdInfo());
        }
    }

    @Override
    public void onNativeAdFailed(DGAdNativeAdapter pAdapter, DGAdErrorCode errorCode) {
        DGAdLog.v("onNativeAdFailed:%s error:%s", pAdapter.getPlatformId(), errorCode);
        if (getCacheMgr() != null) {
            getCacheMgr().onAdFailedToLoad(pAdapter, errorCode);
        }
    }

    // Native Event Listener
    @Override
    public void onImpression(DGAdNativeAd pAd) {
        DGAdLog.v("native onImpression:%s", pAd.getAdInfo().getPlatformId());
        if (mListener != null) {
            // Unlike the full-screen placements, this passes the native ad itself as the third
            // argument.
            mListener.onPlacementImpression(this, pAd.getAdInfo(), pAd);
        }
    }

    @Override
    public void onClick(DGAdNativeAd pAd) {
        DGAdLog.v("native onClick:%s", pAd.getAdInfo().getPlatformId());
        if (mListener != null) {
            mListener.onPlacementClick(this, pAd.getAdInfo(), pAd);
        }
    }
}
