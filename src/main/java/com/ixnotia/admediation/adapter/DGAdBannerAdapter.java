/*
 * Wraps a platform-specific banner custom event, built by DGAdBannerFactory from the platform
 * name, in the common adapter lifecycle. loadAd runs on the UI thread and hands the shared context
 * and ad info to the custom event, which reports back through the callback methods here. Each
 * callback is re-posted to the UI thread. Loads and failures update the base adapter state, and
 * every callback is then forwarded to the optional DGAdBannerAdapterListener. invalidate releases
 * the custom event, after which the adapter counts as both invalidated and expired.
 */
package com.ixnotia.admediation.adapter;

import android.text.TextUtils;
import android.view.View;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.bidding.DGAdBidResult;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.factory.DGAdBannerFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdBannerAdapter extends DGAdAdapter implements DGAdBannerCustomEvent.DGAdBannerCustomEventListener {
    public interface DGAdBannerAdapterListener {
        void onBannerLoaded(DGAdBannerAdapter dgAdBannerAdapter, View v);

        void onBannerFailed(DGAdBannerAdapter dgAdBannerAdapter, DGAdErrorCode errorCode);

        void onBannerExpanded(DGAdBannerAdapter dgAdBannerAdapter);

        void onBannerCollapsed(DGAdBannerAdapter dgAdBannerAdapter);

        void onBannerClicked(DGAdBannerAdapter dgAdBannerAdapter);

        void onBannerImpression(DGAdBannerAdapter dgAdBannerAdapter);

        void onLeaveApplication(DGAdBannerAdapter dgAdBannerAdapter);
    }

    /**
     * Copied from the custom event at construction and read by callers through isAutoImpression.
     */
    protected boolean mIsAutoImpression = false;
    /**
     * View from the latest successful load; it is cleared when a new load starts and on
     * invalidate.
     */
    private View mBannerView = null;
    private DGAdInfo mAdInfo = null;
    private DGAdBannerCustomEvent mCustomEvent = null;
    private DGAdBannerAdapterListener mListener = null;

    /**
     * A listener can be attached later with setListener; until then, callbacks only update the
     * base adapter state.
     */
    public DGAdBannerAdapter(final String platform, Map<String, Object> extras, DGAdType adType) {
        this(platform, extras, adType, null);
    }

    public DGAdBannerAdapter(final String platform, Map<String, Object> extras, DGAdType adType, DGAdBannerAdapterListener adapterListener) {
        super(platform, extras, adType);
        this.mListener = adapterListener;
        // Each adapter creates its own custom event and registers itself as that event's listener
        // before anything can be loaded.
        this.mCustomEvent = DGAdBannerFactory.buildCustomEvent(getPlatform());
        this.mCustomEvent.setAdListener(this);
        this.mIsSingleton = mCustomEvent.isSingleton();
        this.mIsAutoImpression = mCustomEvent.isAutoLogImpression();
        // The custom event supplies the placement id only when the base constructor left it empty.
        if (TextUtils.isEmpty(mSdkPlacementId)) {
            this.mSdkPlacementId = mCustomEvent.sdkPlacementId(extras);
        }
    }

    public boolean isAutoImpression() {
        return mIsAutoImpression;
    }

    public DGAdBannerAdapterListener getListener() {
        return mListener;
    }

    public void setListener(DGAdBannerAdapterListener mListener) {
        this.mListener = mListener;
    }

    public View getBannerView() {
        return mBannerView;
    }

    public DGAdInfo getAdInfo() {
        // Built on first request and then reused for the life of the adapter.
        if (this.mAdInfo == null) {
            this.mAdInfo = DGAdInfo.build(this);
        }
        return mAdInfo;
    }

    @Override
    public void loadAd() {
        DGAdAssert.checkUiThread();

        // An invalidated adapter has no custom event, so the load is rejected with an internal
        // error sent through the normal failure path.
        if (isInvalidated()) {
            DGAdLog.e("Try to loadAd on invalidated state!");
            onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }
        // Resetting mLoaded re-arms the guard in onBannerLoaded so this load's result can be
        // delivered. Clearing the view stops a stale banner from being returned in the meantime.
        this.mLoaded = false;
        this.mBannerView = null;
        // Any exception the custom event throws synchronously is recorded and turned into an
        // INTERNAL_ERROR failure instead of reaching the caller.
        try {
            this.mCustomEvent.loadBanner(DGAdUtils.getContext(), this, getInfo());
        } catch (Exception e) {
            DGAdSetting.recordException(e);
            onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void notifyWin(DGAdBidResult win) {
        if (this.mCustomEvent != null) {
            this.mCustomEvent.notifyWin(win);
        }
    }

    @Override
    public void notifyLoss(DGAdBidResult loss) {
        if (this.mCustomEvent != null) {
            this.mCustomEvent.notifyLoss(loss);
        }
    }

    @Override
    public boolean isExpired() {
        if (this.mCustomEvent != null) {
            return mCustomEvent.isExpired();
        }
        // Once the custom event is released there is nothing to show, so the adapter counts as
        // expired.
        return true;
    }

    @Override
    public boolean isInvalidated() {
        return super.isInvalidated() || this.mCustomEvent == null;
    }

    @Override
    public void invalidate() {
        DGAdAssert.checkUiThread();

        if (this.mCustomEvent != null) {
            // If onInvalidate throws, the exception is only recorded, so the references below are
            // still cleared and the base invalidate still runs.
            try {
                this.mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdSetting.recordException(e);
            }
        }
        this.mCustomEvent = null;
        this.mBannerView = null;
        super.invalidate();
    }

    /**
     * Lets the anonymous Runnables below refer to this adapter explicitly.
     */
    final DGAdBannerAdapter self = this;

    @Override
    public void onBannerLoaded(final View bannerView) {
        // Posting means state changes and listener calls happen on the UI thread, whichever thread
        // the custom event called from.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Only the first load callback after loadAd is acted on; repeated callbacks are
                // ignored until loadAd resets mLoaded.
                if (!self.mLoaded) {
                    self.mLoaded = true;
                    self.mBannerView = bannerView;
                    if (self.mCustomEvent != null) {
                        // The bid is copied before onAdapterDidLoad, so the base class already
                        // holds it when notified.
                        setBid(self.mCustomEvent.getBid());
                    } else {
                        // If the adapter was invalidated before this Runnable ran, the platform id
                        // is recorded and the load is still reported, without a bid.
                        if (self.getPlatformId() != null) {
                            DGAdSetting.recordException(self.getPlatformId());
                        }
                    }
                    onAdapterDidLoad(self);
                    if (self.mListener != null) {
                        self.mListener.onBannerLoaded(self, bannerView);
                    }
                }
            }
        });
    }

    @Override
    public void onBannerFailed(final DGAdErrorCode errorCode) {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Failures have no guard like mLoaded, so each failure callback reaches both the
                // base adapter and the listener.
                onAdapterDidFailWithError(self, errorCode);
                if (self.mListener != null) {
                    self.mListener.onBannerFailed(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onBannerExpanded() {
        // This and the remaining callbacks only relay the event on the UI thread and are dropped
        // when no listener is set.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onBannerExpanded(self);
                }
            }
        });
    }

    @Override
    public void onBannerCollapsed() {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onBannerCollapsed(self);
                }
            }
        });
    }

    @Override
    public void onBannerClicked() {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onBannerClicked(self);
                }
            }
        });
    }

    @Override
    public void onBannerImpression() {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onBannerImpression(self);
                }
            }
        });
    }

    @Override
    public void onLeaveApplication() {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onLeaveApplication(self);
                }
            }
        });
    }
}
