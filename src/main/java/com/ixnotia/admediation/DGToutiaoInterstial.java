/*
 * Adapts the Toutiao full-screen video ad to the mediation layer's interstitial events.
 * loadInterstitial checks the context and server extras, initialises the shared DGToutiao helper
 * with the app id, and requests an ad with this object as the load listener.
 * onFullScreenVideoAdLoad or onError then reports the outcome. The loaded ad held in mInterstitial
 * is the shared state: isReady, showInterstitial, getBid, notifyWin and notifyLoss all depend on
 * it, so they only work between a successful load and onInvalidate. showInterstitial attaches the
 * interaction listener just before showing the ad.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.ixnotia.admediation.bidding.DGAdBid;
import com.ixnotia.admediation.bidding.DGAdBidResult;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGToutiaoInterstial extends DGAdInterstitialCustomEvent implements TTAdNative.FullScreenVideoAdListener {

    private Context mContext = null;
    private String mPlacementId = null;
    private TTFullScreenVideoAd mInterstitial = null;
    /**
     * Bid converted from the loaded ad's media extra info, kept after the first non-null
     * conversion.
     */
    private DGAdBid bid = null;


    @Override
    public DGAdBid getBid() {
        // Before a load, mInterstitial is null, so this returns null and a later call tries again;
        // after a non-null conversion the cached bid is returned without re-reading the ad.
        if (bid == null) {
            if (mInterstitial != null) {
                bid = DGToutiao.toBid(mInterstitial.getMediaExtraInfo());
            }
        }
        return bid;
    }

    @Override
    public void notifyWin(DGAdBidResult result) {
        // Win and loss reports need both a result and a loaded ad; otherwise the state assertion
        // fires and nothing is sent to the SDK.
        if (result == null || mInterstitial == null) {
            DGAdAssert.checkState(false);
            return;
        }
        mInterstitial.win(result.getPrice());
    }

    @Override
    public void notifyLoss(DGAdBidResult result) {
        if (result == null || mInterstitial == null) {
            DGAdAssert.checkState(false);
            return;
        }
        mInterstitial.loss(result.getPrice(),result.getMessage(),result.getBidder());
    }

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // A placement id stored by a previous load wins. Otherwise it is read from extras, which
        // must then be non-null, and null is returned when the key is absent.
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        if (extras.containsKey("platform_slot_id")) {
            return (String)extras.get("platform_slot_id");
        }
        return null;
    }

    @Override
    public void loadInterstitial(Context context, DGAdInterstitialCustomEventListener eventListener, Map<String, Object> serverExtras) {
        // The listener is set before any check so the configuration failure at the end can be
        // delivered; that final call does not null-check it.
        setAdListener(eventListener);
        mContext = context;

        if (mContext != null && DGToutiao.isValid(serverExtras)) {
            String appId = (String)serverExtras.get("platform_app_id");
            mPlacementId = (String)serverExtras.get("platform_slot_id");

            DGToutiao.init(mContext, appId);

            // The slot carries only the placement id, orientation and accepted image size; the
            // result arrives asynchronously through onFullScreenVideoAdLoad or onError.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(mPlacementId) //广告位id
                    .setOrientation(1)
                    .setImageAcceptedSize(500,500)
                    .build();
            DGAdLog.d("DGToutiaoInterstial loadFullScreenVideoAd:%s",mPlacementId);
            DGToutiao.getAdNative().loadFullScreenVideoAd(adSlot, this);
            return;
        }

        // Each failed condition is logged separately, so the log shows every reason the load was
        // rejected before a single configuration error is reported.
        if (mContext == null) {
            DGAdLog.e("DGToutiaoInterstial context is null!");
        }
        if (!DGToutiao.isValid(serverExtras)) {
            DGAdLog.e("DGToutiaoInterstial extras invalid:%s",serverExtras.toString());
        }
        getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
    }

    @Override
    public boolean isReady() {
        return mInterstitial != null;
    }

    @Override
    public void showInterstitial() {
        // The interaction listener is attached only at show time, so display callbacks use
        // whatever listener is current then.
        if (isReady()) {

            mInterstitial.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                @Override
                public void onAdShow() {
                    DGAdLog.d("DGToutiaoInterstial FullVideoAd show");
                    if (getAdListener() != null) {
                        getAdListener().onInterstitialShown();
                    }
                }

                @Override
                public void onAdVideoBarClick() {
                    DGAdLog.d("DGToutiaoInterstial FullVideoAd bar click");
                    if (getAdListener() != null) {
                        getAdListener().onInterstitialClicked();
                    }
                }

                @Override
                public void onAdClose() {
                    DGAdLog.d("DGToutiaoInterstial FullVideoAd close");
                    if (getAdListener() != null) {
                        getAdListener().onInterstitialDismissed();
                    }
                }

                // Completion and skip are only logged; for the listener, the close callback alone
                // ends the ad.
                @Override
                public void onVideoComplete() {
                    DGAdLog.d("DGToutiaoInterstial FullVideoAd complete");
                }


                @Override
                public void onSkippedVideo() {
                    DGAdLog.d("DGToutiaoInterstial FullVideoAd skipped");
                }
            });

            // The context passed to loadInterstitial must be an Activity here, otherwise this cast
            // throws ClassCastException.
            mInterstitial.showFullScreenVideoAd((Activity)mContext);
        } else {
            // With no loaded ad, the caller is told the interstitial was dismissed rather than
            // failed, which ends its show flow.
            if (getAdListener() != null) {
                getAdListener().onInterstitialDismissed();
            }
        }
    }

    @Override
    public void onInvalidate() {
        // Detaching the interaction listener stops SDK display callbacks from reaching this
        // adapter. Clearing the ad makes isReady false and sends later win or loss notices to the
        // assertion branch.
        setAdListener(null);
        mContext = null;
        if (mInterstitial != null) {
            mInterstitial.setFullScreenVideoAdInteractionListener(null);
            mInterstitial = null;
        }
    }

    @Override
    public void onError(int code, String message) {
        // The SDK's integer code is mapped to a mediation error code by DGToutiao.getErrorCode.
        DGAdLog.d("DGToutiaoInterstial onError:%s,code=%d",message,code);
        if (getAdListener() != null) {
            getAdListener().onInterstitialFailed(DGToutiao.getErrorCode(code));
        }
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
        DGAdLog.d("DGToutiaoInterstial onFullScreenVideoAdLoad bid: %s",ad.getMediaExtraInfo());
        // The ad is stored before the listener is told, so a listener that calls isReady or
        // showInterstitial from onInterstitialLoaded finds it ready.
        mInterstitial = ad;
        if (getAdListener() != null) {
            getAdListener().onInterstitialLoaded();
        }
    }

    @Override
    public void onFullScreenVideoCached() {
        // Cache completion changes no state; readiness was already reported when the ad object
        // arrived.
        DGAdLog.d("DGToutiaoInterstial onFullScreenVideoCached");
    }

}
