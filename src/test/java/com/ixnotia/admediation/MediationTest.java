/*
 * Drives the mediation end to end the way an app would. Each test launches config(), a document
 * with six placements (inter, rewarded, banner, bbanner, native and splash), through
 * Mediation.launch. It then uses the manager's public calls and fires ad callbacks on the objects
 * the ad libraries report as on screen. strategy and placement build that JSON and are shared with
 * MediationRulesTest. PlacementRecorder collects events as strings such as
 * "filled:inter:googleadmanager_0", which count and after search. Several tests change settings
 * before launch and then check that they hold after it.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTBiddingAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ixnotia.admediation.adapter.DGAdRewardedVideoAdapter;
import com.ixnotia.admediation.common.DGAdConsentDialog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.placement.DGAdRewardedVideoPlacement;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdType;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The mediation as the app drives it: launched from a config served on loopback, caching from
 * the network stand-ins, showing on request.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    private Activity activity;
    private PlacementRecorder rec;
    private DGAdMediationManager manager;

    @Before
    public void setUp() throws Exception {
        Mediation.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        rec = new PlacementRecorder();
        manager = DGAdMediationManager.getInstance();
    }

    /**
     * Builds one cache strategy at the given level. Its ad_ids are indices into the placement's
     * countries list, and the fixed fields give saturation 1 and start_interval 0. Tests override
     * any field with put on the result.
     */
    static JSONObject strategy(int level, int... ids) throws Exception {
        JSONArray list = new JSONArray();
        for (int id : ids) {
            list.put(id);
        }
        return new JSONObject().put("saturation", 1).put("level", level).put("start_interval", 0)
                .put("request_interval", 1).put("loop_interval", 5).put("delay", 1).put("unfilled_times", 3)
                .put("request_sleep", 30).put("ad_ids", new JSONObject().put("all", list));
    }

    /** A placement of type with the platforms (key, unit, eCPM) and strategies. */
    static JSONObject placement(String type, Object[][] platforms, JSONObject... strategies) throws Exception {
        JSONObject extras = new JSONObject();
        JSONArray countries = new JSONArray();
        for (Object[] p : platforms) {
            String key = (String) p[0];
            JSONObject unit = new JSONObject();
            // Each platform key gets the unit fields its library reads: toutiao keys an app id and
            // a slot id, fyber keys an app id and a placement id, and any other key a single
            // platform_id.
            if (key.startsWith("toutiao")) {
                unit.put("platform_app_id", "pangle-app").put("platform_slot_id", p[1]);
            } else if (key.startsWith("fyber")) {
                unit.put("platform_app_id", "fyber-app").put("platform_placement_id", p[1]);
            } else {
                unit.put("platform_id", p[1]);
            }
            extras.put(key, unit);
            // countries.all keeps the order of the platforms given, so strategy id n means the
            // n-th platform here.
            countries.put(new JSONObject().put("platform", key).put("ecpm", p[2]));
        }
        JSONArray list = new JSONArray();
        for (JSONObject s : strategies) {
            list.put(s);
        }
        // refresh_time is 30, and the banner test advances 30 s of looper time between refreshes.
        return new JSONObject().put("type", type)
                .put("options", new JSONObject().put("schedule_interval", 0.1).put("refresh_time", 30))
                .put("platforms", extras).put("countries", new JSONObject().put("all", countries))
                .put("strategies", list);
    }

    public static String config() throws Exception {
        // inter has three levels (8.0 high, 4.0 middle, 1.0 low on fyber_0), rewarded has two, and
        // banner has one strategy over both its units. bbanner, native and splash each have a
        // single unit.
        JSONObject placements = new JSONObject()
                .put("inter", placement("Interstitial", new Object[][]{
                        {"googleadmanager_0", "inter-high", 8.0}, {"googleadmanager_1", "inter-mid", 4.0}, {"fyber_0", "inter-low", 1.0}},
                        strategy(1, 0), strategy(2, 1), strategy(4, 2)))
                .put("rewarded", placement("RewardedVideo", new Object[][]{
                        {"googleadmanager_0", "reward-high", 10.0}, {"toutiao_0", "reward-mid", 6.0}},
                        strategy(1, 0), strategy(2, 1)))
                .put("banner", placement("Banner", new Object[][]{
                        {"adsense_0", "banner-admob", 1.2}, {"googleadmanager_0", "banner-gam", 1.0}}, strategy(1, 0, 1)))
                .put("bbanner", placement("Bbanner", new Object[][]{{"adsense_0", "bbanner-admob", 1.5}}, strategy(1, 0)))
                .put("native", placement("Native", new Object[][]{{"adsense_0", "native-admob", 2.0}}, strategy(1, 0)))
                .put("splash", placement("Splash", new Object[][]{{"adsense_0", "splash-admob", 5.0}}, strategy(1, 0)));
        return new JSONObject().put("placements", placements).toString();
    }

    @Test
    public void launchBuildsOnePlacementPerConfiguredName() throws Exception {
        // The token and the splash switch are set before launch; the token is read back unchanged
        // afterwards.
        manager.setToken("rewarded", "token-1");
        manager.enablePlacement("splash", false);
        // The devices document lists the model robolectric, which is the device model under
        // Robolectric, and the strategy becomes Min. The next test, launched without devices, gets
        // Max.
        Mediation.launch(activity, config(), "{\"models\":[\"robolectric\"]}", rec);
        assertEquals("launch", rec.events.get(0));
        assertEquals(DGAdCacheStrategy.Min, DGAdConfig.getInstance().getStrategy());
        assertEquals("token-1", manager.getToken("rewarded"));
        for (String name : new String[]{"inter", "rewarded", "banner", "bbanner", "native", "splash"}) {
            assertNotNull(name, manager.getPlacement(name));
        }
        Mediation.waitFor(() -> manager.hasCached("inter") && manager.hasCached("rewarded"));
        // 10.0 is the eCPM of reward-high, the best rewarded unit.
        assertEquals(10.0, manager.getPrice(DGAdType.RewardedVideo), 0);
        // splash was disabled before launch, so it never fills even though its placement exists.
        assertEquals(0, rec.count("filled:splash"));
    }

    @Test
    public void interstitialShowsTheHighestPricedAdAndRefills() throws Exception {
        Mediation.launch(activity, config(), null, rec);
        assertEquals(DGAdCacheStrategy.Max, DGAdConfig.getInstance().getStrategy());
        // Under Max, both the 8.0 unit and the 4.0 unit cache.
        Mediation.waitFor(() -> manager.cacheCount(DGAdType.Interstitial) == 2);
        assertEquals(8.0, manager.getPrice(DGAdType.Interstitial), 0);

        // The show takes the highest-priced ad. The test then plays its click and its dismissal
        // through the callback on the FullScreenAd the library reports as on screen.
        manager.showPlacement("inter");
        Mediation.idle();
        FullScreenAd.getOnScreen().getFullScreenContentCallback().onAdClicked();
        FullScreenAd.getOnScreen().getFullScreenContentCallback().onAdDismissedFullScreenContent();
        Mediation.idle();
        assertEquals(1, rec.count("impression:inter:googleadmanager_0"));
        assertEquals(1, rec.count("click:inter:googleadmanager_0"));
        assertEquals(1, rec.count("dismissed:inter:googleadmanager_0"));
        // With the 8.0 ad used, the 4.0 ad is now the best price.
        assertEquals(4.0, manager.getPrice(DGAdType.Interstitial), 0);

        // The high unit's second fill brings the price back to 8.0.
        Mediation.waitFor(() -> manager.getPrice(DGAdType.Interstitial) == 8.0);
        assertEquals(2, rec.count("filled:inter:googleadmanager_0"));
    }

    @Test
    public void rewardedVideoReportsTheRewardAndAFailedPlay() throws Exception {
        Mediation.launch(activity, config(), null, rec);
        Mediation.waitFor(() -> manager.cacheCount(DGAdType.RewardedVideo) == 2);
        manager.showPlacement("rewarded");
        Mediation.idle();
        // The reward fires before the dismissal, so the recorded order is impression, completed,
        // dismissed.
        RewardedAd ad = (RewardedAd) FullScreenAd.getOnScreen();
        ad.getRewardListener().onUserEarnedReward(new RewardItem() {});
        ad.getFullScreenContentCallback().onAdDismissedFullScreenContent();
        Mediation.idle();
        assertEquals(Arrays.asList("impression:rewarded:googleadmanager_0", "completed:rewarded:googleadmanager_0",
                "dismissed:rewarded:googleadmanager_0"), after(rec, "impression:rewarded"));

        // The next best ad is the Pangle one, whose video fails to play.
        manager.showPlacement("rewarded");
        Mediation.idle();
        // Showing alone records no failure; only onVideoError from the interaction listener
        // records failedToPlay.
        assertEquals(0, rec.count("failedToPlay"));
        TTRewardVideoAd pangle = (TTRewardVideoAd) TTBiddingAd.getOnScreen();
        pangle.getRewardAdInteractionListener().onVideoError();
        Mediation.idle();
        assertEquals(1, rec.count("failedToPlay:rewarded:toutiao_0"));

        // The global listener is held weakly: a placement its owner drops can be collected.
        DGAdRewardedVideoPlacement dropped = new DGAdRewardedVideoPlacement("rewarded");
        DGAdRewardedVideoAdapter.setGlobalAdListener(dropped);
        WeakReference<Object> ref = new WeakReference<>(dropped);
        dropped = null;
        // System.gc is only a request, so it is retried up to 20 times, 10 ms apart, until the
        // reference clears.
        for (int i = 0; i < 20 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(ref.get());
    }

    /** The events from the first that starts with prefix on. */
    static java.util.List<String> after(PlacementRecorder rec, String prefix) {
        // Returns a subList view from the first match to the end, not a copy; with no match it
        // returns an empty list.
        for (int i = 0; i < rec.events.size(); i++) {
            if (rec.events.get(i).startsWith(prefix)) {
                return rec.events.subList(i, rec.events.size());
            }
        }
        return java.util.Collections.emptyList();
    }

    @Test
    public void bannerShowsAtItsPositionIsUnlockedByFullScreenAdsRefreshesAndHides() throws Exception {
        // The first flag chooses the top edge here and the bottom edge later, as the layout rules
        // asserted below show. This request is made before launch and takes effect once the banner
        // fills.
        manager.showBanner("banner", true, true);
        RelativeLayout layout = Mediation.launch(activity, config(), null, rec);
        Mediation.waitFor(() -> rec.count("impression:banner:adsense_0") == 1);
        DGAdBannerView container = null;
        // When several DGAdBannerView children hold a view, the loop keeps the last one.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof DGAdBannerView && ((DGAdBannerView) layout.getChildAt(i)).getChildCount() > 0) {
                container = (DGAdBannerView) layout.getChildAt(i);
            }
        }
        AdView view = (AdView) container.getChildAt(0);
        // banner-admob is the adsense_0 unit at 1.2, which wins over googleadmanager_0 at 1.0.
        assertEquals("banner-admob", view.getAdUnitId());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        view.performClick();
        Mediation.idle();
        assertEquals(1, rec.count("click:banner:adsense_0"));

        // The loader holds after a fill; a full-screen impression lets it load the next banner.
        Mediation.waitFor(() -> manager.hasCached("inter"));
        Mediation.idleFor(5000);
        // The banner has filled only once, despite the 5 s of looper time.
        assertEquals(1, rec.count("filled:banner"));
        manager.showPlacement("inter");
        Mediation.waitFor(() -> rec.count("refresh:banner:adsense_0") == 1);
        // The refresh puts a new ad view into the same container.
        assertNotSame(view, container.getChildAt(0));

        // With auto refresh on and the banner moved to the bottom, 30 s of looper time bring the
        // second refresh.
        manager.getPlacement("banner").setAutoRefresh(true);
        manager.showBanner("banner", false, true);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) container.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        Mediation.idleFor(30000);
        Mediation.waitFor(() -> rec.count("refresh:banner") == 2);

        manager.hidePlacement("banner");
        assertEquals(View.GONE, container.getVisibility());
        // A banner loaded while the banner was hidden waits for the next refresh.
        Mediation.waitFor(() -> manager.hasCached("inter"));
        // The full-screen impression frees the loader to fetch a banner, which the hidden
        // container cannot show yet.
        showAndClose("inter");
        Mediation.waitFor(() -> manager.hasCached("banner"));
        manager.showBanner("banner", false, true);
        Mediation.idleFor(30000);
        assertEquals(3, rec.count("refresh:banner"));
    }

    @Test
    public void splashAndNativeShowReportImpressionsAndClicks() throws Exception {
        RelativeLayout layout = Mediation.launch(activity, config(), null, rec);
        Mediation.waitFor(() -> manager.hasCached("splash") && manager.hasCached("native"));

        manager.showPlacement("splash");
        Mediation.idle();
        FullScreenAd.getOnScreen().getFullScreenContentCallback().onAdClicked();
        FullScreenAd.getOnScreen().getFullScreenContentCallback().onAdDismissedFullScreenContent();
        Mediation.idle();
        assertEquals(Arrays.asList("impression:splash:adsense_0", "click:splash:adsense_0", "dismissed:splash:adsense_0"),
                after(rec, "impression:splash"));

        manager.showPlacement("native");
        Mediation.idle();
        assertEquals(1, rec.count("impression:native:adsense_0"));
        // The native ad goes into the layout's last child, and its first child is the rendered ad,
        // whose title field holds the text the ad library supplies.
        RelativeLayout content = (RelativeLayout) layout.getChildAt(layout.getChildCount() - 1);
        View adView = content.getChildAt(0);
        assertEquals("Stand-in ad", ((TextView) adView.findViewById(com.ixnotia.admediation.base.R.id.native_title)).getText().toString());
        adView.performClick();
        Mediation.idle();
        assertEquals(1, rec.count("click:native:adsense_0"));
    }

    @Test
    public void facebookBannerUnitIsSplicedIntoTheBannerConfig() throws Exception {
        // facebook_0 comes with its own unit, a request interval of 20, a filled interval of 40
        // and an admob_percent of 0.5.
        manager.setFacebookBannerUnit(new JSONObject()
                .put("facebook_0", new JSONObject().put("platform_app_id", "fb-app").put("platform_placement_id", "fb-banner"))
                .put("request_interval", 20).put("filled_interval", 40).put("admob_percent", 0.5));
        Mediation.launch(activity, config(), null, rec);
        JSONObject banner = DGAdConfig.getInstance().getPlacementData("banner");
        assertEquals("fb-banner", banner.getJSONObject("platforms").getJSONObject("facebook_0").getString("platform_placement_id"));
        // In banner, the unit is appended as the third entry (index 2) of countries.all with an
        // ecpm of 0.6, and index 2 is inserted second in the first strategy, giving [0,2,1].
        JSONObject fb = banner.getJSONObject("countries").getJSONArray("all").getJSONObject(2);
        assertEquals("facebook_0", fb.getString("platform"));
        assertEquals(0.6, fb.getDouble("ecpm"), 1e-9);
        assertEquals("[0,2,1]", banner.getJSONArray("strategies").getJSONObject(0).getJSONObject("ad_ids").getJSONArray("all").toString());
        // The intervals land in static fields of DGAdLoaderGroup, which reset puts back to 30 and
        // 60.
        assertEquals(20, DGAdLoaderGroup.fbRequestInterval);
        assertEquals(40, DGAdLoaderGroup.fbRequestIntervalFilled);
        // bbanner does not receive the unit.
        assertFalse(DGAdConfig.getInstance().getPlacementData("bbanner").getJSONObject("platforms").has("facebook_0"));
    }

    @Test
    public void noAdDefaultSetBeforeLaunchDisablesTheTypesItsRuleNames() throws Exception {
        // This is set before launch. Afterwards inter and rewarded still fill, while none of the
        // other four placements fills within 10 s.
        manager.setNoAdDefault();
        Mediation.launch(activity, config(), null, rec);
        Mediation.waitFor(() -> manager.hasCached("inter") && manager.hasCached("rewarded"));
        Mediation.idleFor(10000);
        for (String name : new String[]{"banner", "bbanner", "native", "splash"}) {
            assertEquals(name, 0, rec.count("filled:" + name));
        }
    }

    @Test
    public void losingTheNetworkOrStayingInTheBackgroundPausesCaching() throws Exception {
        Mediation.launch(activity, config(), null, rec);
        Mediation.waitFor(() -> manager.cacheCount(DGAdType.Interstitial) == 2);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(cm);
        // The connected network info is saved so it can be restored later.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // After this broadcast a show uses one of the two cached ads, and 10 s later nothing has
        // replaced it.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Mediation.idle();
        showAndClose("inter");
        Mediation.idleFor(10000);
        assertEquals(1, manager.cacheCount(DGAdType.Interstitial));

        network.setActiveNetworkInfo(connected);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Mediation.waitFor(() -> manager.cacheCount(DGAdType.Interstitial) == 2);

        manager.onPause(activity);
        // onPause followed by EnterBackgroundDelay of looper time puts the mediation in the
        // background. A shown ad is then not replaced until onResume.
        Mediation.idleFor(DGAdMediationManager.EnterBackgroundDelay);
        showAndClose("inter");
        Mediation.idleFor(10000);
        assertEquals(1, manager.cacheCount(DGAdType.Interstitial));
        manager.onResume(activity);
        Mediation.waitFor(() -> manager.cacheCount(DGAdType.Interstitial) == 2);
    }

    /**
     * Shows the placement and dismisses it through the FullScreenAd callback, running looper tasks
     * after each step. It is used only for inter, whose ad is a FullScreenAd.
     */
    private void showAndClose(String placement) {
        manager.showPlacement(placement);
        Mediation.idle();
        FullScreenAd.getOnScreen().getFullScreenContentCallback().onAdDismissedFullScreenContent();
        Mediation.idle();
    }

    @Test
    public void consentIsAskedInGdprCountriesAndRecorded() throws Exception {
        Mediation.launch(activity, config(), null, rec);
        // US needs no consent; FR needs it and falls under GDPR.
        DGAdUtils.setCountryCode("US");
        assertFalse(DGAdMediationManager.needConsent());
        DGAdUtils.setCountryCode("FR");
        assertTrue(DGAdMediationManager.needConsent());
        assertTrue(DGAdUtils.fallUnderGDPR());

        final Boolean[] answer = {null};
        DGAdMediationManager.showConsent(activity, new DGAdConsentDialog.Listener() {
            @Override
            public void onDismissWithConsent(boolean isConsent) {
                answer[0] = isConsent;
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button reports true to the listener and records the consent, so FR
        // then neither needs consent nor falls under GDPR.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Mediation.idle();
        assertEquals(Boolean.TRUE, answer[0]);
        assertFalse(DGAdMediationManager.needConsent());
        assertFalse(DGAdUtils.fallUnderGDPR());

        // Revoking restores GDPR treatment, yet needConsent stays false, so the dialog is not due
        // again; granting lifts GDPR once more.
        DGAdMediationManager.revokeConsent();
        assertTrue(DGAdUtils.fallUnderGDPR());
        assertFalse(DGAdMediationManager.needConsent());
        DGAdMediationManager.grantConsent();
        assertFalse(DGAdUtils.fallUnderGDPR());
    }
}
