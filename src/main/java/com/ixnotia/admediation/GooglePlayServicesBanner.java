/*
 * Loads an AdMob banner into an AdView sized to the requested width and height, and relays its
 * events to the mediation listener. loadBanner checks the context and extras and picks an AdSize
 * through calculateAdSize, failing with a configuration error when none fits. It then tears down
 * any previous view, builds a new AdView whose listener forwards load, failure, impression and
 * open events, and requests an ad. A successful load hands the AdView itself to the listener.
 * onInvalidate clears the listener and destroys the view. The adaptive size is cached in a static
 * field shared by every banner instance.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.os.Bundle;

import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Map;

public class GooglePlayServicesBanner extends DGAdBannerCustomEvent {

    /**
     * Extras key for the ad unit id; adWidth and adHeight must be present as well.
     */
    public static final String UNIT_ID_KEY = "platform_id";

    private String mUnitId = null;
    /**
     * Owned by this adapter: each load replaces it, and cleanAdView detaches, removes and destroys
     * it.
     */
    private AdView mAdView = null;

    @Override
    public void loadBanner(Context context, DGAdBannerCustomEventListener listener, Map<String, Object> extras) {

        setAdListener(listener);

        if ((context != null) && extrasAreValid(extras)) {

            mUnitId = (String)extras.get(UNIT_ID_KEY);
            // Both size values must be non-null Integers, since they are unboxed into ints here.
            int adWidth = (Integer)extras.get("adWidth");
            int adHeight = (Integer)extras.get("adHeight");

            AdSize bannerSize = calculateAdSize(context, adWidth, adHeight);
            // Null means no size fits, e.g. 800x90 with adaptive banners off exceeds even
            // LEADERBOARD's 728 width.
            if (bannerSize == null) {
                getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
                return;
            }
            //Initialize the SDK before loading ads.
            Supports.checkGooglePlayInit(context);

            // The old view is torn down before a new one is created, so its listener cannot report
            // into this load.
            cleanAdView();

            mAdView = new AdView(context);

            mAdView.setAdUnitId(mUnitId);

            DGAdLog.d("GooglePlayServicesBanner unitId=%s", mAdView.getAdUnitId());

            mAdView.setAdSize(bannerSize);

            // Events reach the mediation listener only while it is set; after onInvalidate the
            // null checks skip forwarding.
            mAdView.setAdListener(new AdListener() {

                @Override
                public void onAdClicked() {
                    DGAdLog.d("GooglePlayServicesBanner onAdClicked");
                }

                @Override
                public void onAdClosed() {
                    DGAdLog.v("GooglePlayServicesBanner onAdClosed");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError code) {
                    DGAdLog.v("GooglePlayServicesBanner onAdFailedToLoad:%s", code);
                    if (getAdListener() != null) {
                        // The SDK error code is converted through ConvertError.fromAdmob before it
                        // is reported.
                        getAdListener().onBannerFailed(ConvertError.fromAdmob(code.getCode()));
                    }
                }

                @Override
                public void onAdImpression() {
                    DGAdLog.d("GooglePlayServicesBanner onAdImpression");
                    if (getAdListener() != null) {
                        getAdListener().onBannerImpression();
                    }
                }

                @Override
                public void onAdOpened() {
                    DGAdLog.v("GooglePlayServicesBanner onAdOpened");
                    if (getAdListener() != null) {
                        // Opening the ad's overlay is what the mediation layer receives as a
                        // click.
                        getAdListener().onBannerClicked();
                    }
                }

                @Override
                public void onAdLoaded() {
                    DGAdLog.v("GooglePlayServicesBanner onAdLoaded");

                    if (getAdListener() != null) {
                        // The listener receives the AdView itself and is responsible for placing
                        // it.
                        getAdListener().onBannerLoaded(mAdView);
                    }
                }
            });

            // Report no fill if the ads SDK is missing classes at load time
            try {
                DGAdLog.v("GooglePlayServicesBanner loadAd");

                // A fixed privacy string is sent to AdMobAdapter under the "IABUSPrivacy_String"
                // key with every banner request.
                final Bundle bundle = new Bundle();
                bundle.putString("IABUSPrivacy_String", "1YNN");

                AdRequest.Builder builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle);
                mAdView.loadAd(builder.build());

            } catch (java.lang.NoClassDefFoundError e) {
                getAdListener().onBannerFailed(DGAdErrorCode.NO_FILL);
            }

        } else {
            // Both checks are logged independently before a single configuration error is
            // reported.
            if (context == null) {
                DGAdLog.e("GooglePlayServicesBanner context is null!");
            }

            if (!extrasAreValid(extras)) {
                DGAdLog.e("GooglePlayServicesBanner extras invalid:%s", extras.toString());
            }

            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    private boolean extrasAreValid(Map<String, Object> extras) {
        // Only the presence of the three keys is checked; their values' types are not.
        return extras.containsKey(UNIT_ID_KEY) && extras.containsKey("adWidth") && extras.containsKey("adHeight");
    }

    @Override
    public void onInvalidate() {
        mUnitId = null;
        setAdListener(null);
        // cleanAdView runs after the listener is cleared, so nothing is forwarded while the view
        // is destroyed.
        cleanAdView();
    }

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // The id from the last load is preferred; if it is null or empty the extras are used, and
        // null is returned if they lack it too.
        if ((mUnitId != null) && !mUnitId.isEmpty()) {
            return mUnitId;
        }

        if (extras.containsKey(UNIT_ID_KEY)) {
            return (String)extras.get(UNIT_ID_KEY);
        }

        return null;
    }

    /**
     * Static, so the adaptive size computed for the first banner is reused by every instance;
     * later screen changes do not recompute it.
     */
    private static AdSize sAdSize = null;

    /**
     * An exact 300x250 request always gets MEDIUM_RECTANGLE, even with adaptive banners on.
     * Otherwise the result is the cached adaptive size or the first fixed size that fits.
     */
    private AdSize calculateAdSize(Context context, int adWidth, int adHeight) {

        if ((adWidth == AdSize.MEDIUM_RECTANGLE.getWidth()) && (adHeight == AdSize.MEDIUM_RECTANGLE.getHeight())) {
            return AdSize.MEDIUM_RECTANGLE;
        }

        if (DGAdUtils.isAdmobAdaptiveBannerOn()) {
            // Adaptive size is computed once from the shorter screen side
            if (sAdSize == null) {
                // Using the shorter side keeps the width the same across orientations, e.g. a
                // 412x915 dp screen yields 412 in portrait and landscape.
                sAdSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(context
                        , Math.min(DGAdDips.screenWidthAsIntDips(context), DGAdDips.screenHeightAsIntDips(context)));
            }

            return sAdSize;

        } else {
            AdSize s = null;

            // Sizes are tried in this order and the first that fits wins. For example, 320x50
            // gives BANNER. 300x60 gives MEDIUM_RECTANGLE rather than FULL_BANNER, because
            // MEDIUM_RECTANGLE is checked first. 400x60 fails BANNER and MEDIUM_RECTANGLE on width
            // and lands on FULL_BANNER (468x60).
            if ((adWidth <= AdSize.BANNER.getWidth()) && (adHeight <= AdSize.BANNER.getHeight())) {
                s = AdSize.BANNER;
            } else if ((adWidth <= AdSize.MEDIUM_RECTANGLE.getWidth()) && (adHeight <= AdSize.MEDIUM_RECTANGLE.getHeight())) {
                s = AdSize.MEDIUM_RECTANGLE;
            } else if ((adWidth <= AdSize.FULL_BANNER.getWidth()) && (adHeight <= AdSize.FULL_BANNER.getHeight())) {
                s = AdSize.FULL_BANNER;
            } else if ((adWidth <= AdSize.LEADERBOARD.getWidth()) && (adHeight <= AdSize.LEADERBOARD.getHeight())) {
                s = AdSize.LEADERBOARD;
            }

            return s;
        }
    }

    private void cleanAdView() {
        if (mAdView != null) {
            // The listener is detached first so that no callback fires while the view is being
            // removed and destroyed.
            mAdView.setAdListener(null);
            DGAdUtils.removeView(mAdView);
            mAdView.destroy();
            // Nulling the field lets a second call, from onInvalidate or the next load, do
            // nothing.
            mAdView = null;
        }
    }
}
