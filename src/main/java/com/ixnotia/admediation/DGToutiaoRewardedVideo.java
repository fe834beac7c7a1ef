/*
 * Adapts the Toutiao rewarded video ad to the mediation layer's rewarded video events, following
 * the same load, show, bid and teardown sequence as the interstitial adapter. loadRewardedVideo
 * validates the context and server extras, initialises DGToutiao and requests an ad with this
 * object as the load listener. onRewardVideoAdLoad stores the ad in mRewardedVideo, which isReady,
 * show, getBid, notifyWin and notifyLoss all rely on. Display callbacks and load errors fall back
 * to a global listener when the per-load listener is null, and only log when neither exists.
 * Reward verification results are logged, not forwarded.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.ixnotia.admediation.bidding.DGAdBid;
import com.ixnotia.admediation.bidding.DGAdBidResult;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGToutiaoRewardedVideo extends DGAdRewardedVideoCustomEvent implements TTAdNative.RewardVideoAdListener
{
    private Context mContext = null;
    private String mPlacementId = null;
    private TTRewardVideoAd mRewardedVideo = null;
    /**
     * Bid converted from the loaded ad's media extra info; once set it is returned as is.
     */
    private DGAdBid bid = null;


    @Override
    public DGAdBid getBid() {
        // A call before the ad loads returns null and leaves the cache empty, so a later call
        // converts again.
        if (bid == null) {
            if (mRewardedVideo != null) {
                bid = DGToutiao.toBid(mRewardedVideo.getMediaExtraInfo());
            }
        }
        return bid;
    }

    @Override
    public void notifyWin(DGAdBidResult result) {
        // Both the result and a loaded ad are required; otherwise the state assertion fires and
        // the SDK gets no win or loss notice.
        if (result == null || mRewardedVideo == null) {
            DGAdAssert.checkState(false);
            return;
        }
        mRewardedVideo.win(result.getPrice());
    }

    @Override
    public void notifyLoss(DGAdBidResult result) {
        if (result == null || mRewardedVideo == null) {
            DGAdAssert.checkState(false);
            return;
        }
        mRewardedVideo.loss(result.getPrice(),result.getMessage(),result.getBidder());
    }

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // The id stored at load time takes precedence; otherwise the slot id comes from extras,
        // which must be non-null in that case, or null when the key is missing.
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        if (extras.containsKey("platform_slot_id")) {
            return (String)extras.get("platform_slot_id");
        }
        return null;
    }

    @Override
    public void loadRewardedVideo(Context context,
            DGAdRewardedVideoCustomEventListener eventListener,
            Map<String, Object> serverExtras) {
        // The listener is stored first because the configuration-failure path at the end calls it
        // without a null check.
        setAdListener(eventListener);
        mContext = context;

        if (mContext != null && DGToutiao.isValid(serverExtras)) {
            String appId = (String)serverExtras.get("platform_app_id");
            mPlacementId = (String)serverExtras.get("platform_slot_id");

            DGToutiao.init(mContext, appId);

            // Besides the placement id, orientation and image size, this slot sets an empty user
            // id.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(mPlacementId) //广告位id
                    .setOrientation(1)
                    .setImageAcceptedSize(500,500)
                    .setUserID("")
                    .build();
            DGAdLog.d("DGToutiaoRewardedVideo loadFullScreenVideoAd:%s",mPlacementId);
            // The outcome arrives later on this object through onRewardVideoAdLoad or onError.
            DGToutiao.getAdNative().loadRewardVideoAd(adSlot,this);
            return;
        }

        // Both checks are logged independently so every reason for rejection is recorded before
        // one configuration error is sent.
        if (mContext == null) {
            DGAdLog.e("DGToutiaoRewardedVideo context is null!");
        }
        if (!DGToutiao.isValid(serverExtras)) {
            DGAdLog.e("DGToutiaoRewardedVideo extras invalid:%s",serverExtras.toString());
        }
        getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
    }

    @Override
    public boolean isReady() {
        return mRewardedVideo != null;
    }

    @Override
    public void show() {
        // The interaction listener is set only when showing, replacing any listener from an
        // earlier show.
        if (isReady()) {

            mRewardedVideo.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                // Each display callback prefers the listener set at load, then the global
                // listener, and logs an error if both are null. This lets events still reach the
                // app after the per-load listener has been cleared.
                @Override
                public void onAdShow() {
                    DGAdLog.d("DGToutiaoRewardedVideo onAdShow");
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoStarted();
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoStarted();
                    } else {
                        DGAdLog.e("DGToutiaoRewardedVideo onAdShow not call！");
                    }
                }

                @Override
                public void onAdVideoBarClick() {
                    DGAdLog.d("DGToutiaoRewardedVideo onAdVideoBarClick");
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoClicked();
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoClicked();
                    } else {
                        DGAdLog.e("DGToutiaoRewardedVideo onAdVideoBarClick not call！");
                    }
                }

                @Override
                public void onAdClose() {
                    DGAdLog.d("DGToutiaoRewardedVideo onAdClose");
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoClosed();
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoClosed();
                    } else {
                        DGAdLog.e("DGToutiaoRewardedVideo onAdClose not call！");
                    }
                }

                @Override
                public void onVideoComplete() {
                    DGAdLog.d("DGToutiaoRewardedVideo onVideoComplete");
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoCompleted();
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoCompleted();
                    } else {
                        DGAdLog.e("DGToutiaoRewardedVideo onVideoComplete not call！");
                    }
                }

                @Override
                public void onVideoError() {
                    // Playback failure is always reported as VIDEO_PLAYBACK_ERROR, since this
                    // callback carries no code to map.
                    DGAdLog.e("DGToutiaoRewardedVideo onVideoError");
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
                    } else {
                        DGAdLog.e("DGToutiaoRewardedVideo onVideoError not call！");
                    }
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode,String errorMsg) {
                    // Only whether rewardName is empty decides the log level. The rewardVerify
                    // flag and the amount are not read, and no reward event is sent to either
                    // listener.
                    if (!TextUtils.isEmpty(rewardName)) {
                        DGAdLog.d("DGToutiaoRewardedVideo onRewardVerify");
                    } else {
                        DGAdLog.e("DGToutiaoRewardedVideo onRewardVerify errorCode:%d",errorCode);
                    }
                }

                // A skip is only logged; the listener still learns the ad ended through onAdClose.
                @Override
                public void onSkippedVideo() {
                    DGAdLog.d("DGToutiaoRewardedVideo onSkippedVideo");
                }

            });

            // The context given to loadRewardedVideo must be an Activity, or this cast throws
            // ClassCastException.
            mRewardedVideo.showRewardVideoAd((Activity)mContext);
        } else {
            // Without a loaded ad, show reports VIDEO_NOT_AVAILABLE as a playback error, and only
            // to the per-load listener, with no global fallback.
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        // Detaching the interaction listener and dropping the ad makes isReady false and routes
        // later win or loss calls to the assertion branch.
        setAdListener(null);
        mContext = null;
        if (mRewardedVideo != null) {
            mRewardedVideo.setRewardAdInteractionListener(null);
            mRewardedVideo = null;
        }
    }

    @Override
    public void onError(int code, String message) {
        // Load errors are mapped through DGToutiao.getErrorCode and also fall back to the global
        // listener.
        DGAdLog.d("DGToutiaoRewardedVideo onError:%s,code=%d",message,code);
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadFailure(DGToutiao.getErrorCode(code));
        } else if (getGlobalAdListener() != null) {
            getGlobalAdListener().onRewardedVideoLoadFailure(DGToutiao.getErrorCode(code));
        } else {
            DGAdLog.e("DGToutiaoRewardedVideo onError not call！");
        }
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
        DGAdLog.d("DGToutiaoRewardedVideo onRewardVideoAdLoad bid: %s",ad.getMediaExtraInfo());
        // The ad is stored before notifying so a listener that shows from
        // onRewardedVideoLoadSuccess finds it ready; success goes only to the per-load listener.
        mRewardedVideo = ad;
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadSuccess();
        }
    }

    @Override
    public void onRewardVideoCached() {
        // Cache completion changes no state; the load was already reported when the ad object
        // arrived.
        DGAdLog.d("DGToutiaoRewardedVideo onRewardVideoCached");
    }
}
