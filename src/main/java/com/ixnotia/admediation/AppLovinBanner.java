/*
 * Adapts the AppLovin banner SDK to the mediation layer's banner custom event. loadBanner checks
 * the context and extras, initializes the SDK through AppLovinRouter, builds an AppLovinAdView
 * sized from the requested height, and wires its display, click and fullscreen callbacks to the
 * mediation listener. It then asks the router to load an ad for the placement id. The class is
 * itself the load listener: adReceived renders the ad into the view and reports it loaded, and
 * failedToReceiveAd maps the SDK code to a mediation error. onInvalidate drops the listener and
 * destroys the view, after which the null checks silence late callbacks.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewDisplayErrorCode;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class AppLovinBanner extends DGAdBannerCustomEvent implements AppLovinAdLoadListener {

    /**
     * Extras key holding the AppLovin zone id; loading needs both this key and "adHeight".
     */
    private static final String PLACEMENT_ID_KEY = "platform_id";
    /**
     * Set by loadBanner once the extras pass validation; used as the zone id for the router
     * request and preferred by sdkPlacementId.
     */
    private String mPlacementId;

    private AppLovinAdView mAdView;

    /**
     * Only checks that the keys are present; the values can still be null or of another type.
     */
    private boolean extrasAreValid(final Map<String, Object> extras) {
        return extras.containsKey(PLACEMENT_ID_KEY) && extras.containsKey("adHeight");
    }

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // Returns the id stored by an earlier loadBanner first; before that it falls back to the
        // extras value, and to null when the key is absent.
        if (null != mPlacementId && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        if (extras.containsKey(PLACEMENT_ID_KEY)) {
            return (String) extras.get(PLACEMENT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadBanner(final Context context,
                           final DGAdBannerCustomEventListener customEventBannerListener,
                           final Map<String, Object> localExtras) {
        // The listener is stored before validation so the configuration failure below can be
        // reported through getAdListener().
        setAdListener(customEventBannerListener);
        if (context == null || !extrasAreValid(localExtras)) {
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mPlacementId = (String) localExtras.get(PLACEMENT_ID_KEY);
        // The cast requires an Integer value; another type throws ClassCastException, and a null
        // value throws NullPointerException on unboxing.
        int height = (Integer) localExtras.get("adHeight");
        // initSdk must run before getSdk, which returns the instance initSdk stores; repeat calls
        // return at once.
        AppLovinRouter.initSdk(context);
        final AppLovinAdSize adSize = calculateAdSize(height);
        mAdView = new AppLovinAdView(AppLovinRouter.getSdk(), adSize, context);

        mAdView.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(final AppLovinAd ad) {
                DGAdLog.d("AppLovinBanner: adDisplayed:%s", ad.getZoneId());
                // These listener null checks let callbacks that arrive after onInvalidate pass
                // without effect.
                if (null != getAdListener()) {
                    getAdListener().onBannerImpression();
                }
            }

            @Override
            public void adHidden(final AppLovinAd ad) {
                DGAdLog.d("AppLovinBanner: adHidden:%s", ad.getZoneId());
            }
        });

        mAdView.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(final AppLovinAd ad) {
                DGAdLog.d("AppLovinBanner: adClicked:%s", ad.getZoneId());
                if (null != getAdListener()) {
                    getAdListener().onBannerClicked();
                }
            }
        });

        mAdView.setAdViewEventListener(new AppLovinAdViewEventListener() {
            @Override
            public void adOpenedFullscreen(final AppLovinAd ad, final AppLovinAdView adView) {
                if (null != getAdListener()) {
                    getAdListener().onBannerExpanded();
                }
            }

            @Override
            public void adClosedFullscreen(final AppLovinAd ad, final AppLovinAdView adView) {
                if (null != getAdListener()) {
                    getAdListener().onBannerCollapsed();
                }
            }

            @Override
            public void adFailedToDisplay(final AppLovinAd ad, final AppLovinAdView adView,
                                          final AppLovinAdViewDisplayErrorCode code) {
            }

            @Override
            public void adLeftApplication(final AppLovinAd ad, final AppLovinAdView adView) {
            }
        });

        // An ad the router already holds for this zone is delivered to adReceived synchronously,
        // before this method returns.
        AppLovinRouter.loadNextAdForZoneIdentifier(mPlacementId, context, this);
    }

    @Override
    public void onInvalidate() {
        // Clearing the listener first makes every later SDK callback skip its report.
        setAdListener(null);
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    /**
     * Heights of 90 or more pick LEADER and anything less picks BANNER, so 90 gives LEADER and 50
     * gives BANNER.
     */
    private AppLovinAdSize calculateAdSize(int height) {
        final AppLovinAdSize matchedAdSize;
        if (height >= 90) {
            matchedAdSize = AppLovinAdSize.LEADER;
        } else {
            matchedAdSize = AppLovinAdSize.BANNER;
        }
        return matchedAdSize;
    }

    @Override
    public void adReceived(final AppLovinAd ad) {
        DGAdLog.d("AppLovinBanner: adReceived:%s",ad.getZoneId());
        if (null != getAdListener()) {
            // If onInvalidate destroyed the view before the ad arrived, both checks fail and the
            // ad is neither rendered nor reported.
            if (mAdView != null) {
                mAdView.renderAd(ad);
                getAdListener().onBannerLoaded(mAdView);
            }
        }
    }

    @Override
    public void failedToReceiveAd(final int errorCode) {
        DGAdLog.d("AppLovinBanner: failedToReceiveAd:%d",errorCode);
        if (null != getAdListener()) {
            // The router maps the numeric SDK code onto DGAdErrorCode, and codes it does not list
            // become UNSPECIFIED.
            getAdListener().onBannerFailed(AppLovinRouter.getErrorCode(errorCode));
        }
    }

}
