/*
 * Wraps a platform-specific native-ad custom event, built by a factory from the adapter's
 * platform, and relays its load outcome to the mediation layer and an optional listener. loadAd
 * runs on the UI thread and forwards the info map to the custom event. The custom event then calls
 * onNativeAdLoaded or onNativeAdFailed, and each of these moves to the UI thread, notifies
 * DGAdAdapter's static hooks and then the listener. invalidate releases the custom event and the
 * stored ad; after that, loadAd reports INTERNAL_ERROR instead of loading. Bid win and loss
 * notices pass straight through to the custom event.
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
import com.ixnotia.admediation.event.DGAdNativeCustomEvent;
import com.ixnotia.admediation.factory.DGAdNativeFactory;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

@SuppressWarnings("unused")
public class DGAdNativeAdapter
        extends DGAdAdapter
        implements DGAdNativeCustomEvent.DGAdNativeCustomEventListener
{
    //------------------------------------------------------------------------------------------------------------------
    public interface DGAdNativeAdapterListener
    {
        void onNativeAdLoaded(DGAdNativeAdapter adapter, DGAdNativeAd nativeAd);
        void onNativeAdFailed(DGAdNativeAdapter adapter, DGAdErrorCode errorCode);
    }

    //------------------------------------------------------------------------------------------------------------------
    private DGAdInfo mAdInfo = null;
    // Interfaces with third party custom event class
    private DGAdNativeCustomEvent mCustomEvent = null;
    private DGAdNativeAdapterListener mListener = null;
    /**
     * Latest ad handed over by the custom event. It is replaced on every load callback, including
     * a repeated one, and cleared by invalidate.
     */
    private DGAdNativeAd mNativeAd = null;

    //------------------------------------------------------------------------------------------------------------------
    public DGAdNativeAdapter(String id, Map<String, Object> info, DGAdType type) {
        this(id, info, type, null/*listener*/);
    }
    public DGAdNativeAdapter(String id, Map<String, Object> info, DGAdType type, DGAdNativeAdapterListener listener) {
        super(id, info, type);

        mListener = listener;
        mCustomEvent = DGAdNativeFactory.buildCustomEvent(getPlatform());
        mCustomEvent.setAdListener(this);

        // Native adapters are never singletons here, whereas the rewarded adapter asks its custom
        // event.
        mIsSingleton = false;
        // A placement id already set by the superclass is kept; only when it is null or empty does
        // the custom event extract one from the info map.
        if(TextUtils.isEmpty(mSdkPlacementId)) {
            mSdkPlacementId = mCustomEvent.sdkPlacementId(info);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    public DGAdInfo getAdInfo() {
        // Built once and cached, so every native ad tagged by this adapter shares the same
        // DGAdInfo instance.
        if(mAdInfo == null) mAdInfo = DGAdInfo.build(this);
        return mAdInfo;
    }

    public DGAdNativeAdapterListener getListener() {
        return mListener;
    }
    public void setListener(DGAdNativeAdapterListener listener) {
        mListener = listener;
    }
    public DGAdNativeAd getNativeAd() {
        return mNativeAd;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void loadAd() {
        DGAdAssert.checkUiThread();

        if(isInvalidated()) {
            DGAdLog.e("Try to loadAd on invalidated state!");
            onNativeAdFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }

        // Reset before each load so that the next success callback counts as the first for this
        // load and is reported once.
        mLoaded = false;
        try {
            mCustomEvent.loadNativeAd(DGAdUtils.getContext(), this, getInfo());
        }
        catch (Exception e) {
            // An exception from the custom event is recorded and turned into a failure callback,
            // so the caller hears INTERNAL_ERROR instead of the exception.
            DGAdSetting.recordException(e);
            onNativeAdFailed(DGAdErrorCode.INTERNAL_ERROR);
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
        // With no custom event, for example after invalidate, the adapter counts as expired.
        return true;
    }

    @Override
    public boolean isInvalidated() {
        // invalidate nulls mCustomEvent, so a missing custom event alone is enough to mark the
        // adapter invalid.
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
        // Nulled even when onInvalidate throws, so the adapter stays invalid after a failed
        // teardown.
        mCustomEvent = null;
        mNativeAd = null;
        super.invalidate();
    }

    //------------------------------------------------------------------------------------------------------------------
    // DGAdNativeCustomEventListener methods
    @Override
    public void onNativeAdLoaded(final DGAdNativeAd nativeAd) {
        final DGAdNativeAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The ad is stored and tagged before the mLoaded check. A second success callback
                // therefore replaces the ad but sends no second notification.
                mNativeAd = nativeAd;
                mNativeAd.setAdInfo(getAdInfo());
                if(!mLoaded) {
                    mLoaded = true;
                    if(mCustomEvent != null) {
                        setBid(mCustomEvent.getBid());
                    }
                    else if(getPlatformId() != null) {
                        DGAdSetting.recordException(getPlatformId());
                    }
                    DGAdAdapter.onAdapterDidLoad(self);
                    if(mListener != null) mListener.onNativeAdLoaded(self, nativeAd);
                }
            }
        });
    }

    @Override
    public void onNativeAdFailed(final DGAdErrorCode errorCode) {
        final DGAdNativeAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Not guarded by mLoaded, so every failure callback reaches both the static hook
                // and the listener.
                DGAdAdapter.onAdapterDidFailWithError(self, errorCode);
                if(mListener != null) mListener.onNativeAdFailed(self, errorCode);
            }
        });
    }
}
