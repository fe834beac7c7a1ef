package com.ixnotia.admediation.placement;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.DGAdCacheDataBase;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdBannerAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdAnchor;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.HashMap;
import java.util.Map;

/**
 * Banner, Hbanner and Bbanner placement. Its loader fills the cache; while the placement is
 * shown, each cached banner is put in its container in the ad layout, replacing the one before
 * (a refresh). Banners sit at the top or bottom edge on their anchor side; a Bbanner fills the
 * frame it is given.
 */
public class DGAdBannerPlacement extends DGAdPlacement implements DGAdBannerAdapter.DGAdBannerAdapterListener {
    private DGAdBannerView mContainer = null;
    private boolean mVisible = false;
    private boolean mTop = false;
    private DGAdAnchor mAnchor = DGAdAnchor.Right;
    private Rect mFrame = null;
    private boolean mHideBeforePresent = false;
    private boolean mRefreshPending = false;

    public DGAdBannerPlacement(String placement) {
        super(placement);
    }

    private DGAdBannerView getContainer() {
        if (mContainer == null) {
            mContainer = new DGAdBannerView(DGAdUtils.getContext());
            mContainer.setVisibility(View.GONE);
            DGAdUtils.getAdParentLayout().addView(mContainer, layoutParams());
        }
        return mContainer;
    }

    private RelativeLayout.LayoutParams layoutParams() {
        RelativeLayout.LayoutParams params;
        if (mFrame != null) {
            params = new RelativeLayout.LayoutParams(mFrame.width(), mFrame.height());
            params.leftMargin = mFrame.left;
            params.topMargin = mFrame.top;
        } else {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(mTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (mAnchor == DGAdAnchor.Right) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }
        return params;
    }

    public void setPosition(boolean top, DGAdAnchor anchor) {
        mTop = top;
        mAnchor = anchor;
        getContainer().setLayoutParams(layoutParams());
    }

    /**
     * A Bbanner's frame in pixels. With hideWebviewBeforePresent the frame stays blank until a
     * banner is in it. A frame of a new size drops the banners built for the old one, and the
     * loader starts over with banners of this size.
     */
    public void setFrame(int left, int top, int width, int height, boolean hideWebviewBeforePresent) {
        boolean resized = mFrame == null || mFrame.width() != width || mFrame.height() != height;
        mFrame = new Rect(left, top, left + width, top + height);
        mHideBeforePresent = hideWebviewBeforePresent;
        getContainer().setLayoutParams(layoutParams());
        if (resized) {
            for (DGAdAdapter stale : DGAdCacheDataBase.getInstance().getCaches(getAdtype())) {
                DGAdCacheDataBase.getInstance().invalidate(stale);
            }
            setCurrentAdapter(null);
            if (getAdLoader() != null) {
                getAdLoader().stop();
                getAdLoader().unlock();
                getAdLoader().launch();
            }
        }
    }

    /**
     * With keepShown, a banner already shown stays; otherwise a cached banner replaces it.
     */
    @Override
    public void showAD(boolean keepShown) {
        super.showAD(keepShown);
        mVisible = true;
        if (!keepShown || getCurrentAdapter() == null) {
            present(popCache());
        }
        getContainer().setVisibility(mHideBeforePresent && getCurrentAdapter() == null ? View.INVISIBLE : View.VISIBLE);
        if (isAutoRefresh()) {
            startRefreshTimer();
        }
    }

    /**
     * Hides the banner; it is shown again by the next showAD.
     */
    @Override
    public void hideAD() {
        super.hideAD();
        mVisible = false;
        if (mContainer != null) {
            mContainer.setVisibility(View.GONE);
        }
        pauseRefreshTimer();
    }

    /**
     * Hides and drops the banner.
     */
    public void cleanAd() {
        hideAD();
        stopRefreshTimer();
        setCurrentAdapter(null);
    }

    private void present(DGAdAdapter adapter) {
        if (adapter == null || adapter.isInvalidated()) {
            return;
        }
        DGAdBannerAdapter banner = (DGAdBannerAdapter) adapter;
        boolean replaces = getCurrentAdapter() != null;
        DGAdLog.d("DGAdBannerPlacement present:%s %s", getPlacement(), banner.getPlatformId());
        setCurrentAdapter(banner);
        View view = banner.getBannerView();
        DGAdUtils.removeView(view);
        getContainer().removeAllViews();
        getContainer().addView(view);
        getContainer().setVisibility(View.VISIBLE);
        mRefreshPending = false;
        if (mListener != null) {
            if (replaces) {
                mListener.onBannerDidRefresh(this, banner.getPlatformId());
            }
            if (!banner.isAutoImpression()) {
                mListener.onPlacementImpression(this, banner.getAdInfo(), null);
            }
        }
    }

    @Override
    public void onAdapterCached(DGAdAdapter adapter) {
        super.onAdapterCached(adapter);
        if (mVisible) {
            present(popCache());
        }
    }

    /**
     * Each refresh presents a banner waiting in the cache, else lets the loader fetch the next
     * banner, which replaces the shown one.
     */
    @Override
    public void onRefresh(DGAdTimer timer) {
        super.onRefresh(timer);
        DGAdAdapter waiting = mVisible ? popCache() : null;
        if (waiting != null) {
            present(waiting);
        } else if (mVisible && getAdLoader() != null) {
            mRefreshPending = true;
            getAdLoader().unlock();
        }
    }

    /**
     * Banner extras also carry the banner size in dp: a Bbanner's frame, else the app's banner
     * size.
     */
    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        Map<String, Object> extras = getPlatformInfo(platformId);
        extras = extras != null ? extras : new HashMap<String, Object>();
        if (getAdtype() == DGAdType.Bbanner && mFrame != null) {
            DisplayMetrics metrics = DGAdUtils.getContext().getResources().getDisplayMetrics();
            extras.put("adWidth", (int) (mFrame.width() / metrics.density));
            extras.put("adHeight", (int) (mFrame.height() / metrics.density));
        } else {
            Point size = DGAdBannerView.getBannerSize();
            extras.put("adWidth", size.x);
            extras.put("adHeight", size.y);
        }
        return new DGAdBannerAdapter(platformId, extras, getAdtype(), this);
    }

