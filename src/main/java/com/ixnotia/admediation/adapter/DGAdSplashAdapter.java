/*
 * Wraps the splash custom event that the factory builds for this adapter's platform, forwarding
 * load, show, bid results and invalidation to it and acting as its callback listener. The event is
 * the adapter's only link to the network: once invalidate releases it, the adapter counts as
 * invalidated and expired, and later bid results are dropped. Load and failure callbacks reach the
 * base adapter hooks first and then the listener. The other five events reach only the listener.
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
import com.ixnotia.admediation.event.DGAdSplashCustomEvent;
import com.ixnotia.admediation.factory.DGAdSplashFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * Bridges a splash custom event to the mediation layer. It moves event callbacks onto the UI
 * thread, records the loaded state and bid, and relays events to an optional listener.
 */
public class DGAdSplashAdapter extends DGAdAdapter implements DGAdSplashCustomEvent.DGAdSplashCustomEventListener {

    /**
     * Every callback passes the adapter itself, so one listener can serve several adapters. Each
     * call arrives from a posted runnable on the UI thread.
     */
    public interface DGAdSplashAdapterLisener {
        void onSplashAdLoaded(DGAdSplashAdapter adapter);

        void onSplashAdFailed(DGAdSplashAdapter adapter, DGAdErrorCode errorCode);

        void onSplashAdShown(DGAdSplashAdapter adapter);

        void onSplashAdFailedToShow(DGAdSplashAdapter adapter);

        void onSplashAdClicked(DGAdSplashAdapter adapter);

        void onSplashAdDismissed(DGAdSplashAdapter adapter);

        void onSplashAdExpired(DGAdSplashAdapter adapter);
    }

    /**
     * Built on the first getAdInfo call and cached, so later calls return the same object.
     */
    private DGAdInfo mAdInfo = null;
    /**
     * Set in the constructor and set to null by invalidate. Every method that uses it checks for
     * null first, except loadAd, which relies on isInvalidated to rule that case out.
     */
    private DGAdSplashCustomEvent mCustomEvent = null;
    private DGAdSplashAdapterLisener mListener = null;

    public DGAdSplashAdapter(String platform, Map<String, Object> extras, DGAdType adType, DGAdSplashAdapterLisener listener) {
        super(platform, extras, adType);
        this.mListener = listener;
        // The factory chooses the event from the platform. Registering this adapter as its
        // listener sends the network's callbacks into the methods below.
        this.mCustomEvent = DGAdSplashFactory.buildCustomEvent(getPlatform());
        this.mCustomEvent.setAdListener(this);
        this.mIsSingleton = mCustomEvent.isSingleton();
        // The event supplies the placement id only when the base constructor left mSdkPlacementId
        // empty.
        if (TextUtils.isEmpty(mSdkPlacementId)) {
            this.mSdkPlacementId = mCustomEvent.sdkPlacementId(extras);
        }
    }

    public DGAdInfo getAdInfo() {
        if (this.mAdInfo == null) {
            this.mAdInfo = DGAdInfo.build(this);
        }
        return mAdInfo;
    }

    public void showAd() {
        // checkUiThread only logs on a wrong thread, so the call still goes ahead.
        DGAdAssert.checkUiThread();
        if (this.mCustomEvent != null) {
            this.mCustomEvent.show();
        } else {
            DGAdLog.e("DGAdSplashAdapter: mCustomEvent == null! %s", mPlatformId);
        }
    }

    @Override
    public void loadAd() {
        DGAdAssert.checkUiThread();
        // Failure goes through onSplashAdFailed, which posts it, so the caller's listener hears
        // about it on a later pass of the main looper rather than during this call.
        if (isInvalidated()) {
            DGAdLog.e("Try to loadAd on invalidated state!");
            onSplashAdFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }
        // Clearing the flag lets the next onSplashAdLoaded be accepted. A repeat load callback
        // from the same request is then ignored by the guard in onSplashAdLoaded.
        this.mLoaded = false;
        try {
            this.mCustomEvent.loadAd(DGAdUtils.getContext(), this, getInfo());
        } catch (Exception e) {
            DGAdSetting.recordException(e);
            onSplashAdFailed(DGAdErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void notifyWin(DGAdBidResult win) {
        // After invalidate the event is gone and the bid result is silently dropped.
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
        // Without an event the adapter cannot show, so it reports itself as expired.
        if (this.mCustomEvent != null) {
            return mCustomEvent.isExpired();
        }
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
            // An error in the network's teardown is recorded and not rethrown, so the event is
            // still released and the base invalidate still runs.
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
     * The anonymous runnables below use this field to reach the adapter, because inside them this
     * refers to the runnable.
     */
    final DGAdSplashAdapter self = this;

    @Override
    public void onSplashAdLoaded() {
        // Always posted, even when the network calls back on the UI thread, so the work runs after
        // the network's callback has returned.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Only the first load after loadAd counts.
                if (!self.mLoaded) {
                    self.mLoaded = true;
                    // The bid is read when the load is handled. If invalidate ran between the post
                    // and this runnable, no bid is set and the platform id is recorded instead.
                    if (self.mCustomEvent != null) {
                        setBid(self.mCustomEvent.getBid());
                    } else if (self.getPlatformId() != null) {
                        DGAdSetting.recordException(self.getPlatformId());
                    }
                    onAdapterDidLoad(self);
                    if (self.mListener != null) {
                        self.mListener.onSplashAdLoaded(self);
                    }
                }
            }
        });
    }

    @Override
    public void onSplashAdFailed(final DGAdErrorCode errorCode) {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The loaded flag is left as it is.
                onAdapterDidFailWithError(self, errorCode);
                if (self.mListener != null) {
                    self.mListener.onSplashAdFailed(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onSplashAdShown() {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onSplashAdShown(self);
                }
            }
        });
    }

    @Override
    public void onSplashAdFailedToShow() {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onSplashAdFailedToShow(self);
                }
            }
        });
    }

    @Override
    public void onSplashAdClicked() {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onSplashAdClicked(self);
                }
            }
        });
    }

    @Override
    public void onSplashAdDismissed() {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onSplashAdDismissed(self);
                }
            }
        });
    }

    @Override
    public void onSplashAdExpired() {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onSplashAdExpired(self);
                }
            }
        });
    }
}
