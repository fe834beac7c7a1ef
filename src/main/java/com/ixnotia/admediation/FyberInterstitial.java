/*
 * Adapts the Fyber (Inneractive) SDK to the mediation layer's interstitial custom event.
 * loadInterstitial checks the context and server extras, initializes DGFyber if needed, creates an
 * ad spot with a fullscreen unit controller and requests an ad with this object as request
 * listener, whose callbacks report loaded or failed to the adapter listener. showInterstitial then
 * attaches event and reward listeners to the spot's selected controller and shows it on the stored
 * context, so a load must come first. onInvalidate detaches the listeners, destroys the controller
 * and spot, and clears the shared mSpot and mContext fields.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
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

public class FyberInterstitial extends DGAdInterstitialCustomEvent implements InneractiveAdSpot.RequestListener {
    /**
     * Context passed to loadInterstitial; showInterstitial casts it to Activity and onInvalidate
     * clears it.
     */
    private Context mContext;
    /**
     * Placement id used for the request, set on load from the test id or the extras, and preferred
     * by sdkPlacementId once non-empty.
     */
    private String mSpotId;
    /**
     * Spot created on each load; it is null before the first load and after onInvalidate, which
     * isReady and the success callback both check.
     */
    private InneractiveAdSpot mSpot;

    @Override
    public String sdkPlacementId(Map<String, Object> s2sExtras) {
        // An id already chosen by a load wins over the extras, so in test mode the fixed test id
        // is what gets reported.
        if (mSpotId != null && !mSpotId.isEmpty())
            return mSpotId;

        // Before any load, falls back to the server-side placement key, and returns null when that
        // key is absent.
        if (s2sExtras.containsKey("platform_placement_id"))
            return (String)s2sExtras.get("platform_placement_id");
        else
            return null;
    }

    @Override
    public void loadInterstitial(Context context, DGAdInterstitialCustomEventListener adListener, Map<String, Object> serverExtras) {
        mContext = context;
        setAdListener(adListener);
        // Each condition is checked again below so both problems can be logged, then a single
        // configuration error is reported and no spot is created.
        if (null == mContext || !DGFyber.extrasAreValid(serverExtras)) {
            if (null == mContext)
                DGAdLog.e("FyberInterstitial context is null!");
            if (!DGFyber.extrasAreValid(serverExtras))
                DGAdLog.e("FyberInterstitial extras invalid:%s", serverExtras.toString());
            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        String appID = (String)serverExtras.get("platform_app_id");
        // Test mode replaces only the placement id with a fixed test spot; the app id still comes
        // from the extras.
        if (DGAdSetting.isTestAdModel())
            mSpotId = "233471";
        else
            mSpotId = (String)serverExtras.get("platform_placement_id");

        // Initialization is skipped once DGFyber reports it already ran, so the app id of the load
        // that first reaches this point is the one used.
        if (!DGFyber.wasInitialized())
            DGFyber.init(context, appID);

        // The controller and request listener are attached before requestAd so the result reaches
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
        // Short-circuits to false before a load and after onInvalidate; otherwise the SDK spot's
        // own readiness decides.
        return (null != mSpot) && mSpot.isReady();
    }

    @Override
    public void showInterstitial() {
        // When no ad is ready nothing is shown and the listener receives a dismissal callback.
        if (!isReady()) {
            DGAdLog.e("FyberInterstitial showInterstitial: ad is not ready!");
            if (getAdListener() != null) {
                getAdListener().onInterstitialDismissed();
            }
            return;
        }

        // Reuses the controller added during load; a new one is added only if the spot returns
        // none.
        InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) mSpot.getSelectedUnitController();
        if (null == controller) {
            controller = new InneractiveFullscreenUnitController();
            mSpot.addUnitController(controller);
        }

        // Rewards are only logged here; of the display events, impression maps to shown, click to
        // clicked and dismissal to dismissed, and the rest are only logged.
        controller.setRewardedListener(new InneractiveFullScreenAdRewardedListener() {
            @Override
            public void onAdRewarded(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberInterstitial onAdRewarded:%s", mSpotId);
            }
        });
        controller.setEventsListener(new InneractiveFullscreenAdEventsListener() {
            @Override
            public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberInterstitial onAdImpression:%s", mSpotId);
                if (getAdListener() != null)
                    getAdListener().onInterstitialShown();
            }

            @Override
            public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberInterstitial onAdClicked:%s", mSpotId);
                if (getAdListener() != null)
                    getAdListener().onInterstitialClicked();
            }

            @Override
            public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberInterstitial onAdWillOpenExternalApp:%s", mSpotId);
            }

            @Override
            public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                DGAdLog.e("FyberInterstitial onAdEnteredErrorState:%s", adDisplayError);
            }

            @Override
            public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberInterstitial onAdWillCloseInternalBrowser:%s", mSpotId);
            }

            @Override
            public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberInterstitial onAdDismissed:%s", mSpotId);
                if (getAdListener() != null)
                    getAdListener().onInterstitialDismissed();
            }
        });

        // Listeners are attached before show so the impression is not missed; the cast requires
        // the context given to loadInterstitial to be an Activity.
        controller.show((Activity) mContext);
    }

    @Override
    public void onInvalidate() {
        // Clearing the adapter listener first makes every guarded callback that arrives during
        // teardown a no-op.
        setAdListener(null);
        if (null != mSpot) {
            // Listeners are removed and the controller detached before it is destroyed, then the
            // spot is released; nulling the fields afterwards makes isReady return false.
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
        DGAdLog.d("FyberInterstitial onInneractiveSuccessfulAdRequest:%s", mSpotId);
        // A null spot means onInvalidate already cleared it, so the result is reported as an
        // internal error instead of a load.
        if (null == mSpot) {
            DGAdLog.e("FyberInterstitial null == mSpot");
            if (getAdListener() != null) {
                getAdListener().onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        if (getAdListener() != null) {
            getAdListener().onInterstitialLoaded();
        }
    }

    @Override
    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
        DGAdLog.d("FyberInterstitial onInneractiveFailedAdRequest:%s", inneractiveErrorCode);
        if (getAdListener() != null) {
            // DGFyber.convert translates the SDK error code into the mediation error code.
            getAdListener().onInterstitialFailed(DGFyber.convert(inneractiveErrorCode));
        }
    }
}
