/*
 * Adapts a Fyber Inneractive ad spot to the mediation layer's banner events. loadBanner validates
 * the context and extras, initialises the Fyber SDK if needed, creates a spot with an ad-view unit
 * controller, and requests an ad with this object as request listener. On success, the response
 * handler wires impression and click events, inflates a banner layout, binds it to the controller
 * and hands the view to the listener. On failure, the Inneractive code is converted by DGFyber.
 * mSpot, mAdView and mContext are shared between these steps and onInvalidate, which tears them
 * down.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.supports.R;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

import java.util.Map;

public class FyberBanner extends DGAdBannerCustomEvent implements InneractiveAdSpot.RequestListener {

    /**
     * Spot id sent with the request; in test-ad mode a fixed id replaces the configured one.
     */
    private String mSpotId = null;
    private Context mContext = null;
    private InneractiveAdSpot mSpot = null;
    private LinearLayout mAdView = null;

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // An id stored by a load is preferred; otherwise it is read from extras under the
        // placement key, which needs non-null extras, or null is returned.
        if (mSpotId != null && !mSpotId.isEmpty()) {
            return mSpotId;
        }
        if (extras.containsKey("platform_placement_id")) {
            return (String)extras.get("platform_placement_id");
        }
        return null;
    }

    @Override
    public void loadBanner(Context context, DGAdBannerCustomEventListener eventListener, Map<String, Object> serverExtras) {
        mContext = context;
        // The listener is stored before validation because the failure path at the end calls it
        // without a null check.
        setAdListener(eventListener);

        if (mContext != null && DGFyber.extrasAreValid(serverExtras)) {
            String appId = (String)serverExtras.get("platform_app_id");
            // Test-ad mode swaps in a fixed spot id, so the configured placement is not requested.
            if (DGAdSetting.isTestAdModel()) {
                mSpotId = "233470";
            } else {
                mSpotId = (String) serverExtras.get("platform_placement_id");
            }

            // Initialisation runs only while DGFyber reports it has not happened, so several
            // banners share one init.
            if(!DGFyber.wasInitialized()) {
                DGFyber.init(context, appId);
            }

            // The ad-view controller is attached before the request so the spot can select it for
            // the response, where it is read back via getSelectedUnitController.
            mSpot = InneractiveAdSpotManager.get().createSpot();
            InneractiveAdViewUnitController controller = new InneractiveAdViewUnitController();
            mSpot.addUnitController(controller);
            mSpot.setRequestListener(this);

            InneractiveAdRequest request = new InneractiveAdRequest(mSpotId);
            mSpot.requestAd(request);
            return;
        }

        // Each failed condition is logged on its own before one configuration error is reported.
        if (mContext == null) {
            DGAdLog.e("FyberBanner context is null!");
        }
        if (!DGFyber.extrasAreValid(serverExtras)) {
            DGAdLog.e("FyberBanner extras invalid:%s",serverExtras.toString());
        }

        getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
    }

    @Override
    public void onInvalidate() {
        // Teardown goes from the inside out: events listener, view binding and controller first,
        // then the request listener, the view's parent and the spot.
        setAdListener(null);
        if (mSpot != null) {
            InneractiveAdViewUnitController controller = (InneractiveAdViewUnitController)mSpot.getSelectedUnitController();
            if (controller != null) {
                // Controller teardown has its own try block, so an exception there still lets the
                // spot be released below.
                try {
                    controller.setEventsListener(null);
                    if (mAdView != null) {
                        controller.unbindView(mAdView);
                    }
                    mSpot.removeUnitController(controller);
                    controller.destroy();
                } catch (Exception e) {
                    DGAdLog.e("Exception: FyberBanner onInvalidate1:" + e.getLocalizedMessage());
                }
            }
            try {
                mSpot.setRequestListener(null);
                if (mAdView != null) {
                    // The view is detached from its parent before the spot is destroyed; mAdView
                    // and mSpot are nulled only if the calls before them did not throw.
                    DGAdUtils.removeView(mAdView);
                    mAdView = null;
                }
                mSpot.destroy();
                mSpot = null;
            } catch (Exception e) {
                DGAdLog.e("Exception: FyberBanner onInvalidate2:" + e.getLocalizedMessage());
            }
        }
        // Clearing the context also makes a late success callback take the null guard in
        // onInneractiveSuccessfulAdRequest.
        mContext =  null;
    }

    @Override
    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
        DGAdLog.d("FyberBanner onInneractiveSuccessfulAdRequest:%s",mSpotId);
        // A response arriving after onInvalidate finds mSpot or mContext null and is reported as
        // an internal error instead of building a view.
        if (mSpot == null || mContext == null) {
            DGAdLog.e("FyberBanner null == mSpot || null == mContext");
            if (getAdListener() != null) {
                getAdListener().onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
            }
            return;
        }

        if (!mSpot.isReady()) {
            DGAdLog.e("FyberBanner mSpot is not ready!");
            if (getAdListener() != null) {
                getAdListener().onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
            }
            return;
        }

        // The controller added in loadBanner is normally the selected one; if none is selected, a
        // new controller is added so there is one to bind the view to.
        InneractiveAdViewUnitController unitController = (InneractiveAdViewUnitController)mSpot.getSelectedUnitController();
        if (unitController == null) {
            unitController = new InneractiveAdViewUnitController();
            mSpot.addUnitController(unitController);
        }

        // Only impressions and clicks are forwarded to the listener; browser, external-app and
        // error-state events are only logged, and resize events are ignored.
        unitController.setEventsListener(new InneractiveAdViewEventsListener() {

            @Override
            public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberBanner: onAdImpression:%s",mSpotId);
                if (getAdListener() != null) {
                    getAdListener().onBannerImpression();
                }
            }

            @Override
            public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberBanner: onAdClicked:%s",mSpotId);
                if (getAdListener() != null) {
                    getAdListener().onBannerClicked();
                }
            }

            @Override
            public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberBanner: onAdWillCloseInternalBrowser:%s",mSpotId);
            }

            @Override
            public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberBanner: onAdWillOpenExternalApp:%s",mSpotId);
            }

            @Override
            public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                DGAdLog.e("FyberBanner: onAdEnteredErrorState:%s",mSpotId);
            }

            @Override
            public void onAdExpanded(InneractiveAdSpot inAdView) {
            }

            @Override
            public void onAdResized(InneractiveAdSpot inAdView) {
            }

            @Override
            public void onAdCollapsed(InneractiveAdSpot inAdView) {
            }
        });

        // The layout is inflated without a parent so the listener can attach the returned view
        // itself; its root must be a LinearLayout or the cast throws.
        mAdView = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.fyber_banner,null);
        if (mAdView == null) {
            DGAdLog.e("FyberBanner mAdView == null!");
            if (getAdListener() != null) {
                getAdListener().onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
            }
            return;
        }

        // Binding happens before onBannerLoaded, so the listener receives a view already attached
        // to the spot's controller.
        unitController.bindView(mAdView);
        if (getAdListener() != null) {
            getAdListener().onBannerLoaded(mAdView);
        }
    }

    @Override
    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
        DGAdLog.d("FyberBanner onInneractiveFailedAdRequest:%s",inneractiveErrorCode);
        // The Inneractive error code is mapped to a mediation error code by DGFyber.convert.
        if (getAdListener() != null) {
            getAdListener().onBannerFailed(DGFyber.convert(inneractiveErrorCode));
        }
    }
}
