/*
 * Wraps a platform-specific interstitial custom event, created by DGAdInterstitialFactory from the
 * platform name, in the common adapter lifecycle. loadAd hands the shared context and ad info to
 * the custom event, and showInterstitial asks it to present the ad. The custom event reports
 * loads, failures, display, clicks, dismissal and expiry back through the callbacks here. Each
 * callback is re-posted to the UI thread; loads and failures update the base adapter state, and
 * every callback is forwarded to the optional listener. invalidate releases the custom event,
 * after which loads fail and the adapter counts as expired.
 */
package com.ixnotia.admediation.adapter;

import android.text.TextUtils;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.bidding.DGAdBidResult;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.factory.DGAdInterstitialFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdInterstitialAdapter extends DGAdAdapter implements DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener {

    public interface DGAdInterstitialAdapterLisener {
        void onInterstitialLoaded(DGAdInterstitialAdapter adapter);

        void onInterstitialFailed(DGAdInterstitialAdapter adapter, DGAdErrorCode errorCode);

        void onInterstitialShown(DGAdInterstitialAdapter adapter);

        void onInterstitialClicked(DGAdInterstitialAdapter adapter);

        void onInterstitialDismissed(DGAdInterstitialAdapter adapter);

        void onInterstitialExpired(DGAdInterstitialAdapter adapter);

        void onLeaveApplication(DGAdInterstitialAdapter adapter);
    }

    /**
     * Built on first call to getAdInfo and reused afterwards.
     */
    private DGAdInfo mAdInfo = null;
    private DGAdInterstitialCustomEvent mCustomEvent = null;
    private DGAdInterstitialAdapterLisener mListener = null;

    public DGAdInterstitialAdapter(String platform, Map<String, Object> extras, DGAdType adType, DGAdInterstitialAdapterLisener listener) {
        super(platform, extras, adType);
        this.mListener = listener;
        // Each adapter gets its own custom event and registers itself as that event's listener, so
        // SDK results flow back into the callbacks below.
        this.mCustomEvent = DGAdInterstitialFactory.buildCustomEvent(getPlatform());
        this.mCustomEvent.setAdListener(this);
        this.mIsSingleton = mCustomEvent.isSingleton();
        // The placement id falls back to the custom event's reading of extras only when it is
        // still empty after the base constructor.
        if (TextUtils.isEmpty(mSdkPlacementId)) {
            this.mSdkPlacementId = mCustomEvent.sdkPlacementId(extras);
        }
    }

    public DGAdInterstitialAdapter(final String platform, Map<String, Object> extras, DGAdType adType) {
        this(platform, extras, adType, null);
    }

    public DGAdInfo getAdInfo() {
        if (this.mAdInfo == null) {
            this.mAdInfo = DGAdInfo.build(this);
        }
        return mAdInfo;
    }

    public DGAdInterstitialAdapterLisener getListener() {
        return mListener;
    }

    public void setListener(DGAdInterstitialAdapterLisener mListener) {
        this.mListener = mListener;
    }

    public void showInterstitial() {
        DGAdAssert.checkUiThread();
        // After invalidate there is no custom event, so the call is only logged and no listener
        // callback follows.
        if (this.mCustomEvent != null) {
            this.mCustomEvent.showInterstitial();
        } else {
            DGAdLog.e("DGAdInterstitialAdapter: mCustomEvent == null! %s", mPlatformId);
        }
    }

    @Override
    public void loadAd() {
        DGAdAssert.checkUiThread();

        // Rejected loads go through onInterstitialFailed, so the failure arrives on the UI thread
        // like any other failure.
        if (isInvalidated()) {
            DGAdLog.e("Try to loadAd on invalidated state!");
            onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }
        // Re-arms the one-shot guard in onInterstitialLoaded for this new request.
        this.mLoaded = false;
        try {
            this.mCustomEvent.loadInterstitial(DGAdUtils.getContext(), this, getInfo());
        } catch (Exception e) {
            DGAdSetting.recordException(e);
            onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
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
        // A released custom event has nothing to show, so the adapter reports itself expired.
        return true;
    }

    @Override
    public boolean isInvalidated() {
        // A null custom event counts as invalidated even when the base state does not.
        return super.isInvalidated() || this.mCustomEvent == null;
    }

    @Override
    public void invalidate() {
        DGAdAssert.checkUiThread();

        if (this.mCustomEvent != null) {
            // Errors from onInvalidate are only recorded, so the custom event is still dropped and
            // super.invalidate still runs.
            try {
                this.mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdSetting.recordException(e);
            }
        }
        this.mCustomEvent = null;
        super.invalidate();
    }

    /**
     * Explicit reference to this adapter for use inside the anonymous Runnables.
     */
    final DGAdInterstitialAdapter self = this;

    @Override
    public void onInterstitialLoaded() {
        // Posting puts state changes and listener calls on the UI thread, whichever thread the
        // custom event called from.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Duplicate load callbacks for the same request are ignored; only loadAd sets
                // mLoaded back to false.
                if (!self.mLoaded) {
                    self.mLoaded = true;
                    // The bid is stored before onAdapterDidLoad, so the base class sees it. If the
                    // adapter was invalidated first, the platform id is recorded and the load is
                    // reported without a bid.
                    if (self.mCustomEvent != null) {
                        setBid(self.mCustomEvent.getBid());
                    } else {
                        if (self.getPlatformId() != null) {
                            DGAdSetting.recordException(self.getPlatformId());
                        }
                    }
                    onAdapterDidLoad(self);
                    if (self.mListener != null) {
                        self.mListener.onInterstitialLoaded(self);
                    }
                }
            }
        });
    }

    @Override
    public void onInterstitialFailed(final DGAdErrorCode errorCode) {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Failures are not deduplicated; each one updates the base adapter and then the
                // listener.
                onAdapterDidFailWithError(self, errorCode);
                if (self.mListener != null) {
                    self.mListener.onInterstitialFailed(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onInterstitialShown() {
        // Display, click, leave, dismiss and expiry events change no adapter state and are dropped
        // when no listener is set.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onInterstitialShown(self);
                }
            }
        });
    }

    @Override
    public void onInterstitialClicked() {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onInterstitialClicked(self);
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

    @Override
    public void onInterstitialDismissed() {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onInterstitialDismissed(self);
                }
            }
        });
    }

    @Override
    public void onInterstitialExpired() {
        // Expiry is only relayed here; isExpired asks the custom event directly.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onInterstitialExpired(self);
                }
            }
        });
    }
}