    @Override
    public void onBannerLoaded(DGAdBannerAdapter adapter, View v) {
        DGAdLog.v("DGAdBannerPlacement onBannerLoaded:%s", adapter.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementFilled(this, adapter.getAdInfo());
        }
        if (getAdLoader() != null) {
            getAdLoader().onAdapterLoaded(adapter);
        }
    }

    @Override
    public void onBannerFailed(DGAdBannerAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.v("DGAdBannerPlacement onBannerFailed:%s %s", adapter.getPlatformId(), errorCode);
        if (mRefreshPending && mListener != null) {
            mListener.onBannerDidFailToRefresh(this, adapter.getPlatformId());
        }
        if (getAdLoader() != null) {
            getAdLoader().onAdapterFailed(adapter, errorCode);
        }
    }

    @Override
    public void onBannerExpanded(DGAdBannerAdapter adapter) {
        DGAdLog.v("DGAdBannerPlacement onBannerExpanded:%s", adapter.getPlatformId());
    }

    @Override
    public void onBannerCollapsed(DGAdBannerAdapter adapter) {
        DGAdLog.v("DGAdBannerPlacement onBannerCollapsed:%s", adapter.getPlatformId());
    }

    @Override
    public void onBannerClicked(DGAdBannerAdapter adapter) {
        if (mListener != null) {
            mListener.onPlacementClick(this, adapter.getAdInfo(), null);
        }
    }

    /**
     * Only events that log their own impressions report them here, and only for the banner shown.
     */
    @Override
    public void onBannerImpression(DGAdBannerAdapter adapter) {
        if (adapter.isAutoImpression() && adapter == getCurrentAdapter() && mListener != null) {
            mListener.onPlacementImpression(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onLeaveApplication(DGAdBannerAdapter adapter) {
        DGAdLog.v("DGAdBannerPlacement onLeaveApplication:%s", adapter.getPlatformId());
    }
}
