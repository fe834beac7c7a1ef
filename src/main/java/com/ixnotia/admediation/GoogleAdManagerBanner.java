/*
 * Loads Google Ad Manager banners for the mediation layer. loadBanner validates the unit id and
 * size extras, picks an AdSize with calculateAdSize, calls the Google Play setup check, replaces
 * any earlier view through cleanAdView, and loads a request carrying a network extras bundle. An
 * AdListener forwards load, failure, impression and open to the adapter listener, with open
 * reported as a click. onInvalidate clears the unit id and listener and destroys the view, while
 * the adaptive size stays cached in a static field shared by all instances.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.Map;

/**
 * Ad Manager Banner
 */
public class GoogleAdManagerBanner extends DGAdBannerCustomEvent {

    /**
     * Server extras key holding the ad unit id; also read by sdkPlacementId before any load.
     */
    public static final String UNIT_ID_KEY = "platform_id";

    /**
     * Adaptive banner size, computed the first time it is needed and then reused by every
     * instance; nothing in this class recomputes it.
     */
    private static AdSize sAdSize;

    /**
     * View from the latest load; cleanAdView detaches and destroys it before a replacement is
     * made.
     */
    private AdManagerAdView mAdView = null;
    private String mUnitId = null;

    @Override
    public String sdkPlacementId(Map<String, Object> s2sExtras) {
        if (mUnitId != null && !mUnitId.isEmpty())
            return mUnitId;

        if (s2sExtras.containsKey(UNIT_ID_KEY))
            return (String)s2sExtras.get(UNIT_ID_KEY);
        else
            return null;
    }

    @Override
    public void loadBanner(final Context context, final DGAdBannerCustomEventListener adListener, final Map<String, Object> serverExtras) {

        setAdListener(adListener);
        // Missing context or keys are each logged, then reported as one configuration error before
        // any view is built.
        if (context == null || !extrasAreValid(serverExtras)) {
            if (context == null)
                DGAdLog.e("GoogleAdManagerBanner context is null!");
            if (!extrasAreValid(serverExtras))
                DGAdLog.e("GoogleAdManagerBanner extras invalid:%s", serverExtras.toString());
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mUnitId = (String)serverExtras.get(UNIT_ID_KEY);
        // The width and height extras are cast to Integer and unboxed; a null size means the
        // request fits no supported format.
        AdSize size = calculateAdSize(context,
                (Integer)serverExtras.get("adWidth"), (Integer)serverExtras.get("adHeight"));
        if (size == null) {
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        Supports.checkGooglePlayInit(context);

        // Destroying any earlier view first means repeated loads keep at most one live view per
        // instance.
        cleanAdView();
        mAdView = new AdManagerAdView(context);
        mAdView.setAdUnitId(mUnitId);
        DGAdLog.d("GoogleAdManagerBanner unitId=%s", mAdView.getAdUnitId());

        mAdView.setAdSize(size);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                DGAdLog.v("GoogleAdManagerBanner onAdLoaded");

                if (getAdListener() != null) {
                    // The view itself is handed to the listener so the caller can place it in its
                    // layout.
                    getAdListener().onBannerLoaded(mAdView);
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                DGAdLog.v("GoogleAdManagerBanner onAdFailedToLoad:%s", loadAdError);

                if (getAdListener() != null) {
                    // ConvertError.fromAdmob maps the Google error code to the mediation error
                    // code.
                    DGAdErrorCode errorCode = ConvertError.fromAdmob(loadAdError.getCode());
                    getAdListener().onBannerFailed(errorCode);
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                DGAdLog.d("GoogleAdManagerBanner onAdClicked");
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();

                if (getAdListener() != null) {
                    getAdListener().onBannerImpression();
                }
            }

            // Opening the ad is what is reported upward as a click; onAdClicked above only logs.
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                DGAdLog.v("GoogleAdManagerBanner onAdOpened");

                if (getAdListener() != null) {
                    getAdListener().onBannerClicked();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                DGAdLog.v("GoogleAdManagerBanner onAdClosed");
            }
        });

        try {
            DGAdLog.v("GoogleAdManagerBanner loadAd");
            Bundle extras = new Bundle();
            // Adds a fixed privacy string to the extras bundle that is attached to the request for
            // AdMobAdapter.
            extras.putString("IABUSPrivacy_String", "1YNN");

            AdManagerAdRequest.Builder builder =
                    new AdManagerAdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);

            mAdView.loadAd(builder.build());
        } catch (NoClassDefFoundError e) {
            getAdListener().onBannerFailed(DGAdErrorCode.NO_FILL);
        }
    }

    /**
     * Checks only that the three keys are present, not their types or values.
     */
    private boolean extrasAreValid(Map<String, Object> serverExtras) {
        return (serverExtras.containsKey(UNIT_ID_KEY) &&
                serverExtras.containsKey("adWidth") &&
                serverExtras.containsKey("adHeight"));
    }

    /**
     * The listener is removed first so the old view's callbacks no longer reach the adapter; the
     * view is also removed from its parent before destroy.
     */
    private void cleanAdView() {
        if (null != mAdView) {
            mAdView.setAdListener(null);
            DGAdUtils.removeView(mAdView);
            mAdView.destroy();
        }
        mAdView = null;
    }

    /**
     * An exact 300x250 request always gets a medium rectangle, even with adaptive banners on.
     * Otherwise adaptive mode wins; if it is off, the first format that contains the request is
     * chosen, e.g. 320x50 gives BANNER, 400x60 gives FULL_BANNER, and 300x300 fits none and gives
     * null.
     */
    private AdSize calculateAdSize(Context context, final int width, final int height) {
        if (width == AdSize.MEDIUM_RECTANGLE.getWidth() && height == AdSize.MEDIUM_RECTANGLE.getHeight()) {
            return AdSize.MEDIUM_RECTANGLE;
        }

        if (DGAdUtils.isAdmobAdaptiveBannerOn()) {
            if (null == sAdSize) {
                // Uses the smaller screen side so the adaptive width suits portrait whichever way
                // the device is held when it is first computed.
                int windowWidth = Math.min(DGAdDips.screenWidthAsIntDips(context), DGAdDips.screenHeightAsIntDips(context));
                sAdSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(context, windowWidth);
            }
            return sAdSize;
        }

        // Formats are tried smallest first, so a request that fits several gets the smallest one
        // that contains it.
        if (width <= AdSize.BANNER.getWidth() && height <= AdSize.BANNER.getHeight()) {
            return AdSize.BANNER;
        } else if (width <= AdSize.MEDIUM_RECTANGLE.getWidth() && height <= AdSize.MEDIUM_RECTANGLE.getHeight()) {
            return AdSize.MEDIUM_RECTANGLE;
        } else if (width <= AdSize.FULL_BANNER.getWidth() && height <= AdSize.FULL_BANNER.getHeight()) {
            return AdSize.FULL_BANNER;
        } else if (width <= AdSize.LEADERBOARD.getWidth() && height <= AdSize.LEADERBOARD.getHeight()) {
            return AdSize.LEADERBOARD;
        }

        // Null is turned into a configuration error by loadBanner.
        return null;
    }

    @Override
    public void onInvalidate() {
        // Clearing the unit id makes sdkPlacementId fall back to the extras again.
        mUnitId = null;
        setAdListener(null);
        cleanAdView();
    }
}
