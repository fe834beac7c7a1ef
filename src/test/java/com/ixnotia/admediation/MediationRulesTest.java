/*
 * Checks the caching rules one at a time. Each test launches a config with a single placement,
 * inter or splash, through Mediation.launch and records callbacks with a PlacementRecorder.
 * Configs come from MediationTest.placement and strategy, so every strategy has saturation 1,
 * unfilled_times 3 and request_sleep 30 unless a test overrides them. Time moves only through
 * idleFor and waitFor on the looper clock. Three tests instead call DGAdPlacementData,
 * DGAdCacheDataBase or DGAdUtils directly, without launching.
 */
package com.ixnotia.admediation;

import static com.ixnotia.admediation.MediationTest.placement;
import static com.ixnotia.admediation.MediationTest.strategy;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.bytedance.sdk.openadsdk.TTBiddingAd;
import com.ixnotia.admediation.adapter.DGAdInterstitialAdapter;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rules caching rests on: the low group's lock, the subs group's start and present window,
 * the bid group's launch and auction, the country's list, saturation and expiry.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationRulesTest {
    private Activity activity;
    private PlacementRecorder rec;
    private DGAdMediationManager manager;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so that manager is the same object Mediation.launch fetches, not
        // one from a previous test.
        Mediation.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        rec = new PlacementRecorder();
        manager = DGAdMediationManager.getInstance();
    }

    /**
     * Makes the given placement the only entry, named inter, with no devices document.
     */
    private void launch(JSONObject inter) throws Exception {
        Mediation.launch(activity, new JSONObject().put("placements", new JSONObject().put("inter", inter)).toString(), null, rec);
    }

    @Test
    public void lowGroupWaitsUntilTheMiddleGroupComesBackEmpty() throws Exception {
        // Empty units never fill.
        launch(placement("Interstitial", new Object[][]{
                {"googleadmanager_0", "", 8.0}, {"googleadmanager_1", "", 4.0}, {"fyber_0", "low-spot", 1.0}},
                strategy(1, 0), strategy(2, 1).put("start_interval", 2), strategy(4, 2)));
        // Strategies are levels 1, 2 and 4 over ids 0, 1 and 2, and the middle one also has
        // start_interval 2. After 1 s of looper time nothing has filled: the empty units fail and
        // the low group has not been let in yet.
        Mediation.idleFor(1000);
        assertEquals(0, rec.count("filled"));
        Mediation.waitFor(() -> rec.count("filled:inter:fyber_0") == 1);
    }

    @Test
    public void subsStartAfterTheHighRoundsThresholdAndPresentOncePerWindow() throws Exception {
        JSONObject inter = placement("Interstitial", new Object[][]{{"googleadmanager_0", "", 8.0}}, strategy(1, 0));
        JSONObject subs = placement("Interstitial", new Object[][]{{"toutiao_0", "subs-slot", 3.0}}, strategy(2, 0));
        // At most one subs present is allowed per 60 s window.
        subs.getJSONObject("options").put("subs_max_presents", 1).put("subs_limit_secs", 60);
        launch(inter.put("subs", subs));
        // Eight looper seconds pass with the high unit's empty id, and nothing fills.
        Mediation.idleFor(8000);
        assertEquals(0, rec.count("filled"));
        // The third High round without a fill starts the subs group.
        Mediation.waitFor(() -> rec.count("filled:inter:toutiao_0") == 1);

        assertTrue(manager.shouldPresentSubs("inter"));
        manager.showPlacement("inter");
        Mediation.idle();
        assertEquals(1, rec.count("impression:inter:toutiao_0"));
        assertFalse(manager.shouldPresentSubs("inter"));
        // The window of subs_limit_secs (60 s) started with that show; move its start back.
        SharedPreferences prefs = DGAdUtils.getSharedPreferences();
        // inter_tp_queue_time holds the window start in epoch ms. Set 10 s back, the 60 s window
        // is still open; set 61 s back, it has passed and a present is allowed again.
        prefs.edit().putLong("inter_tp_queue_time", System.currentTimeMillis() - 10000).apply();
        assertFalse(manager.shouldPresentSubs("inter"));
        prefs.edit().putLong("inter_tp_queue_time", System.currentTimeMillis() - 61000).apply();
        assertTrue(manager.shouldPresentSubs("inter"));
    }

    @Test
    public void bidGroupLaunchesOnceTheHighGroupHoldsACacheAndItsWinnerIsCached() throws Exception {
        // Ids 0 and 1 are high units priced 0.5 and 0.45, with saturation 2. Id 2 is toutiao_0
        // with eCPM 0, since its price comes from its bid. The bidding strategy is level 1 over id
        // 2 only.
        JSONObject inter = placement("Interstitial", new Object[][]{
                {"googleadmanager_0", "bid-high", 0.5}, {"googleadmanager_1", "bid-high-2", 0.45}, {"toutiao_0", "bid-slot", 0}},
                strategy(1, 0, 1).put("saturation", 2));
        launch(inter.put("bidding", strategy(1, 2)));
        // The second High fill finds the first cached, which launches bidding; Pangle bids 1.5.
        Mediation.waitFor(() -> manager.getPrice(DGAdType.Interstitial) == 1.5);
        // Two high fills plus the bid winner make three cached interstitials.
        assertEquals(3, manager.cacheCount(DGAdType.Interstitial));
        manager.showPlacement("inter");
        Mediation.idle();
        assertEquals(1, rec.count("impression:inter:toutiao_0"));
        // The winning bid ad is reported a win price of 0.5, the best high price, rather than its
        // own 1.5.
        assertEquals(0.5, TTBiddingAd.getOnScreen().getWinPrice(), 0);
    }

    @Test
    public void aCountryTheConfigDoesNotListTakesTheAllList() throws Exception {
        JSONObject inter = placement("Interstitial", new Object[][]{{"googleadmanager_0", "all-a", 2.0}, {"googleadmanager_1", "all-b", 1.0}},
                strategy(1, 1));
        JSONArray all = inter.getJSONObject("countries").getJSONArray("all");
        // DE lists only all-a. US is absent from countries, so the all list applies, and strategy
        // id 1 there is all-b on googleadmanager_1.
        inter.put("countries", new JSONObject().put("DE", new JSONArray().put(all.get(0))).put("all", all));
        DGAdUtils.setCountryCode("US");
        launch(inter);
        Mediation.waitFor(() -> rec.count("filled:inter:googleadmanager_1") == 1);
    }

    @Test
    public void eachCountryFiltersTheSubsIndexListAfresh() throws Exception {
        // The DE and all lists put toutiao_0 at opposite indices, so each country must map the
        // strategy ids to its own list. Both builds expect only toutiao_0, because missing_0 has
        // no entry under platforms.
        JSONObject subs = placement("Interstitial", new Object[][]{{"toutiao_0", "subs-slot", 3.0}}, strategy(2, 0, 1));
        Object toutiao = subs.getJSONObject("countries").getJSONArray("all").get(0);
        JSONObject missing = new JSONObject().put("platform", "missing_0").put("ecpm", 1.0);
        subs.put("countries", new JSONObject().put("DE", new JSONArray().put(toutiao).put(missing))
                .put("all", new JSONArray().put(missing).put(toutiao)));
        for (String country : new String[]{"DE", "US"}) {
            DGAdUtils.setCountryCode(country);
            assertArrayEquals(country, new String[]{"toutiao_0"},
                    DGAdPlacementData.build(subs, DGAdType.Interstitial, true).getStrategies()[0].getPlatforms());
        }
    }

    @Test
    public void aPlacementWithoutStrategiesCachesNothing() throws Exception {
        // placement is called with no strategies, giving an empty strategies array.
        launch(placement("Interstitial", new Object[][]{{"googleadmanager_0", "no-strategy", 2.0}}));
        Mediation.idleFor(5000);
        assertFalse(manager.hasCached("inter"));
        // The test also requires that disabling a placement that never cached returns normally.
        manager.enablePlacement("inter", false);
    }

    @Test
    public void manyAdsOfEqualPriceSortHighestFirst() {
        ArrayList<DGAdAdapter> ads = new ArrayList<>();
        // 32 ads alternate floor eCPM 1 and 0, sixteen of each. A descending sort puts every 1.0
        // at indices 0 to 15 and every 0.0 from 16 on, so the checks below look at the two sides
        // of that boundary.
        for (int i = 0; i < 32; i++) {
            DGAdAdapter ad = new DGAdInterstitialAdapter("googleadmanager_0", new HashMap<String, Object>(), DGAdType.Interstitial);
            ad.setFloorEcpm(i % 2);
            ads.add(ad);
        }
        DGAdCacheDataBase.sort(ads);
        assertEquals(1.0, ads.get(15).getPrice(), 0);
        assertEquals(0.0, ads.get(16).getPrice(), 0);
    }

    @Test
    public void aGroupCachesUpToItsSaturation() throws Exception {
        launch(placement("Interstitial", new Object[][]{{"googleadmanager_0", "sat-a", 2.0}, {"googleadmanager_1", "sat-b", 1.0}},
                strategy(1, 0, 1)));
        Mediation.waitFor(() -> manager.cacheCount(DGAdType.Interstitial) == 1);
        // Ten more looper seconds add nothing: saturation 1 caps the group at one cached ad even
        // though its second unit could fill.
        Mediation.idleFor(10000);
        assertEquals(1, manager.cacheCount(DGAdType.Interstitial));
        // Raising the saturation to 2 at runtime lets the group load again until it holds two ads.
        manager.overridePlacementSaturation("inter", 2);
        Mediation.waitFor(() -> manager.cacheCount(DGAdType.Interstitial) == 2);
    }

    @Test
    public void anExpiredSplashLeavesTheCacheAndIsReplaced() throws Exception {
        Mediation.launch(activity, new JSONObject().put("placements", new JSONObject().put("splash",
                placement("Splash", new Object[][]{{"adsense_0", "splash-unit", 5.0}}, strategy(1, 0)))).toString(), null, rec);
        Mediation.waitFor(() -> manager.hasCached("splash"));
        // Four hours of looper time pass, enough for the cached splash to expire.
        Mediation.idleFor(4 * 3600 * 1000);
        // A second fill replaces the expired ad, and the cache holds one splash, not two.
        Mediation.waitFor(() -> rec.count("filled:splash") == 2 && manager.cacheCount(DGAdType.Splash) == 1);
    }
}
