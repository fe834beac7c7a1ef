/*
 * Starts the app as StorageApplication under Robolectric and checks what UnitySta forwards when ad
 * impressions, rewards, purchases and attribution arrive. The targets are Adjust revenue and
 * events, Firebase events and user properties, Facebook buy events, the house-ad client and Unity
 * messages; tests read the calls each of these recorded. The taichi thresholds come from the
 * loopback storage at startup, so setUp waits for that file. Per-day events depend on the open-day
 * count, which setDay moves by rewriting first_open_day.
 */
package com.ixnotia.android.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.degoo.diguogameshow.MeltenoGameShow;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixnotia.admediation.Mediation;
import com.ixnotia.admediation.common.DGAdUtils;
import com.tinypiece.android.common.support.ADSupport;
import com.unity.melteno.UnitySta;
import com.unity.melteno.UserPrefs;
import com.unity.melteno.iap.IUnityPurchase;
import com.unity.melteno.iap.IUnitySkuDetails;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/**
 * GlobalApplication as Android creates it, fed by UnitySta as the ad and purchase events arrive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StorageApplication.class)
public class GlobalApplicationTest {
    private Context app;
    /**
     * The tests read this instance's last event per name and its user properties.
     */
    private FirebaseAnalytics firebase;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        firebase = FirebaseAnalytics.getInstance(app);
        // The taichi tiers are read for this country; the GB test replaces it with a country
        // missing from a tier.
        DGAdUtils.setCountryCode("US");
        // The taichi thresholds arrive from the loopback storage.
        Mediation.waitFor(() -> new File(app.getFilesDir(), "dgad_taichi.json").exists());
    }

    /**
     * An admob ad in USD; the price is per thousand, so 2.5 becomes revenue 0.0025.
     */
    private static ADSupport.AdInfo ad(double price, boolean rewarded) {
        return new ADSupport.AdInfo("admob", price, "USD", rewarded);
    }

    /**
     * Moves first_open_day back by today minus day, so the open-day count reads day; on day 0,
     * setDay(2) makes first_open_day smaller by two.
     */
    private void setDay(int day) {
        long today = UnitySta.getAppOpenDays();
        String prefs = "unity_sta";
        long first = app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getLong("first_open_day", 0);
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putLong("first_open_day", first + today - day).apply();
    }

    @Test
    public void createRecordsTheOpenStartsAdjustAndFirebaseAndFetchesTaichiAgainOnResume() throws Exception {
        // Creating the application recorded today's open, so the count starts at 0.
        assertEquals(0, UnitySta.getAppOpenDays());
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        Mediation.idle();
        // Adjust has an adid only after the queued mediation work runs.
        assertTrue(Adjust.getAdid() != null && !Adjust.getAdid().isEmpty());

        int fetches = Mediation.requests.size();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // Resuming an activity resumes Adjust and starts one more taichi fetch, for top.json under
        // the package.
        assertTrue(Adjust.isResumed());
        Mediation.waitFor(() -> Mediation.requests.size() == fetches + 1);
        assertEquals("/taichi/" + app.getPackageName() + "/top.json", Mediation.requests.get(fetches));
        controller.pause();
        assertFalse(Adjust.isResumed());
    }

    @Test
    public void adRevenueReachesAdjustFirebaseAndTheDayEvents() {
        UnitySta.onAdImpressionEvent(ad(2.5, true), "rewarded-unit");
        // Adjust gets nothing at the impression of a rewarded ad; onAdRewarded tracks its revenue.
        assertTrue(Adjust.getTracked().isEmpty());
        UnitySta.onAdRewarded(ad(2.5, true), "rewarded-unit");
        AdjustAdRevenue revenue = (AdjustAdRevenue) Adjust.getTracked().get(0);
        assertEquals(0.0025, revenue.getRevenue(), 1e-12);
        assertEquals("USD", revenue.getCurrency());
        assertEquals(0.0025, firebase.getLastEvent("ad_impression").getDouble("value"), 1e-12);
        // Day 0's revenue event is ad_revenue1, and it has no base_value.
        Bundle day0 = firebase.getLastEvent("ad_revenue1");
        assertEquals(0.0025, day0.getDouble("value"), 1e-12);
        assertFalse(day0.containsKey("base_value"));
        assertEquals(0.0025, UnitySta.getAdRevenueOnDay(0), 1e-12);

        setDay(1);
        UnitySta.onAdImpressionEvent(ad(4.0, false), "inter-unit");
        // Day 1 logs ad_revenue2 with value 0.004, and its base_value is day 0's 0.0025.
        Bundle day1 = firebase.getLastEvent("ad_revenue2");
        assertEquals(0.004, day1.getDouble("value"), 1e-12);
        assertEquals(0.0025, day1.getDouble("base_value"), 1e-12);

        setDay(2);
        int events = firebase.getEventNames().size();
        UnitySta.onAdImpressionEvent(ad(4.0, false), "inter-unit");
        // On day 2, Adjust gets its third revenue, but Firebase logs only ad_impression and no day
        // event.
        assertEquals(3, Adjust.getTracked().size());
        assertEquals(events + 1, firebase.getEventNames().size());
        assertEquals("ad_impression", firebase.getEventNames().get(events));
    }

    @Test
    public void taichiBuyEventsFollowTheTiers() {
        // The comment's example: tiers 15, 14, 13 at 0.1, 0.2, 0.5; stored 0.15; total 0.3.
        UserPrefs.setDoubleForKey("taichi_pre_revenue1", 0.15);
        int logged = AppEventsLogger.getLoggedEvents().size();
        // ad(300) gives revenue 0.3.
        UnitySta.onAdImpressionEvent(ad(300, false), "inter-unit");
        assertEquals(0.3, firebase.getLastEvent("buy14").getDouble("value"), 1e-9);
        assertNull(firebase.getLastEvent("buy15"));
        assertNull(firebase.getLastEvent("buy13"));
        // The tier event also goes to the Facebook logger under the same name.
        assertEquals("buy14", AppEventsLogger.getLoggedEvents().get(logged));
        assertEquals(0.3, UserPrefs.getDoubleForKey("taichi_pre_revenue1", 0), 1e-9);

        // No tier fires at 0.4, so the stored total stays.
        UnitySta.onAdImpressionEvent(ad(100, false), "inter-unit");
        // No new Facebook event is logged at 0.4.
        assertEquals(logged + 1, AppEventsLogger.getLoggedEvents().size());
        assertEquals(0.3, UserPrefs.getDoubleForKey("taichi_pre_revenue1", 0), 1e-9);

        // Day 1 walks its own tiers with the total of days 0 and 1. Tier 24 is not an object:
        // the walk ends there, and buy25, already logged, still updates the stored total.
        setDay(1);
        UnitySta.onAdImpressionEvent(ad(100, false), "inter-unit");
        // Days 0 and 1 sum to 0.5, which is stored under taichi_pre_revenue2 for day 1.
        assertEquals(0.5, firebase.getLastEvent("buy25").getDouble("value"), 1e-9);
        assertNull(firebase.getLastEvent("buy23"));
        assertEquals(0.5, UserPrefs.getDoubleForKey("taichi_pre_revenue2", 0), 1e-9);
    }

    @Test
    public void aCountryMissingFromATierEndsTheWalk() {
        DGAdUtils.setCountryCode("GB");
        // GB is missing from the tier, so nothing is logged and the stored total stays 0.
        UnitySta.onAdImpressionEvent(ad(900, false), "inter-unit");
        assertNull(firebase.getLastEvent("buy12"));
        assertEquals(0, UserPrefs.getDoubleForKey("taichi_pre_revenue1", 0), 0);
    }

    @Test
    public void iapRevenueGoesToAdjustInCurrencyUnitsWithTheOrderId() {
        UnitySta.onIapPurchaseEvent(new IUnityPurchase() {
            @Override
            public String getOrderId() {
                return "GPA.1234";
            }
        }, new IUnitySkuDetails() {
            @Override
            public long getPriceAmountMicros() {
                // 1990000 micros divided by one million give 1.99 EUR.
                return 1990000;
            }

            @Override
            public String getPriceCurrencyCode() {
                return "EUR";
            }
        });
        AdjustEvent event = (AdjustEvent) Adjust.getTracked().get(0);
        assertEquals("YOUR_ADJUST_PURCHASE_EVENT_TOKEN", event.getEventToken());
        assertEquals(1.99, event.getRevenue(), 0);
        assertEquals("EUR", event.getCurrency());
        assertEquals("GPA.1234", event.getOrderId());
    }

    private static AdjustAttribution attribution(String network) {
        AdjustAttribution attribution = new AdjustAttribution();
        // Only network and campaign are set, and the tests below vary the network.
        attribution.network = network;
        attribution.campaign = "spring";
        return attribution;
    }

    @Test
    public void attributionReachesFirebaseTheHouseAdsAndUnityAndDecidesTheLocalInterstitial() throws Exception {
        int sent = UnityPlayer.getMessages().size();
        Adjust.attribute(attribution("Facebook Installs"));
        // The network reaches Firebase as adjust_network and the house-ad client as the pending
        // network.
        assertEquals("Facebook Installs", firebase.getUserProperty("adjust_network"));
        assertEquals("Facebook Installs", MeltenoGameShow.getPending("network"));
        List<String[]> messages = UnityPlayer.getMessages();
        // The last Unity message is onDataDidChange; its JSON has key attribution and carries the
        // attribution under data.
        String[] message = messages.get(messages.size() - 1);
        assertEquals("onDataDidChange", message[1]);
        JSONObject data = new JSONObject(message[2]);
        assertEquals("attribution", data.getString("key"));
        assertEquals("spring", data.getJSONObject("data").getString("campaign"));
        assertTrue(messages.size() > sent);
        // The house-ad client is not inited yet, so the interstitial is left alone.
        assertFalse(MeltenoGameShow.hasInterstitial());

        // With the client inited and the settings enabling local_cb_interstitial, a Facebook
        // Installs attribution loads the house interstitial.
        MeltenoGameShow.init(app, null);
        app.getSharedPreferences("diguo_appconfig", Context.MODE_PRIVATE).edit()
                .putString("settings", "{\"local_cb_interstitial\":true,\"house_ads\":[{\"adjust_tracker\":\"abc\"}]}").apply();
        Adjust.attribute(attribution("Facebook Installs"));
        assertTrue(MeltenoGameShow.hasInterstitial());

        Adjust.attribute(attribution("Organic"));
        // Organic attribution disables the interstitial; it is enabled again so the next step
        // starts from the same state.
        assertFalse(MeltenoGameShow.isInterstitialEnabled());
        MeltenoGameShow.setInterstitialEnable(true);

        // With the "Non-Organic" test switch, organic users get it too.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.melteno.test.switches", "ad,Non-Organic");
        Adjust.attribute(attribution("Organic"));
        assertTrue(MeltenoGameShow.hasInterstitial());
    }

    @Test
    @Config(application = NoAdjustApplication.class)
    public void withoutAnAdjustTokenNothingIsForwardedToAdjust() {
        // Clears any resumed flag first, so the false below means the activity's resume never
        // reached Adjust.
        Adjust.onPause();
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(Adjust.isResumed());
    }
}
