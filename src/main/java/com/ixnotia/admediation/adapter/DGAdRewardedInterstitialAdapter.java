/*
 * Wraps a platform-specific rewarded-interstitial custom event and relays its load and playback
 * events, on the UI thread, to the mediation layer and a listener. Loading works like the native
 * adapter: loadAd forwards the info map, and the success and failure callbacks update mLoaded, the
 * bid and DGAdAdapter's static hooks. For showing, one global adapter is created lazily and
 * installed as the custom event class's global listener on show. UpdateGlobalAdapter copies a live
 * adapter into it through assign, and that global adapter reports to the weakly held static
 * listener rather than to its own mListener.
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
import com.ixnotia.admediation.event.DGAdRewardedInterstitialCustomEvent;
import com.ixnotia.admediation.factory.DGAdRewardedInterstitialFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.lang.ref.WeakReference;
import java.util.Map;

@SuppressWarnings("unused")
public class DGAdRewardedInterstitialAdapter
        extends DGAdAdapter
        implements DGAdRewardedInterstitialCustomEvent.DGAdRewardedInterstitialCustomEventListener
{
    /**
     * Held weakly so the static field does not keep the listener alive; reads as null once the
     * listener has been collected.
     */
    private static WeakReference<DGAdRewardedInterstitialAdapterListener> sAdListener;
    /**
     * Created lazily by getGlobalAdapter and never replaced afterwards; UpdateGlobalAdapter
     * changes its contents, not this reference.
     */
    private static DGAdRewardedInterstitialAdapter sAdapter;

    //------------------------------------------------------------------------------------------------------------------
    public interface DGAdRewardedInterstitialAdapterListener
    {
        void onRewardedInterstitialLoadSuccess(DGAdRewardedInterstitialAdapter adapter);
        void onRewardedInterstitialLoadFailure(DGAdRewardedInterstitialAdapter adapter, DGAdErrorCode errorCode);
        void onRewardedInterstitialStarted(DGAdRewardedInterstitialAdapter adapter);
        void onRewardedInterstitialPlaybackError(DGAdRewardedInterstitialAdapter adapter, DGAdErrorCode errorCode);
        void onRewardedInterstitialClicked(DGAdRewardedInterstitialAdapter adapter);
        void onRewardedInterstitialClosed(DGAdRewardedInterstitialAdapter adapter);
        void onRewardedInterstitialCompleted(DGAdRewardedInterstitialAdapter adapter);
        void onRewardedInterstitialExpired(DGAdRewardedInterstitialAdapter adapter);
    }

    //------------------------------------------------------------------------------------------------------------------
    private DGAdInfo mAdInfo = null;
    // Interfaces with third party custom event class
    private DGAdRewardedInterstitialCustomEvent mCustomEvent = null;
    private DGAdRewardedInterstitialAdapterListener mListener = null;

    //------------------------------------------------------------------------------------------------------------------
    protected DGAdRewardedInterstitialAdapter() {
    }

    public DGAdRewardedInterstitialAdapter(String id, Map<String, Object> info, DGAdType type, DGAdRewardedInterstitialAdapterListener listener) {
        super(id, info, type);

        mListener = listener;
        mCustomEvent = DGAdRewardedInterstitialFactory.buildCustomEvent(getPlatform());
        mCustomEvent.setAdListener(this);

        // Whether this adapter is a singleton is decided by the platform's custom event.
        mIsSingleton = mCustomEvent.isSingleton();
        // The custom event supplies a placement id from the info map only when the superclass left
        // it null or empty.
        if(TextUtils.isEmpty(mSdkPlacementId)) {
            mSdkPlacementId = mCustomEvent.sdkPlacementId(info);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    public DGAdInfo getAdInfo() {
        if(mAdInfo == null) mAdInfo = DGAdInfo.build(this);
        return mAdInfo;
    }

    public DGAdRewardedInterstitialCustomEvent getCustomEvent() {
        return mCustomEvent;
    }

    /**
     * The global adapter reads the global listener, which it holds only weakly.
     */
    public DGAdRewardedInterstitialAdapterListener getListener() {
        // Every callback below resolves its listener through here. Events on the global adapter
        // therefore reach the static weak listener, and events on any other adapter reach that
        // adapter's own mListener.
        return this == sAdapter ? getGlobalAdListener() : mListener;
    }

    public void setListener(DGAdRewardedInterstitialAdapterListener listener) {
        mListener = listener;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void show() {
        DGAdAssert.checkUiThread();

        // The global adapter is installed as the custom event class's global listener whenever
        // that listener reads null, including after it was collected. A listener that is already
        // set is left in place.
        if(DGAdRewardedInterstitialCustomEvent.getGlobalAdListener() == null) {
            DGAdRewardedInterstitialCustomEvent.setGlobalAdListener(getGlobalAdapter());
        }
        // Without a custom event, for example after invalidate, nothing is shown and only an error
        // naming the platform is logged.
        if(mCustomEvent != null) mCustomEvent.show();
        else DGAdLog.e("DGAdRewardedInterstitialAdapter: mCustomEvent == null! %s", mPlatformId);
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void loadAd() {
        DGAdAssert.checkUiThread();

        // An invalidated adapter has no custom event to call, so it reports INTERNAL_ERROR through
        // the normal failure path instead of loading.
        if(isInvalidated()) {
            DGAdLog.e("Try to loadAd on invalidated state!");
            onRewardedInterstitialLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }

        // Reset so that the success callback for this load is reported once.
        mLoaded = false;
        try {
            mCustomEvent.loadAd(DGAdUtils.getContext(), this, getInfo());
        }
        catch (Exception e) {
            // An exception from the custom event becomes a failure callback instead of propagating
            // to the caller.
            DGAdSetting.recordException(e);
            onRewardedInterstitialLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void notifyWin(DGAdBidResult result) {
        if(mCustomEvent != null) mCustomEvent.notifyWin(result);
    }

    @Override
    public void notifyLoss(DGAdBidResult result) {
        if(mCustomEvent != null) mCustomEvent.notifyLoss(result);
    }

    //------------------------------------------------------------------------------------------------------------------
    // DGAdAdapter methods
    @Override
    public boolean isExpired() {
        if(mCustomEvent != null) return mCustomEvent.isExpired();
        // With no custom event left, the adapter counts as expired.
        return true;
    }

    @Override
    public boolean isInvalidated() {
        // invalidate nulls mCustomEvent, so a null custom event alone marks the adapter invalid.
        return super.isInvalidated() || mCustomEvent == null;
    }

    @Override
    public void invalidate() {
        DGAdAssert.checkUiThread();

        if(mCustomEvent != null) {
            try {
                mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdSetting.recordException(e);
            }
        }
        // Cleared even when onInvalidate throws, so later calls see the adapter as invalid and
        // expired.
        mCustomEvent = null;
        super.invalidate();
    }

    //------------------------------------------------------------------------------------------------------------------
    // DGAdRewardedInterstitialCustomEventListener methods
    @Override
    public void onRewardedInterstitialLoadSuccess() {
        final DGAdRewardedInterstitialAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Repeated success callbacks within one load are ignored until loadAd resets
                // mLoaded.
                if(!mLoaded) {
                    mLoaded = true;
                    if(mCustomEvent != null) {
                        setBid(mCustomEvent.getBid());
                    }
                    else if(getPlatformId() != null) {
                        DGAdSetting.recordException(getPlatformId());
                    }
                    DGAdAdapter.onAdapterDidLoad(self);
                    // The listener is looked up when the runnable runs, not when the callback
                    // arrives. A listener set in between is the one notified.
                    DGAdRewardedInterstitialAdapterListener listener = getListener();
                    if(listener != null) listener.onRewardedInterstitialLoadSuccess(self);
                }
            }
        });
    }

    @Override
    public void onRewardedInterstitialLoadFailure(final DGAdErrorCode errorCode) {
        final DGAdRewardedInterstitialAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Failures are not filtered by mLoaded; each one reaches the static hook and the
                // listener.
                DGAdAdapter.onAdapterDidFailWithError(self, errorCode);
                DGAdRewardedInterstitialAdapterListener listener = getListener();
                if(listener != null) listener.onRewardedInterstitialLoadFailure(self, errorCode);
            }
        });
    }

    @Override
    public void onRewardedInterstitialStarted() {
        final DGAdRewardedInterstitialAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Playback events change no adapter state. They only forward to whichever listener
                // getListener resolves, and are dropped silently when it is null.
                DGAdRewardedInterstitialAdapterListener listener = getListener();
                if(listener != null) listener.onRewardedInterstitialStarted(self);
            }
        });
    }

    @Override
    public void onRewardedInterstitialPlaybackError(final DGAdErrorCode errorCode) {
        final DGAdRewardedInterstitialAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DGAdRewardedInterstitialAdapterListener listener = getListener();
                // The error code captured from the custom event is passed through unchanged.
                if(listener != null) listener.onRewardedInterstitialPlaybackError(self, errorCode);
            }
        });
    }

    @Override
    public void onRewardedInterstitialClicked() {
        final DGAdRewardedInterstitialAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DGAdRewardedInterstitialAdapterListener listener = getListener();
                if(listener != null) listener.onRewardedInterstitialClicked(self);
            }
        });
    }

    @Override
    public void onRewardedInterstitialClosed() {
        final DGAdRewardedInterstitialAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DGAdRewardedInterstitialAdapterListener listener = getListener();
                // For the global adapter, a listener that has been collected means that close and
                // reward events are lost without any log.
                if(listener != null) listener.onRewardedInterstitialClosed(self);
            }
        });
    }

    @Override
    public void onRewardedInterstitialCompleted() {
        final DGAdRewardedInterstitialAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DGAdRewardedInterstitialAdapterListener listener = getListener();
                if(listener != null) listener.onRewardedInterstitialCompleted(self);
            }
        });
    }

    @Override
    public void onRewardedInterstitialExpired() {
        final DGAdRewardedInterstitialAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DGAdRewardedInterstitialAdapterListener listener = getListener();
                // Expiry is only forwarded; isExpired still asks the custom event directly.
                if(listener != null) listener.onRewardedInterstitialExpired(self);
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    private static DGAdRewardedInterstitialAdapter getGlobalAdapter() {
        // Built with the protected no-argument constructor, so it gets no custom event from the
        // factory and no mListener.
        if(sAdapter == null) sAdapter = new DGAdRewardedInterstitialAdapter();
        return sAdapter;
    }

    public static void UpdateGlobalAdapter(DGAdRewardedInterstitialAdapter adapter) {
        // A null adapter is rejected with a log, and the global adapter keeps whatever it held
        // before.
        if(adapter == null) {
            DGAdLog.e("UpdateGlobalAdapter is null!");
            return;
        }
        // Creates the global adapter first if needed, then copies the given adapter's state into
        // it through assign.
        getGlobalAdapter().assign(adapter);
    }

    //------------------------------------------------------------------------------------------------------------------
    public static DGAdRewardedInterstitialAdapterListener getGlobalAdListener() {
        // Returns null when no listener was ever set, when it was cleared, or when its referent
        // has been collected.
        if(sAdListener == null) return null;
        return sAdListener.get();
    }

    public static void setGlobalAdListener(DGAdRewardedInterstitialAdapterListener listener) {
        // Setting the same listener again is a no-op; otherwise a fresh WeakReference replaces the
        // old one.
        if(getGlobalAdListener() == listener) return;

        // Passing null drops the reference, so the global adapter then notifies nobody.
        if(listener == null) sAdListener = null;
        else sAdListener = new WeakReference<>(listener);
    }
}
