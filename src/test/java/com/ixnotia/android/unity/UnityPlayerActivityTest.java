/*
 * Drives UnityPlayerActivity under Robolectric the way the game calls it, through an AppHarness
 * that starts it over a JSON config, and checks three things: the views it lays over the player,
 * the messages the game heard (read back with app.last and app.count), and the state of the
 * mediation singletons. Ad loads and callbacks arrive as posted work, so each test polls with
 * Mediation.waitFor or runs Mediation.idle or idleFor before it asserts. The overlay and banner
 * helpers find views by position in the tree. The content view's first child is the UnityPlayer,
 * and its first child is the overlay RelativeLayout that holds the banner containers and the
 * native layout.
 */
package com.ixnotia.android.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bigc.solitaire.spider.R;
import com.cocos2d.melteno.template.SHNotification;
import com.cocos2d.melteno.template.UnityShare;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.DGAdLoaderGroup;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.DGAdRemoteConfig;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.Mediation;
import com.ixnotia.admediation.MediationTest;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdType;
import com.ixnotia.android.SpreadPrivacyPolicy;
import com.melteno.billing.PaidStore;
import com.melteno.billing.UnityIap;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Locale;

/**
 * The launch activity as the game calls it, over the test config; what the game hears comes
 * from the Unity player stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /**
     * Parses a message payload as JSON and returns its "source" field. For example,
     * {"source":"banner"} yields "banner". A payload that is not JSON, or has no such key, throws
     * JSONException and fails the test.
     */
    private static String source(String json) throws Exception {
        return new JSONObject(json).getString("source");
    }

    /** The ad overlay the activity puts over the game. */
    private static RelativeLayout overlay(UnityPlayerActivity activity) {
        // Relies on child order: if the player or the overlay is not the first child, the casts
        // throw ClassCastException.
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (RelativeLayout) player.getChildAt(0);
    }

    /** The banner container holding the ad of this unit, or null. */
    private static DGAdBannerView banner(UnityPlayerActivity activity, String unit) {
        RelativeLayout overlay = overlay(activity);
        // Walks the overlay's children in order and returns the first container whose first child
        // is an AdView with this unit id. The child-count check stops empty containers from
        // reaching getChildAt(0). A container holding any other view type would fail the AdView
        // cast.
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View child = overlay.getChildAt(i);
            if (child instanceof DGAdBannerView && ((DGAdBannerView) child).getChildCount() > 0
                    && unit.equals(((AdView) ((DGAdBannerView) child).getChildAt(0)).getAdUnitId())) {
                return (DGAdBannerView) child;
            }
        }
        // Returning null rather than throwing lets tests poll this helper inside Mediation.waitFor
        // until the banner has loaded.
        return null;
    }

    @Test
    public void startBuildsThePlayerTheBannerBoxAndTheChannelAndLoadsTheMediationOnce() throws Exception {
        // The config gives ad_round_fb 2.9 and fb_banner_request_interval 2.5. Both are later read
        // back as 2, so the activity passes them on as truncated ints.
        AppHarness app = new AppHarness("{\"game_function_settings\":{\"ad_round_fb\":2.9,\"fb_banner_on\":true,"
                + "\"fb_banner_request_interval\":2.5}}", "ad").start();
        RelativeLayout overlay = overlay(app.activity);
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        View box = overlay.getChildAt(0);
        float density = app.activity.getResources().getDisplayMetrics().density;
        // The box is 320 by 50 density-independent pixels, cast to int pixels. At density 1.5 that
        // is 480 by 75.
        assertEquals((int) (320 * density), box.getLayoutParams().width);
        assertEquals((int) (50 * density), box.getLayoutParams().height);
        NotificationManager notifications = app.activity.getSystemService(NotificationManager.class);
        // The default notification channel must already exist once start returns, before any
        // notification is posted.
        assertNotNull(notifications.getNotificationChannel(app.activity.getString(com.bigc.solitaire.spider.R.string.default_notification_channel_id)));

        // The IP service cannot be reached, so the device's country stays; a later answer with a
        // country replaces it and does not load the mediation again.
        assertEquals(Locale.getDefault().getCountry(), DGAdUtils.getCountryCode());
        // An IP answer with a country replaces the device country. The following answer has an
        // empty country, so it leaves "DE" in place.
        app.activity.onIP("ok", "DE", false);
        app.activity.onIP("ok", "", false);
        assertEquals("DE", DGAdUtils.getCountryCode());
        // Two seconds of idle leaves room for a second mediation load to happen. Exactly one
        // config.json request then shows the load ran once.
        Mediation.idleFor(2000);
        assertEquals(1, Mediation.requests.stream().filter(r -> r.endsWith("config.json")).count());

        // The key is present, so the default 3 is not used, and 2.9 reads as 2.
        assertEquals(2, DGAdRemoteConfig.getInstance().getIntForKey("ad_round_fb", 3));
        assertTrue(DGAdSetting.isTestAdModel());
        RuntimeException problem = new RuntimeException("mediation");
        // A mediation exception has to end up in the Crashlytics recorded list, which shows the
        // activity wired DGAdSetting's reporting to Crashlytics.
        DGAdSetting.recordException(problem);
        assertTrue(FirebaseCrashlytics.getInstance().getRecorded().contains(problem));
        // With fb_banner_on true, the banner placement's platforms include facebook_0.
        assertTrue(DGAdConfig.getInstance().getPlacementData("banner").getJSONObject("platforms").has("facebook_0"));
        // A static field, read directly: 2.5 from the config truncates to 2.
        assertEquals(2, DGAdLoaderGroup.fbRequestInterval);
    }

    @Test
    public void theBannerShowsPausesResumesAndReportsClicks() throws Exception {
        // A null config starts the activity on the default test config.
        AppHarness app = new AppHarness(null, "").start();
        // onCreate asked for the bottom banner before the mediation launched.
        Mediation.waitFor(() -> banner(app.activity, "banner-admob") != null);
        DGAdBannerView box = banner(app.activity, "banner-admob");
        // getRules() keeps RelativeLayout.TRUE in the slot of each anchor that is set, so this
        // checks the box is pinned to the bottom.
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) box.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals("banner", source(app.last("onBannerShown")));
        // A click on the AdView reaches the game only after the posted callback runs, hence the
        // idle before the count.
        box.getChildAt(0).performClick();
        Mediation.idle();
        assertEquals(1, app.count("onBannerClicked"));

        // Pausing uses GONE, not INVISIBLE, so the hidden banner takes no layout space.
        app.activity.pauseADBanner();
        assertEquals(View.GONE, box.getVisibility());
        app.activity.resumeADBanner();
        assertEquals(View.VISIBLE, box.getVisibility());
        // showAD returns the banner height in pixels, which is 50 dp times density. Gravity TOP
        // moves the same box to ALIGN_PARENT_TOP instead of making a new one.
        float height = app.activity.showAD(false, true, android.view.Gravity.TOP);
        assertEquals(50 * app.activity.getResources().getDisplayMetrics().density, height, 0);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) box.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
    }

    @Test
    public void interstitialsReachUnityAndBringTheOtherAdsBack() throws Exception {
        // The harness is built but not started, so the served config can be replaced before the
        // activity asks for it.
        AppHarness app = new AppHarness(null, "");
        // The config's first interstitial has no platforms, so no placement is built for it.
        JSONObject placements = new JSONObject().put("inter_off", new JSONObject().put("type", "Interstitial").put("platforms", new JSONObject()));
        JSONObject test = new JSONObject(MediationTest.config()).getJSONObject("placements");
        for (java.util.Iterator<String> it = test.keys(); it.hasNext(); ) {
            String name = it.next();
            placements.put(name, test.get(name));
        }
        // The loopback storage serves this document under the app's package path, in place of the
        // default config.
        Mediation.documents.put("/admediation/com.bigc.solitaire.spider/config.json", new JSONObject().put("placements", placements).toString());
        app.start();
        // Waiting for the bottom banner as well matters: the asserts below check that showing the
        // interstitial hides it.
        Mediation.waitFor(() -> DGAdMediationManager.getInstance().cacheCount(DGAdType.Interstitial) == 2
                && banner(app.activity, "banner-admob") != null);
        assertTrue(app.activity.isGameInterstitialAdReady("level_end"));
        assertEquals("inter", source(app.last("onInterstitialLoaded")));
        // This flag makes the next dismissal also send videoDismiss with "2".
        app.activity.setWillShowRewardInterstitial(true);
        assertTrue(app.activity.showGameInterstitialAd("level_end", ""));
        Mediation.idle();
        DGAdBannerView box = banner(app.activity, "banner-admob");
        // While an interstitial is on screen, the bottom banner is GONE.
        assertEquals(View.GONE, box.getVisibility());
        assertEquals("level_end", source(app.last("onInterstitialShown")));

        // A click on the interstitial already brings the banner back, before the ad is dismissed.
        FullScreenAd.getOnScreen().getFullScreenContentCallback().onAdClicked();
        Mediation.idle();
        assertEquals(View.VISIBLE, box.getVisibility());
        FullScreenAd.getOnScreen().getFullScreenContentCallback().onAdDismissedFullScreenContent();
        Mediation.idle();
        assertEquals("level_end", source(app.last("onInterstitialDismissed")));
        assertEquals(1, app.count("onInterstitialClicked"));
        // "2" marks a dismissal after setWillShowRewardInterstitial(true).
        assertEquals("2", app.last("videoDismiss"));

        // The flag was consumed: the next dismissal sends no videoDismiss.
        assertTrue(app.activity.showGameInterstitialAd("level_end", ""));
        Mediation.idle();
        FullScreenAd.getOnScreen().getFullScreenContentCallback().onAdDismissedFullScreenContent();
        Mediation.idle();
        assertEquals(2, app.count("onInterstitialDismissed"));
        // The count stays at one, so the second dismissal, without the flag, sent no videoDismiss.
        assertEquals(1, app.count("videoDismiss"));
    }

    @Test
    public void rewardedVideosTellUnityWhetherTheyWereCompleted() throws Exception {
        AppHarness app = new AppHarness(null, "").start();
        // The token is given before the show. After the show, the manager holds it for the
        // "rewarded" placement.
        app.activity.setRewardVideoToken("user-42");
        // Two rewarded ads get cached. The first one shown is a Google RewardedAd, and the second
        // is Pangle's.
        Mediation.waitFor(() -> DGAdMediationManager.getInstance().cacheCount(DGAdType.RewardedVideo) == 2);
        assertTrue(app.activity.isRewardVideoReady());
        app.activity.showRewardVideo();
        Mediation.idle();
        assertEquals("user-42", DGAdMediationManager.getInstance().getToken("rewarded"));
        RewardedAd ad = (RewardedAd) FullScreenAd.getOnScreen();
        // A reward earned before dismissal is what produces onRewardedVideoCompleted and
        // videoDismiss "1".
        ad.getRewardListener().onUserEarnedReward(new RewardItem() {});
        ad.getFullScreenContentCallback().onAdDismissedFullScreenContent();
        Mediation.idle();
        assertEquals(1, app.count("onRewardedVideoShown"));
        assertEquals(1, app.count("onRewardedVideoCompleted"));
        assertEquals("1", app.last("videoDismiss"));

        // The next video, Pangle's, is closed early.
        app.activity.showRewardVideo();
        Mediation.idle();
        com.bytedance.sdk.openadsdk.TTRewardVideoAd pangle = (com.bytedance.sdk.openadsdk.TTRewardVideoAd) com.bytedance.sdk.openadsdk.TTBiddingAd.getOnScreen();
        // Closing with no reward earned gives videoDismiss "0". The dismissed count of two
        // includes the first video.
        pangle.getRewardAdInteractionListener().onAdClose();
        Mediation.idle();
        assertEquals(2, app.count("onRewardedVideoDismissed"));
        assertEquals("0", app.last("videoDismiss"));
    }

    @Test
    public void rewardedInterstitialsAreNeverReadyAndPlatformNamesPickTheAd() throws Exception {
        AppHarness app = new AppHarness(null, "").start();
        Mediation.waitFor(() -> DGAdMediationManager.getInstance().cacheCount(DGAdType.Interstitial) == 2);
        // Rewarded interstitials report not ready and refuse to show, even with two interstitials
        // cached.
        assertFalse(app.activity.isGameRewardedInterstitialAdReady());
        assertFalse(app.activity.showGameRewardedInterstitialAd());
        // "fyber" alone finds nothing, but a comma-separated list that also names GoogleAdManager
        // matches. The lowercase "googleadmanager" matches too, so these names match regardless of
        // case.
        assertFalse(app.activity.hasAdWithPlatforms("fyber", 0));
        assertTrue(app.activity.hasAdWithPlatforms("Fyber, GoogleAdManager", 0));
        assertFalse(app.activity.showAdWithPlatforms("token-7", "fyber", 0));
        assertTrue(app.activity.showAdWithPlatforms("token-7", "googleadmanager", 0));
        Mediation.idle();
        assertEquals(1, app.count("onInterstitialShown"));
        // The token given to showAdWithPlatforms is stored on the "inter" placement.
        assertEquals("token-7", DGAdMediationManager.getInstance().getToken("inter"));
    }

    @Test
    public void bbannersAndNativeAdsShowHideAndResume() throws Exception {
        AppHarness app = new AppHarness(null, "").start();
        // The wait covers the bbanner placement, the native ad and the bottom banner, since later
        // asserts check all three.
        Mediation.waitFor(() -> app.activity.hasBbanner("shop") && app.activity.hasNativeAd() && banner(app.activity, "banner-admob") != null);
        // The Rect is left, top, right, bottom. The frame gets left margin 0, top margin 100,
        // width 300 and height 350 - 100 = 250.
        app.activity.showBbanner("bbanner", "shop", new Rect(0, 100, 300, 350), true);
        Mediation.waitFor(() -> banner(app.activity, "bbanner-admob") != null);
        DGAdBannerView frame = banner(app.activity, "bbanner-admob");
        RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(Arrays.asList(0, 100, 300, 250), Arrays.asList(frameParams.leftMargin, frameParams.topMargin, frameParams.width, frameParams.height));
        // The banner loaded before the frame was given is dropped for one of the frame's size.
        assertEquals(300, ((AdView) frame.getChildAt(0)).getAdSize().getWidth());
        assertEquals("shop", source(app.last("onBbannerShown")));
        // Hiding a bbanner uses GONE; the resume below restores VISIBLE.
        app.activity.hideBbanner("shop", false);
        assertEquals(View.GONE, frame.getVisibility());
        // resumeBbanner's second argument becomes the bbanner placement's token.
        app.activity.resumeBbanner("shop", "https://game.example/event");
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals("https://game.example/event", DGAdMediationManager.getInstance().getToken("bbanner"));

        // Only the top margin (20) and the height (200) are checked, taken from the second and
        // fourth arguments.
        app.activity.setNativeAdRect(10, 20, 300, 200);
        app.activity.showNativeAD("{}", "menu");
        Mediation.idle();
        assertEquals("menu", source(app.last("onNativeAdShown")));
        // The native layout is the overlay's last child.
        RelativeLayout nativeLayout = (RelativeLayout) overlay(app.activity).getChildAt(overlay(app.activity).getChildCount() - 1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nativeLayout.getLayoutParams();
        assertEquals(20, params.topMargin);
        assertEquals(200, params.height);
        // Showing the native ad hides both the bottom banner and the bbanner frame.
        assertEquals(View.GONE, banner(app.activity, "banner-admob").getVisibility());
        assertEquals(View.GONE, frame.getVisibility());
        // FadeIn starts the layout at alpha 0. Idling 400 ms, longer than the 300 ms duration,
        // lets it end at alpha 1.
        app.activity.doPresentAnimation(com.cocos2d.melteno.template.NativeHelper.NativeAnimation.FadeIn, 300);
        assertEquals(0f, nativeLayout.getAlpha(), 0);
        Mediation.idleFor(400);
        assertEquals(1f, nativeLayout.getAlpha(), 0);
        nativeLayout.getChildAt(0).performClick();
        Mediation.idle();
        assertEquals(1, app.count("onNativeAdClicked"));

        // Hiding the native ad brings the bottom banner back.
        app.activity.hideNativeAD(false);
        assertEquals(View.GONE, nativeLayout.getVisibility());
        assertEquals(View.VISIBLE, banner(app.activity, "banner-admob").getVisibility());
        // With neither options nor a placement, the native ad is only resumed: the banners stay.
        app.activity.showNativeAD("{}", "menu");
        // After pauseNativeAD, resumeADBanner restores the banners but leaves the native layout
        // GONE.
        app.activity.pauseNativeAD();
        app.activity.resumeADBanner();
        assertEquals(View.GONE, nativeLayout.getVisibility());
        // A null options string with an empty placement makes the call a plain resume: the native
        // ad shows and the banner stays visible.
        app.activity.showNativeAD(null, "");
        assertEquals(View.VISIBLE, nativeLayout.getVisibility());
        assertEquals(View.VISIBLE, banner(app.activity, "banner-admob").getVisibility());

        // The other form places the ad as it shows it.
        app.activity.showNativeAD("{}", 5, 6, 300, 150, "shop");
        // The six-argument form reads x 5, y 6, width 300 and height 150, then hides the banner
        // again.
        params = (RelativeLayout.LayoutParams) nativeLayout.getLayoutParams();
        assertEquals(Arrays.asList(5, 6, 150), Arrays.asList(params.leftMargin, params.topMargin, params.height));
        assertEquals(View.GONE, banner(app.activity, "banner-admob").getVisibility());
    }

    @Test
    public void theNativeXPauseDialogPausesAndResumesEveryAdAndTheBackKeyClosesIt() throws Exception {
        AppHarness app = new AppHarness(null, "").start();
        Mediation.waitFor(() -> app.activity.hasNativeAdX() && banner(app.activity, "banner-admob") != null);
        // Showing the NativeX ad opens a dialog and hides the bottom banner.
        app.activity.showNativeAdX("pause", "{}", 1);
        Mediation.idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, banner(app.activity, "banner-admob").getVisibility());
        assertEquals("pause", source(app.last("onNativeAdShown")));
        // With the dialog open, back closes the dialog instead of starting the exit flow, so
        // onAppQuit is never sent.
        app.activity.onBackPressed();
        Mediation.idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, banner(app.activity, "banner-admob").getVisibility());
        // The dismissal reaches the game with an empty payload.
        assertEquals("", app.last("onNativeXDismissed"));
        assertEquals(0, app.count("onAppQuit"));
    }

    @Test
    public void theBackKeyOpensTheExitDialogWithANativeAdElseThePlainOne() throws Exception {
        AppHarness app = new AppHarness(null, "").start();
        Mediation.waitFor(() -> app.activity.hasNativeAd() && banner(app.activity, "banner-admob") != null);
        // With a native ad cached, back opens an AlertDialog carrying that ad and hides the bottom
        // banner.
        app.activity.onBackPressed();
        android.app.AlertDialog exit = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, banner(app.activity, "banner-admob").getVisibility());
        // The negative button keeps the app running and brings the banner back.
        exit.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Mediation.idle();
        assertEquals(View.VISIBLE, banner(app.activity, "banner-admob").getVisibility());

        // The native ad went with that dialog; now the activity's own confirmation opens.
        app.activity.onBackPressed();
        Mediation.idle();
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The confirmation is a new dialog instance, not the exit dialog shown again.
        assertTrue(confirm != exit && confirm.isShowing());
        // The positive button quits: the game hears onAppQuit exactly once.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Mediation.idle();
        assertEquals(1, app.count("onAppQuit"));
    }

    @Test
    public void houseAdsReachUnityAndTheirTrackersAreRequested() throws Exception {
        // The house ad carries tracker abc123, and its requests are then looked for on the
        // loopback server.
        AppHarness app = new AppHarness("{\"house_ads\":[{\"adjust_tracker\":\"abc123\",\"adjust_creative\":\"cr1\"}]}", "");
        // Set before start, so the activity sends tracking requests as paths on the loopback
        // server's URL.
        AppHarness.meta("com.unity.melteno.adjust.tracking", Mediation.url());
        app.start();
        // The house banner spreads with the banners (com.melteno.dcb.banner.on).
        Mediation.waitFor(() -> Mediation.requests.stream().anyMatch(r -> r.equals("/impression/abc123")));
        // The Melteno interstitial is reported ready only after cacheInterstitial.
        assertFalse(app.activity.hasMeltenoInterstitial());
        com.degoo.diguogameshow.MeltenoGameShow.cacheInterstitial();
        assertTrue(app.activity.hasMeltenoInterstitial());
        app.activity.showMeltenoInterstitial("menu");
        assertEquals("menu", app.last("interstitialDidShow"));
        com.degoo.diguogameshow.FGAppItem item = new com.degoo.diguogameshow.FGAppItem();
        item.adjust_tracker = "abc123";
        // Between them, the click and the close lead to the click path /abc123 and a second
        // /impression/abc123.
        com.degoo.diguogameshow.MeltenoGameShow.getDelegate().didClickInterstitial("menu", item);
        com.degoo.diguogameshow.MeltenoGameShow.getDelegate().didCloseInterstitial();
        Mediation.waitFor(() -> Mediation.requests.contains("/abc123") && Mediation.requests.stream().filter(r -> r.equals("/impression/abc123")).count() == 2);
        assertEquals("menu", app.last("interstitialDidClick"));
        // The close reaches the game with an empty payload.
        assertEquals("", app.last("interstitialDidClose"));
    }

    @Test
    public void tapjoyRewardsReachUnity() throws Exception {
        AppHarness app = new AppHarness(null, "").start();
        Mediation.waitFor(() -> app.activity.hasTapjoyRewards());
        // Ready content is announced to the game once.
        assertEquals(1, app.count("tapjoyContentIsReady"));
        app.activity.showTapjoyRewards();
        // Showing consumes the content, so it is no longer ready.
        assertFalse(app.activity.hasTapjoyRewards());
        com.tapjoy.Tapjoy.getEarnedCurrencyListener().onEarnedCurrency("coins", 25);
        // Only the amount, 25, reaches the game, as the string "25". The currency name is not
        // passed on.
        assertEquals("25", app.last("addTapjoyCurrency"));
    }

    @Test
    public void aNoAdPurchaseTakesTheBannersAndTheBbannerDownAndSetsTheNoAdDefault() throws Exception {
        AppHarness app = new AppHarness(null, "").start();
        // Set after start but before initSdk, so the billing calls initSdk makes are answered from
        // PaidStore's catalog.
        PaidStore.paying = true;
        Mediation.waitFor(() -> banner(app.activity, "banner-admob") != null && app.activity.hasBbanner("shop"));
        app.activity.initSdk();
        Mediation.idle();
        app.activity.showBbanner("bbanner", "shop", new Rect(0, 100, 300, 350), true);
        Mediation.waitFor(() -> banner(app.activity, "bbanner-admob") != null);
        DGAdBannerView frame = banner(app.activity, "bbanner-admob");
        DGAdBannerView box = banner(app.activity, "banner-admob");
        // The purchase goes through PaidStore.launchBillingFlow. Its update is posted to the main
        // looper, so the idle delivers it.
        UnityIap.purchase("remove_ads");
        Mediation.idle();
        assertTrue(UnityIap.isIAPNoAD());
        assertEquals(1, app.count("onProductPurchaseSucceeded"));
        // The bottom banner goes GONE, while the bbanner frame is emptied of its ad.
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(0, frame.getChildCount());
        // Ten seconds of idle give any reload a chance. Banners stay at height 0 and no native ad
        // loads, but interstitials remain ready.
        Mediation.idleFor(10000);
        assertEquals(0, app.activity.showAD(false, false, 0), 0);
        assertFalse(app.activity.hasNativeAd());
        assertTrue(app.activity.isGameInterstitialAdReady("level_end"));
    }

    @Test
    public void thePrivacyPolicyShowsItsPageAndEveryCloseHidesTheSystemUi() throws Exception {
        AppHarness app = new AppHarness(null, "").start();
        UnityPlayer player = (UnityPlayer) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
        SpreadPrivacyPolicy.showPrivacyPolicy(app.activity);
        SpreadPrivacyPolicy dialog = (SpreadPrivacyPolicy) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = dialog.findViewById(R.id.ppWebView);
        // The dialog's WebView loads the configured policy page, and its title view shows the page
        // title.
        assertEquals("https://example.com/privacy-policy.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("Privacy Policy", ((TextView) dialog.findViewById(R.id.pp_title_textview)).getText().toString());

        // Clearing the flags first means the next assert sees flags that hidePP set again.
        player.setSystemUiVisibility(0);
        dialog.hidePP();
        assertFalse(dialog.isShowing());
        // After hidePP, the player has the hide-navigation flag set again.
        assertTrue((player.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // After hidePP, the same dialog instance shows again.
        SpreadPrivacyPolicy.showPrivacyPolicy(app.activity);
        assertTrue(dialog.isShowing());

        // The close button dismisses the dialog in a way that makes the next show build a new
        // instance.
        dialog.findViewById(R.id.pp_close_button).performClick();
        assertFalse(dialog.isShowing());
        SpreadPrivacyPolicy.showPrivacyPolicy(app.activity);
        SpreadPrivacyPolicy again = (SpreadPrivacyPolicy) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        // Back on the dialog closes it.
        again.onBackPressed();
        assertFalse(again.isShowing());
    }

    @Test
    public void lifecycleInputAndServiceResultsReachThePlayerAdsNotificationsAndUnity() throws Exception {
        AppHarness app = new AppHarness(null, "").start();
        UnityPlayer player = (UnityPlayer) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
        // The splash ad must be cached before the pause, so that the resume can show it.
        Mediation.waitFor(() -> DGAdMediationManager.getInstance().hasCached("splash"));
        AlarmManager alarms = app.activity.getSystemService(AlarmManager.class);
        // Recording the call count now lets the later sublist hold only the pause and resume
        // calls.
        int before = player.getCalls().size();
        // Pausing schedules a reminder alarm.
        app.controller.pause();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Firing the reminder receiver by hand posts exactly one notification.
        new SHNotification.Receiver().onReceive(app.activity, new Intent());
        NotificationManager notifications = app.activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Back from the background: the reminder is called off and the splash ad shows.
        app.controller.resume();
        Mediation.idle();
        // The resume cancels the alarm, clears the notification and shows the splash ad.
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals("splash", source(app.last("onSplashAdDidShown")));
        assertEquals(java.util.Arrays.asList("pause", "resume"), player.getCalls().subList(before, player.getCalls().size()));

        // Of these calls, the two trims produce only one player call, "lowMemory". The other calls
        // are forwarded in order as the last five entries.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        app.activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        app.activity.onWindowFocusChanged(true);
        app.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        app.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        app.controller.newIntent(new Intent());
        java.util.List<String> calls = player.getCalls();
        assertEquals(java.util.Arrays.asList("injectEvent:KeyEvent", "injectEvent:MotionEvent", "windowFocusChanged:true", "lowMemory", "newIntent"),
                calls.subList(calls.size() - 5, calls.size()));

        app.activity.onCloudAuth("signed-in");
        app.activity.onCloudPushData("saved");
        app.activity.onNetworkInfo("wifi");
        UnityShare.sUnityShareCallback.onUnityShareResult(true);
        // Request code 7 is not forwarded. Only the 201119 result reaches the game, and grant
        // result 0 (PERMISSION_GRANTED) reads as true.
        app.activity.onRequestPermissionsResult(7, new String[]{"android.permission.CAMERA"}, new int[]{0});
        app.activity.onRequestPermissionsResult(201119, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});
        assertEquals("signed-in", app.last("onCloudAuth"));
        assertEquals("saved", app.last("onCloudPushData"));
        assertEquals("wifi", app.last("onNetworkInfo"));
        assertEquals("true", app.last("onUnityShareResult"));
        assertEquals(1, app.count("onRequestPermissionsResult"));
        JSONObject permission = new JSONObject(app.last("onRequestPermissionsResult"));
        assertTrue(permission.getJSONObject("permissions").getBoolean("android.permission.POST_NOTIFICATIONS"));

        boolean[] ran = {false};
        // The task runs only once posted work is idled, so the flag is checked after the idle.
        app.activity.runOnGameThread(() -> ran[0] = true);
        Mediation.idle();
        assertTrue(ran[0]);
    }
}
