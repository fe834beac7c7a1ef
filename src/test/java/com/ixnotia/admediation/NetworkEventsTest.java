/*
 * Exercises the ad events that the banner, interstitial, rewarded and splash factories build for
 * each DGAdPlatform, checking the listener calls that an EventRecorder collects. Each test loads
 * with a map from extras and then calls idle so that callbacks posted to the main looper arrive.
 * It then shows the ad and fires the SDK's own listener, read back from the on-screen ad or
 * controller. Shared state such as TTAdSdk's config, the Fyber app id, the Chartboost singleton
 * and DGAdUtils' country code carries between loads, so later asserts in a test depend on earlier
 * calls. The last test pins the error paths and the mappings from SDK codes to mediation codes.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinAdView;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTBiddingAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.chartboost.sdk.Privacy.model.GDPR;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.ixnotia.admediation.bidding.DGAdBidResult;
import com.ixnotia.admediation.common.DGAdLifecycleManager;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.event.DGAdSplashCustomEvent;
import com.ixnotia.admediation.factory.DGAdBannerFactory;
import com.ixnotia.admediation.factory.DGAdInterstitialFactory;
import com.ixnotia.admediation.factory.DGAdRewardedVideoFactory;
import com.ixnotia.admediation.factory.DGAdSplashFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Drives each network event as an adapter does: load with a placement's extras and a listener,
 * show, then play the user through the listener the event registered with the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkEventsTest {
    /**
     * Built anew before each test through create, start and resume, so every event gets a live
     * activity; the rewarded show test finishes it on purpose.
     */
    private Activity activity;
    /**
     * Holds the calls as strings such as loaded or failed:<code>, plus the banner view; a test
     * uses another recorder when one load's calls must stay apart.
     */
    private EventRecorder rec;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        rec = new EventRecorder();
    }

    /**
     * Turns alternating key/value arguments into a placement's extras map: extras("adWidth", 320,
     * "adHeight", 50) gives two entries, and no arguments give an empty map. Keys must be Strings
     * and the count must be even, or the cast or keyValues[i + 1] throws; a repeated key keeps its
     * last value.
     */
    private static Map<String, Object> extras(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Runs the tasks queued on Robolectric's main looper, where asynchronous SDK callbacks land;
     * asserts made before it see only the calls made synchronously.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void googleBannersFillAViewOfTheConfiguredSize() {
        // The Adsense platform builds the banner whose view is a plain AdView.
        DGAdBannerCustomEvent admob = DGAdBannerFactory.buildCustomEvent(DGAdPlatform.Adsense);
        admob.loadBanner(activity, rec, extras("platform_id", "admob-banner", "adWidth", 320, "adHeight", 50));
        idle();
        assertEquals(Arrays.asList("loaded"), rec.calls);
        AdView view = (AdView) rec.bannerView;
        // A 320 by 50 request maps to AdSize.BANNER, and only loaded is reported until the view is
        // attached.
        assertSame(AdSize.BANNER, view.getAdSize());
        // The event keeps the placement id from the load, so it is returned even for empty extras.
        assertEquals("admob-banner", admob.sdkPlacementId(extras()));

        activity.setContentView(view);
        view.performClick();
        // After the view is attached and clicked, impression comes before clicked.
        assertEquals(Arrays.asList("loaded", "impression", "clicked"), rec.calls);

        EventRecorder gam = new EventRecorder();
        DGAdBannerCustomEvent adManager = DGAdBannerFactory.buildCustomEvent(DGAdPlatform.GoogleAdManager);
        adManager.loadBanner(activity, gam, extras("platform_id", "gam-banner", "adWidth", 300, "adHeight", 250));
        idle();
        // The GoogleAdManager event builds an AdManagerAdView, and 300 by 250 maps to
        // MEDIUM_RECTANGLE.
        assertTrue(gam.bannerView instanceof AdManagerAdView);
        assertSame(AdSize.MEDIUM_RECTANGLE, ((AdView) gam.bannerView).getAdSize());

        // Invalidating detaches the listener from the view, so later SDK callbacks can no longer
        // reach the recorder.
        adManager.onInvalidate();
        assertNull(((AdView) gam.bannerView).getAdListener());
    }

    @Test
    public void adManagerRewardedReportsAFailedShow() {
        DGAdRewardedVideoCustomEvent event = DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.GoogleAdManager);
        event.loadRewardedVideo(activity, rec, extras("platform_id", "gam-reward"));
        idle();
        // Finishing the activity before show makes the show fail; the error goes through
        // ConvertError.fromAdmob(3), which errorPaths pins to NO_FILL, and the used ad leaves the
        // event not ready.
        activity.finish();
        event.show();
        assertEquals(Arrays.asList("loaded", "playbackError:" + ConvertError.fromAdmob(3)), rec.calls);
        assertFalse(event.isReady());
    }

    @Test
    public void appLovinBannerLoadsAFreshAdForEachLoadThroughTheRouter() {
        DGAdBannerCustomEvent first = DGAdBannerFactory.buildCustomEvent(DGAdPlatform.AppLovin);
        first.loadBanner(activity, rec, extras("platform_id", "zone-1", "adHeight", 50));
        // Nothing is reported before the looper runs, because the router answers asynchronously.
        assertTrue(rec.calls.isEmpty());
        idle();
        // For this network, impression is reported before loaded.
        assertEquals(Arrays.asList("impression", "loaded"), rec.calls);
        // The delivered ad no longer counts as ready in AppLovinRouter for zone-1.
        assertFalse(AppLovinRouter.isInterstitialAdReady("zone-1"));
        // A click on the AppLovin view reports both clicked and expanded.
        rec.bannerView.performClick();
        assertEquals(Arrays.asList("impression", "loaded", "clicked", "expanded"), rec.calls);

        // A delivered ad leaves the router, so the next load asks the SDK again; another zone's
        // failure reaches only its own banner.
        EventRecorder failing = new EventRecorder();
        DGAdBannerFactory.buildCustomEvent(DGAdPlatform.AppLovin).loadBanner(activity, failing, extras("platform_id", "", "adHeight", 50));
        EventRecorder second = new EventRecorder();
        DGAdBannerCustomEvent cached = DGAdBannerFactory.buildCustomEvent(DGAdPlatform.AppLovin);
        // The height is 90 here; it is checked below on the new AppLovinAdView's size.
        cached.loadBanner(activity, second, extras("platform_id", "zone-1", "adHeight", 90));
        assertTrue(second.calls.isEmpty());
        idle();
        assertEquals(Arrays.asList("impression", "loaded"), second.calls);
        // The empty zone's failure is UNSPECIFIED, and the first recorder stays unchanged.
        assertEquals(Arrays.asList("failed:" + DGAdErrorCode.UNSPECIFIED), failing.calls);
        assertEquals(Arrays.asList("impression", "loaded", "clicked", "expanded"), rec.calls);
        assertTrue(second.bannerView instanceof AppLovinAdView);
        assertEquals(90, ((AppLovinAdView) second.bannerView).getSize().getHeight());
    }

    @Test
    public void pangleInitsWithTheAppIdLoadsShowsClosesAndBids() {
        // DGAdPlatform.Toutiao builds the Pangle events; platform_app_id initialises TTAdSdk and
        // platform_slot_id names the slot.
        DGAdInterstitialCustomEvent inter = DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Toutiao);
        inter.loadInterstitial(activity, rec, extras("platform_app_id", "pangle-app", "platform_slot_id", "slot-inter"));
        idle();
        assertEquals("pangle-app", TTAdSdk.getConfig().getAppId());
        assertTrue(TTAdSdk.isInitSuccess());
        assertEquals(Arrays.asList("loaded"), rec.calls);
        inter.showInterstitial();
        // The shown ad is read back through getOnScreen so that its interaction listener can be
        // driven by hand.
        TTFullScreenVideoAd ad = (TTFullScreenVideoAd) TTBiddingAd.getOnScreen();
        // The bid that the event reports carries the price from the ad's media extra info.
        assertEquals((Double) ad.getMediaExtraInfo().get("price"), inter.getBid().getPrice(), 0);
        // notifyWin passes the winning price, 2.0, on to the ad.
        inter.notifyWin(new DGAdBidResult(2.0, "pangle", null));
        assertEquals(2.0, ad.getWinPrice(), 0);
        // After the shown call from showInterstitial, onAdVideoBarClick is reported as clicked and
        // onAdClose as dismissed.
        ad.getFullScreenVideoAdInteractionListener().onAdVideoBarClick();
        ad.getFullScreenVideoAdInteractionListener().onAdClose();
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "dismissed"), rec.calls);

        EventRecorder reward = new EventRecorder();
        DGAdRewardedVideoCustomEvent video = DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Toutiao);
        video.loadRewardedVideo(activity, reward, extras("platform_app_id", "pangle-app", "platform_slot_id", "slot-reward"));
        idle();
        video.show();
        TTRewardVideoAd rewardAd = (TTRewardVideoAd) TTBiddingAd.getOnScreen();
        // notifyLoss hands the result's reason, outbid, to the ad as its loss reason.
        video.notifyLoss(new DGAdBidResult(3.0, "admob", "outbid"));
        assertEquals("outbid", rewardAd.getLossReason());
        // onVideoComplete is reported as completed.
        rewardAd.getRewardAdInteractionListener().onVideoComplete();
        rewardAd.getRewardAdInteractionListener().onAdClose();
        assertEquals(Arrays.asList("loaded", "shown", "completed", "dismissed"), reward.calls);
        assertEquals(1.5, video.getBid().getPrice(), 0);
    }

    @Test
    public void fyberBannerInterstitialAndRewarded() {
        DGAdBannerCustomEvent banner = DGAdBannerFactory.buildCustomEvent(DGAdPlatform.Fyber);
        // Fyber takes its app id from platform_app_id and its spot from platform_placement_id.
        banner.loadBanner(activity, rec, extras("platform_app_id", "fyber-app", "platform_placement_id", "spot-banner"));
        idle();
        assertEquals("fyber-app", InneractiveAdManager.getAppId());
        assertEquals(Arrays.asList("impression", "loaded"), rec.calls);
        // The banner arrives wrapped in a LinearLayout; clicking its first child reports clicked
        // as the third call.
        LinearLayout view = (LinearLayout) rec.bannerView;
        view.getChildAt(0).performClick();
        assertEquals("clicked", rec.calls.get(2));
        // Invalidating removes every child from the wrapper.
        banner.onInvalidate();
        assertEquals(0, view.getChildCount());

        EventRecorder inter = new EventRecorder();
        DGAdInterstitialCustomEvent interstitial = DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Fyber);
        interstitial.loadInterstitial(activity, inter, extras("platform_app_id", "fyber-app", "platform_placement_id", "spot-inter"));
        idle();
        interstitial.showInterstitial();
        // The controller on screen is read back so the test can fire its events listener with its
        // ad spot.
        InneractiveFullscreenUnitController screen = InneractiveFullscreenUnitController.getOnScreen();
        screen.getEventsListener().onAdClicked(screen.getAdSpot());
        screen.getEventsListener().onAdDismissed(screen.getAdSpot());
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "dismissed"), inter.calls);

        EventRecorder reward = new EventRecorder();
        DGAdRewardedVideoCustomEvent video = DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Fyber);
        video.loadRewardedVideo(activity, reward, extras("platform_app_id", "fyber-app", "platform_placement_id", "spot-reward"));
        idle();
        video.show();
        screen = InneractiveFullscreenUnitController.getOnScreen();
        // For a rewarded ad, onAdRewarded from the rewarded listener is reported as completed.
        screen.getRewardedListener().onAdRewarded(screen.getAdSpot());
        screen.getEventsListener().onAdDismissed(screen.getAdSpot());
        assertEquals(Arrays.asList("loaded", "shown", "completed", "dismissed"), reward.calls);
    }

    @Test
    public void chartboostStartsFromMetaDataWithRegionalConsentAndFansOutToLocations() throws Exception {
        // One shared instance, so its started state and delegate are the same across every call
        // below.
        DGChartboostUtils cb = DGChartboostUtils.getInstance();
        // start returns false while the manifest meta-data lacks the Chartboost app id and
        // signature.
        assertFalse(cb.start(activity));

        ApplicationInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        info.metaData.putString("ChartBoost_APPID", "cb-app");
        info.metaData.putString("ChartBoost_AppSignature", "cb-signature");
        // Country DE sets the consent at start: GDPR non-behavioral and CCPA opt-out of sale.
        DGAdUtils.setCountryCode("DE");
        assertTrue(cb.start(activity));
        assertTrue(cb.isChartboostInited());
        assertEquals(GDPR.GDPR_CONSENT.NON_BEHAVIORAL, Chartboost.getDataUseConsent(activity, GDPR.GDPR_STANDARD).getConsent());
        assertEquals(CCPA.CCPA_CONSENT.OPT_OUT_SALE, Chartboost.getDataUseConsent(activity, CCPA.CCPA_STANDARD).getConsent());
        // The SDK reports started only once the looper runs.
        idle();
        assertTrue(Chartboost.isSdkStarted());
        // After start, the lifecycle manager does not consume back presses.
        assertFalse(DGAdLifecycleManager.getInstance().onBackPressed(activity));

        EventRecorder other = new EventRecorder();
        // The delegate routes each SDK callback by location: Level and Home get separate
        // listeners, and one location holds an interstitial listener and a rewarded listener side
        // by side.
        DGChartboostUtils.ChartboostSingletonDelegate delegate = cb.getDelegate();
        delegate.registerInterstitialListener("Level", rec);
        delegate.registerInterstitialListener("Home", other);
        delegate.registerRewardedVideoListener("Level", rec);
        delegate.didCacheInterstitial("Level");
        // NO_AD_FOUND reaches only the Home listener, as failed:NO_FILL.
        delegate.didFailToLoadInterstitial("Home", CBError.CBImpressionError.NO_AD_FOUND);
        delegate.didCompleteRewardedVideo("Level", 10);
        delegate.didDismissRewardedVideo("Level");
        assertEquals(Arrays.asList("loaded", "completed", "dismissed"), rec.calls);
        assertEquals(Arrays.asList("failed:NO_FILL"), other.calls);
        // Clears the country code set above so that other tests see none.
        DGAdUtils.setCountryCode(null);
    }

    @Test
    public void errorPaths() {
        // Missing extras: the SDK is never asked.
        String config = "failed:" + DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
        // Each load lacks a required extra: the banner size, the zone id, every id, the Pangle app
        // id, the Fyber placement id, or the splash unit. Each reports ADAPTER_CONFIGURATION_ERROR
        // synchronously, since no idle runs before the assert.
        DGAdBannerFactory.buildCustomEvent(DGAdPlatform.Adsense).loadBanner(activity, rec, extras("platform_id", "x"));
        DGAdBannerFactory.buildCustomEvent(DGAdPlatform.AppLovin).loadBanner(activity, rec, extras("adHeight", 50));
        DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.GoogleAdManager).loadInterstitial(activity, rec, extras());
        DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Toutiao).loadInterstitial(activity, rec, extras("platform_slot_id", "s"));
        DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Fyber).loadRewardedVideo(activity, rec, extras("platform_app_id", "a"));
        DGAdSplashFactory.buildCustomEvent(DGAdPlatform.Adsense).loadAd(activity, rec, extras());
        assertEquals(Arrays.asList(config, config, config, config, config, config), rec.calls);

        // Sizes no standard banner covers are a configuration error too.
        EventRecorder size = new EventRecorder();
        // 800 by 90 matches no standard banner size.
        DGAdBannerFactory.buildCustomEvent(DGAdPlatform.Adsense).loadBanner(activity, size, extras("platform_id", "x", "adWidth", 800, "adHeight", 90));
        assertEquals(Arrays.asList(config), size.calls);

        // An empty unit reaches the SDK, which refuses it.
        EventRecorder empty = new EventRecorder();
        DGAdBannerFactory.buildCustomEvent(DGAdPlatform.GoogleAdManager).loadBanner(activity, empty, extras("platform_id", "", "adWidth", 320, "adHeight", 50));
        DGAdBannerFactory.buildCustomEvent(DGAdPlatform.AppLovin).loadBanner(activity, empty, extras("platform_id", "", "adHeight", 50));
        idle();
        // The Ad Manager banner with an empty unit ends as a configuration error; AppLovin's ends
        // as UNSPECIFIED once the looper runs.
        assertEquals(Arrays.asList(config, "failed:" + DGAdErrorCode.UNSPECIFIED), empty.calls);

        // No fill and the other SDK codes map to mediation codes.
        assertEquals(DGAdErrorCode.NO_FILL, AppLovinRouter.getErrorCode(204));
        assertEquals(DGAdErrorCode.NO_CONNECTION, AppLovinRouter.getErrorCode(-1009));
        assertEquals(DGAdErrorCode.NO_FILL, DGToutiao.getErrorCode(20001));
        assertEquals(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR, DGToutiao.getErrorCode(40024));
        assertEquals(DGAdErrorCode.UNSPECIFIED, DGToutiao.getErrorCode(40000));
        assertEquals(DGAdErrorCode.NO_FILL, ConvertError.fromAdmob(3));
        // toBid parses a price given as a String, so "1.25" gives 1.25.
        assertEquals(1.25, DGToutiao.toBid(extras("price", "1.25")).getPrice(), 0);

        // Showing before an ad is ready.
        EventRecorder early = new EventRecorder();
        // No listener is set here, so the show only has to return without throwing.
        DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.GoogleAdManager).showInterstitial();
        DGAdInterstitialCustomEvent inter = DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Fyber);
        inter.setAdListener(early);
        inter.showInterstitial();
        DGAdRewardedVideoCustomEvent video = DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Toutiao);
        video.setAdListener(early);
        video.show();
        DGAdSplashCustomEvent splash = DGAdSplashFactory.buildCustomEvent(DGAdPlatform.Adsense);
        splash.setAdListener(early);
        splash.show();
        // Each early show reports in show order: the Fyber interstitial as dismissed, the Pangle
        // rewarded as a playback error with VIDEO_NOT_AVAILABLE, and the Adsense splash as
        // dismissed.
        assertEquals(Arrays.asList("dismissed", "playbackError:" + DGAdErrorCode.VIDEO_NOT_AVAILABLE, "dismissed"), early.calls);
    }
}
