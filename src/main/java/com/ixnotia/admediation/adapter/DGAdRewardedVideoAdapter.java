/*
 * Wraps one platform's rewarded-video custom event. The constructor gets the event from the
 * factory for the adapter's platform and registers itself as its listener; loadAd and show then
 * drive the event. Each event callback is posted to the UI thread and passed on to the adapter's
 * listener, with the adapter as the argument. A fill or a failure also updates DGAdAdapter's
 * shared counters for the SDK placement id. Besides the per-ad instances there is one lazily built
 * global adapter with no event of its own: UpdateGlobalAdapter copies an ad's base state into it,
 * show installs it as the event class's global listener when none is set, and it forwards to a
 * weakly held global listener.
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
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.factory.DGAdRewardedVideoFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.lang.ref.WeakReference;
import java.util.Map;

@SuppressWarnings("unused")
public class DGAdRewardedVideoAdapter
        extends DGAdAdapter
        implements DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener
{
    /**
     * Held weakly, so once nothing else keeps the listener alive, getGlobalAdListener yields null
     * and the global adapter's callbacks are dropped without notice.
     */
    private static WeakReference<DGAdRewardedVideoAdapterListener> sAdListener;
    /**
     * Created with the no-argument constructor, so it has no custom event and its isInvalidated
     * reports true; it only carries state copied in by UpdateGlobalAdapter.
     */
    private static DGAdRewardedVideoAdapter sAdapter;

    //------------------------------------------------------------------------------------------------------------------
    public interface DGAdRewardedVideoAdapterListener
    {
        void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter adapter);
        void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode);
        void onRewardedVideoStarted(DGAdRewardedVideoAdapter adapter);
        void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode);
        void onRewardedVideoClicked(DGAdRewardedVideoAdapter adapter);
        void onRewardedVideoClosed(DGAdRewardedVideoAdapter adapter);
        void onRewardedVideoCompleted(DGAdRewardedVideoAdapter adapter);
        void onRewardedVideoExpired(DGAdRewardedVideoAdapter adapter);
    }

    //------------------------------------------------------------------------------------------------------------------
    private DGAdInfo mAdInfo = null;
    // Interfaces with third party custom event class
    private DGAdRewardedVideoCustomEvent mCustomEvent = null;
    /**
     * Used by per-ad adapters; the global adapter reads the global listener instead.
     */
    private DGAdRewardedVideoAdapterListener mListener = null;

    //------------------------------------------------------------------------------------------------------------------
    protected DGAdRewardedVideoAdapter() {
    }

    /**
     * Extras that already give an SDK placement id keep it, and only an empty one is asked of the
     * custom event. The factory's event must be non-null here, since setAdListener is called on it
     * at once.
     */
    public DGAdRewardedVideoAdapter(String id, Map<String, Object> info, DGAdType type, DGAdRewardedVideoAdapterListener listener) {
        super(id, info, type);

        mListener = listener;
        mCustomEvent = DGAdRewardedVideoFactory.buildCustomEvent(getPlatform());
        mCustomEvent.setAdListener(this);

        mIsSingleton = mCustomEvent.isSingleton();
        if(TextUtils.isEmpty(mSdkPlacementId)) {
            mSdkPlacementId = mCustomEvent.sdkPlacementId(info);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    public DGAdInfo getAdInfo() {
        // Built once and kept; DGAdInfo reads this adapter on every call, so it reflects a later
        // bid or assign.
        if(mAdInfo == null) mAdInfo = DGAdInfo.build(this);
        return mAdInfo;
    }

    /**
     * The global adapter reads the global listener, which it holds only weakly.
     */
    public DGAdRewardedVideoAdapterListener getListener() {
        return this == sAdapter ? getGlobalAdListener() : mListener;
    }

    public void setListener(DGAdRewardedVideoAdapterListener listener) {
        mListener = listener;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void show() {
        DGAdAssert.checkUiThread();

        // The global adapter is set only when the event class has no global listener yet, so one
        // already registered is left in place.
        if(DGAdRewardedVideoCustomEvent.getGlobalAdListener() == null) {
            DGAdRewardedVideoCustomEvent.setGlobalAdListener(getGlobalAdapter());
        }
        if(mCustomEvent != null) mCustomEvent.show();
        else DGAdLog.e("DGAdRewardedVideoAdapter: mCustomEvent == null! %s", mPlatformId);
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void loadAd() {
        DGAdAssert.checkUiThread();

        // An invalidated adapter, the global one included, answers through the normal failure
        // path, which is posted to the UI thread and counts toward freezing its placement id.
        if(isInvalidated()) {
            DGAdLog.e("Try to loadAd on invalidated state!");
            onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }

        // Reset before each load so that the success guard reports one fill per load, even if the
        // event calls back twice.
        mLoaded = false;
        try {
            mCustomEvent.loadRewardedVideo(DGAdUtils.getContext(), this, getInfo());
        }
        catch (Exception e) {
            // A throwing SDK call is recorded and turned into an INTERNAL_ERROR failure instead of
            // escaping to the caller.
            DGAdSetting.recordException(e);
            onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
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
        // With no event, as after invalidate, the ad counts as expired.
        if(mCustomEvent != null) return mCustomEvent.isExpired();
        return true;
    }

    @Override
    public boolean isInvalidated() {
        return super.isInvalidated() || mCustomEvent == null;
    }

    @Override
    public void invalidate() {
        DGAdAssert.checkUiThread();

        // Errors from the event's own teardown are recorded and swallowed, so the event is still
        // dropped and the base flag still set; after that, loads fail and isExpired reads true.
        if(mCustomEvent != null) {
            try {
                mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdSetting.recordException(e);
            }
        }
        mCustomEvent = null;
        super.invalidate();
    }

    //------------------------------------------------------------------------------------------------------------------
    // DGAdRewardedVideoCustomEventListener methods
    @Override
    public void onRewardedVideoLoadSuccess() {
        final DGAdRewardedVideoAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(!mLoaded) {
                    mLoaded = true;
                    if(mCustomEvent != null) {
                        // The event's bid becomes this ad's price through getPrice; with no bid,
                        // the floor eCPM given to setFloorEcpm is used.
                        setBid(mCustomEvent.getBid());
                    }
                    else if(getPlatformId() != null) {
                        // The event is gone when the adapter was invalidated before this posted
                        // task ran; in that case only the platform id is recorded.
                        DGAdSetting.recordException(getPlatformId());
                    }
                    // Clears the id's run of unfilled loads and any freeze before the listener
                    // hears of the fill.
                    DGAdAdapter.onAdapterDidLoad(self);
                    DGAdRewardedVideoAdapterListener listener = getListener();
                    if(listener != null) listener.onRewardedVideoLoadSuccess(self);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoLoadFailure(final DGAdErrorCode errorCode) {
        final DGAdRewardedVideoAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Counted before the listener is told. With setFrozenReqNums(3) and
                // setFrozenMs(30000), the third failure in a row freezes the id for 30 s and
                // restarts the count at 0; a fill clears both.
                DGAdAdapter.onAdapterDidFailWithError(self, errorCode);
                DGAdRewardedVideoAdapterListener listener = getListener();
                if(listener != null) listener.onRewardedVideoLoadFailure(self, errorCode);
            }
        });
    }

    @Override
    public void onRewardedVideoStarted() {
        final DGAdRewardedVideoAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DGAdRewardedVideoAdapterListener listener = getListener();
                if(listener != null) listener.onRewardedVideoStarted(self);
            }
        });
    }

    @Override
    public void onRewardedVideoPlaybackError(final DGAdErrorCode errorCode) {
        final DGAdRewardedVideoAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DGAdRewardedVideoAdapterListener listener = getListener();
                if(listener != null) listener.onRewardedVideoPlaybackError(self, errorCode);
            }
        });
    }

    @Override
    public void onRewardedVideoClicked() {
        final DGAdRewardedVideoAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DGAdRewardedVideoAdapterListener listener = getListener();
                if(listener != null) listener.onRewardedVideoClicked(self);
            }
        });
    }

    @Override
    public void onRewardedVideoClosed() {
        final DGAdRewardedVideoAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DGAdRewardedVideoAdapterListener listener = getListener();
                if(listener != null) listener.onRewardedVideoClosed(self);
            }
        });
    }

    @Override
    public void onRewardedVideoCompleted() {
        final DGAdRewardedVideoAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DGAdRewardedVideoAdapterListener listener = getListener();
                if(listener != null) listener.onRewardedVideoCompleted(self);
            }
        });
    }

    @Override
    public void onRewardedVideoExpired() {
        final DGAdRewardedVideoAdapter self = this;

        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DGAdRewardedVideoAdapterListener listener = getListener();
                if(listener != null) listener.onRewardedVideoExpired(self);
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    private static DGAdRewardedVideoAdapter getGlobalAdapter() {
        // Built on first use; show and UpdateGlobalAdapter share this one instance.
        if(sAdapter == null) sAdapter = new DGAdRewardedVideoAdapter();
        return sAdapter;
    }

    public static void UpdateGlobalAdapter(DGAdRewardedVideoAdapter adapter) {
        if(adapter == null) {
            DGAdLog.e("UpdateGlobalAdapter is null!");
            return;
        }
        // Copies base state only, through assign, so the global adapter keeps its own listener.
        // DGAdInfo built from it then describes the given ad.
        getGlobalAdapter().assign(adapter);
    }

    //------------------------------------------------------------------------------------------------------------------
    public static DGAdRewardedVideoAdapterListener getGlobalAdListener() {
        if(sAdListener == null) return null;
        return sAdListener.get();
    }

    public static void setGlobalAdListener(DGAdRewardedVideoAdapterListener listener) {
        // Setting the same listener again keeps the existing reference; null clears it rather than
        // wrapping null.
        if(getGlobalAdListener() == listener) return;

        if(listener == null) sAdListener = null;
        else sAdListener = new WeakReference<>(listener);
    }
}
