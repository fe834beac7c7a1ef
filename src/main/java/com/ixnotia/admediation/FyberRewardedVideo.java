/*
 * Adapts the Fyber (Inneractive) SDK to the mediation layer's rewarded video custom event.
 * loadRewardedVideo checks context and extras, initializes DGFyber if needed, then creates a spot
 * with a fullscreen unit controller and requests an ad, with this object receiving the request
 * result. show attaches reward and display listeners to the selected controller and displays it on
 * the stored context, translating SDK events into started, clicked, completed and closed
 * callbacks. onInvalidate tears down the controller and spot and clears the fields that isReady
 * and show depend on.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

import java.util.Map;

public class FyberRewardedVideo extends DGAdRewardedVideoCustomEvent implements InneractiveAdSpot.RequestListener {
    /**
     * Context saved on load and cast to Activity in show; cleared by onInvalidate.
     */
    private Context mContext;
    /**
     * Placement id of the current request, either the fixed test spot or the server value;
     * sdkPlacementId returns it once set.
     */
    private String mSpotId;
    /**
     * Spot for the current load, null before loading and after onInvalidate.
     */
    private InneractiveAdSpot mSpot;

    @Override
    public String sdkPlacementId(Map<String, Object> s2sExtras) {
        // Returns the id chosen by the last load when it is non-empty, otherwise the placement id
        // from the extras, or null if that key is missing.
        if (mSpotId != null && !mSpotId.isEmpty())
            return mSpotId;

        if (s2sExtras.containsKey("platform_placement_id"))
            return (String)s2sExtras.get("platform_placement_id");
        else
            return null;
    }

    @Override
    public void loadRewardedVideo(Context context, DGAdRewardedVideoCustomEventListener adListener, Map<String, Object> serverExtras) {
        mContext = context;
        setAdListener(adListener);
        // Both failure reasons are logged independently, then one configuration error is reported
        // and the method returns before any SDK call.
        if (null == mContext || !DGFyber.extrasAreValid(serverExtras)) {
            if (null == mContext)
                DGAdLog.e("FyberRewardedVideo context is null!");
            if (!DGFyber.extrasAreValid(serverExtras))
                DGAdLog.e("FyberRewardedVideo extras invalid:%s", serverExtras.toString());
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        String appID = (String)serverExtras.get("platform_app_id");
        // In test mode the server placement is ignored in favour of a fixed test spot; the app id
        // is still read from the extras.
        if (DGAdSetting.isTestAdModel())
            mSpotId = "233472";
        else
            mSpotId = (String)serverExtras.get("platform_placement_id");

        // DGFyber is initialized only when it reports it has not been, so later loads do not pass
        // their app id.
        if (!DGFyber.wasInitialized())
            DGFyber.init(context, appID);

        // Controller and listener must be in place before requestAd so the outcome reaches
        // onInneractiveSuccessfulAdRequest or onInneractiveFailedAdRequest.
        mSpot = InneractiveAdSpotManager.get().createSpot();
        InneractiveFullscreenUnitController controller = new InneractiveFullscreenUnitController();
        mSpot.addUnitController(controller);
        mSpot.setRequestListener(this);
        InneractiveAdRequest request = new InneractiveAdRequest(mSpotId);
        mSpot.requestAd(request);
    }

    @Override
    public boolean isReady() {
        // False when no spot exists, so calls before load or after onInvalidate are covered.
        return (null != mSpot) && mSpot.isReady();
    }

    @Override
    public void show() {
        // When nothing is ready the caller gets a playback error with VIDEO_NOT_AVAILABLE and no
        // ad is shown.
        if (!isReady()) {
            DGAdLog.e("FyberRewardedVideo show: ad is not ready!");
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
            return;
        }

        // The controller added during load is normally returned here; a fresh one is added only if
        // the spot returns none.
        InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) mSpot.getSelectedUnitController();
        if (null == controller) {
            controller = new InneractiveFullscreenUnitController();
            mSpot.addUnitController(controller);
        }

        // The SDK's reward event is what marks the video as completed for the mediation listener.
        controller.setRewardedListener(new InneractiveFullScreenAdRewardedListener() {
            @Override
            public void onAdRewarded(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberRewardedVideo onAdRewarded:%s", mSpotId);
                if (getAdListener() != null)
                    getAdListener().onRewardedVideoCompleted();
            }
        });
        // Impression is reported as playback started, click as clicked and dismissal as closed;
        // the other events are only logged.
        controller.setEventsListener(new InneractiveFullscreenAdEventsListener() {
            @Override
            public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberRewardedVideo onAdImpression:%s", mSpotId);
                if (getAdListener() != null)
                    getAdListener().onRewardedVideoStarted();
            }

            @Override
            public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberRewardedVideo onAdClicked:%s", mSpotId);
                if (getAdListener() != null)
                    getAdListener().onRewardedVideoClicked();
            }

            @Override
            public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberRewardedVideo onAdWillOpenExternalApp:%s", mSpotId);
            }

            @Override
            public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                DGAdLog.d("FyberRewardedVideo onAdEnteredErrorState:%s", adDisplayError);
            }

            @Override
            public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberRewardedVideo onAdWillCloseInternalBrowser:%s", mSpotId);
            }

            @Override
            public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberRewardedVideo onAdDismissed:%s", mSpotId);
                if (getAdListener() != null)
                    getAdListener().onRewardedVideoClosed();
            }
        });
        // Listeners are registered before show so early events are caught; the cast requires the
        // load context to be an Activity.
        controller.show((Activity) mContext);
    }

    @Override
    public void onInvalidate() {
        // With the adapter listener cleared first, any callback during teardown finds it null and
        // does nothing.
        setAdListener(null);
        if (null != mSpot) {
            // The listeners are detached and the controller removed before it is destroyed, then
            // the spot is released; nulling the fields afterwards makes isReady false.
            InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) mSpot.getSelectedUnitController();
            if (null != controller) {
                controller.setEventsListener(null);
                controller.setRewardedListener(null);
                mSpot.removeUnitController(controller);
                controller.destroy();
            }
            mSpot.setRequestListener(null);
            mSpot.destroy();
        }
        mSpot = null;
        mContext = null;
    }

    @Override
    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
        DGAdLog.d("FyberRewardedVideo onInneractiveSuccessfulAdRequest:%s", mSpotId);
        // If the spot was already cleared by onInvalidate the load is reported as an internal
        // error rather than a success.
        if (null == mSpot) {
            DGAdLog.e("FyberRewardedVideo null == mSpot");
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadSuccess();
        }
    }

    @Override
    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
        DGAdLog.d("FyberRewardedVideo onInneractiveFailedAdRequest:%s", inneractiveErrorCode);
        if (getAdListener() != null) {
            // The SDK error code is mapped through DGFyber.convert before reaching the listener.
            getAdListener().onRewardedVideoLoadFailure(DGFyber.convert(inneractiveErrorCode));
        }
    }
}
