/*
 * Drives UnityIap through its static calls under Robolectric and checks three outputs: the game
 * handler's calls, the UnitySta listener's IAP events, and the messages sent to UnityPlayer. setUp
 * resets the UnityIap and DDIap singletons and PaidStore, so every test runs setup from scratch.
 * Billing answers and other posted work arrive on the main looper, so each action is followed by
 * idle() before its results are checked. Tests that expect payments to succeed set
 * PaidStore.paying before setup, and manifest meta-data is changed before setup in the tests that
 * depend on it.
 */
package com.melteno.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.util.Base64;

import com.cocos2d.melteno.template.GameBaseHandlerInterface;
import com.cocos2d.melteno.template.PubShareService;
import com.cocos2d.melteno.template.Utils;
import com.tinypiece.android.common.support.ADSupport;
import com.unity.melteno.UnitySta;
import com.unity.melteno.iap.IUnityPurchase;
import com.unity.melteno.iap.IUnitySkuDetails;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * UnityIap as the game calls it, over the Play Billing stand-in, or over the test's paid store.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityIapTest {
    private Activity activity;
    /**
     * Each game handler call, stored as method name, a colon and its first argument.
     */
    private final List<String> handler = new ArrayList<>();
    /**
     * IAP events from the UnitySta listener as "kind:item:detail" strings, in the order they
     * fired.
     */
    private final List<String> sta = new ArrayList<>();
    /**
     * Size of UnityPlayer's message list when setUp ran; unity() skips that many so that messages
     * from earlier tests are not counted.
     */
    private int unitySeen;

    @Before
    public void setUp() {
        // Both singletons and PaidStore are reset so that inited state, owned items and no-ad
        // flags do not leak from one test into the next.
        ReflectionHelpers.setStaticField(UnityIap.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(DDIap.class, "sInstance", null);
        PaidStore.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setActivity(activity);
        // A dynamic proxy records every handler method it receives with args[0] and returns null,
        // so each logged call must have at least one argument.
        PubShareService.getInstance().setGameHandler((GameBaseHandlerInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{GameBaseHandlerInterface.class}, (proxy, method, args) -> {
                    handler.add(method.getName() + ":" + args[0]);
                    return null;
                }));
        // Only the three IAP callbacks are recorded; the ad callbacks do nothing.
        UnitySta.setListener(new UnitySta.Listener() {
            @Override public void onAdImpression(ADSupport.AdInfo info, String id) {}
            @Override public void onAdRewarded(ADSupport.AdInfo info, String id) {}
            @Override public void onAdDidClick(ADSupport.AdInfo info, String id) {}
            @Override public void onAdDidDismiss(ADSupport.AdInfo info, String id) {}
            @Override public void onIapPurchased(IUnityPurchase p, IUnitySkuDetails d) {
                sta.add("purchased:" + p.getOrderId() + ":" + d.getPriceAmountMicros());
            }
            @Override public void onIapStartPurchase(String item, IUnitySkuDetails d) {
                // Logs whether product details were known when the purchase started.
                sta.add("start:" + item + ":" + (d != null));
            }
            @Override public void onIabPurchaseFailed(String item, IUnitySkuDetails d, String error) {
                sta.add("failed:" + item + ":" + error);
            }
        });
        unitySeen = UnityPlayer.getMessages().size();
    }

    private void meta(String key, String value) {
        // Edits the installed package's meta-data in place; tests call this before setUp so the
        // value is there when setup runs.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    private static void idle() {
        // Runs every task due on the main looper, including tasks those tasks post, so chained
        // asynchronous answers all complete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Unity's messages since the test began, as "method(message)". */
    private List<String> unity() {
        List<String> out = new ArrayList<>();
        List<String[]> all = UnityPlayer.getMessages();
        // Example: if three messages existed at setUp and five exist now, only the last two are
        // returned, with m[1] as the method and m[2] as the message.
        for (String[] m : all.subList(unitySeen, all.size())) {
            out.add(m[1] + "(" + m[2] + ")");
        }
        return out;
    }

    private boolean setUp(Activity a) {
        // Setup's asynchronous connection and queries only finish once the looper is drained, so
        // the boolean alone does not mean they are complete.
        boolean result = UnityIap.getInstance().setup(a);
        idle();
        return result;
    }

    @Test
    public void withoutAKeyNothingInitsAndPurchasesFailAtOnce() {
        // With an empty key setup fails, a purchase fails straight to Unity without any UnitySta
        // event, and restore sends nothing.
        meta("com.melteno.iab.key", "");
        assertFalse(setUp(activity));
        assertFalse(UnityIap.getInstance().isInited());
        assertFalse(UnityIap.isIAPSupported());
        assertEquals("[]", UnityIap.getSubscriptions());
        UnityIap.purchase("coins_100");
        UnityIap.restore();
        idle();
        assertEquals(List.of("onProductPurchaseFailed(coins_100)"), unity());
        assertTrue(sta.isEmpty());
    }

    @Test
    public void anUnpaidPurchaseShowsProgressAsksBillingAndFails() {
        assertTrue(setUp(activity));
        assertTrue(UnityIap.isIAPSupported());
        UnityIap.purchase("coins_100");
        UnityIap.updateSubscription("vip_weekly", "vip_monthly");
        idle();
        // The dialog showed the tip_waiting text during the purchase and is dismissed once billing
        // has answered.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(com.bigc.solitaire.spider.R.string.tip_waiting), shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        // No product details were found, so the start event logs false and the flow is refused
        // with response code 5, DEVELOPER_ERROR.
        assertEquals("start:coins_100:false", sta.get(0));
        assertTrue(sta.get(1).startsWith("failed:coins_100:5:"));
        // The third event, index 2, is not checked; the fourth event reports that the change fails
        // because vip_weekly is not owned.
        assertEquals("failed:vip_monthly:not subscribed to vip_weekly", sta.get(3));
        assertEquals(List.of("onIabSetupFinished(true)", "onSubscriptions(null)",
                "onProductPurchaseFailed(coins_100)", "onProductPurchaseFailed(vip_monthly)"), unity());
        assertFalse(UnityIap.isIAPNoAD());
    }

    @Test
    public void setupRegistersTheSkusAndPaidPurchasesReachTheGameAndUnity() throws Exception {
        PaidStore.paying = true;
        assertTrue(setUp(activity));
        // Setup asks for details of the three in-app and two subscription SKUs, then queries owned
        // purchases of each type, in this order.
        assertEquals(List.of("inapp:coins_100", "inapp:coins_500", "inapp:remove_ads", "subs:vip_weekly", "subs:vip_monthly",
                "owned:inapp", "owned:subs"), PaidStore.queried);
        assertTrue(UnityIap.isSubscriptionInited());

        UnityIap.purchase("coins_100");
        idle();
        assertEquals(List.of("onIabPurchaseFinished:coins_100"), handler);
        // 1990000 micros is a price of 1.99; the order id follows PaidStore's order counter.
        assertEquals(List.of("start:coins_100:true", "purchased:GPA." + PaidStore.orders + ":1990000"), sta);
        // The third Unity message carries the purchase JSON, whose productId must be the SKU that
        // was bought.
        assertEquals("coins_100", new JSONObject(unity().get(2).replaceFirst("^onProductPurchaseSucceeded\\((.*)\\)$", "$1")).getString("productId"));
        assertEquals(1, PaidStore.consumed.size());
        assertFalse(UnityIap.isIAPNoAD());

        // remove_ads is a non-consumable no-ad sku: kept, and it removes ads.
        UnityIap.purchase("remove_ads");
        idle();
        // The consumed count stays at 1, so remove_ads was kept rather than consumed.
        assertEquals(1, PaidStore.consumed.size());
        assertTrue(UnityIap.isIAPNoAD());
        UnityIap.testClearNoAd();
        idle();
        assertFalse(UnityIap.isIAPNoAD());

        // A subscription is an auto no-ad kind here (com.melteno.iab.noad = 2); then it is changed.
        UnityIap.subscription("vip_weekly");
        idle();
        assertTrue(UnityIap.isIAPNoAD());
        UnityIap.updateSubscription("vip_weekly", "vip_monthly");
        idle();
        JSONArray subs = new JSONArray(UnityIap.getSubscriptions());
        assertEquals(1, subs.length());
        assertEquals("vip_monthly", subs.getJSONObject(0).getString("productId"));
        assertEquals("onIabPurchaseFinished:vip_monthly", handler.get(handler.size() - 1));

        // The subscription lapses: its no-ad goes with it.
        PaidStore.owned.clear();
        // No idle() follows: the owned-purchase check after onResume shows at once, and with
        // nothing owned the subscription's no-ad is gone.
        UnityIap.getInstance().onResume();
        assertFalse(UnityIap.isIAPNoAD());
    }

    @Test
    public void restoreDetailsValidateAndTheSubscriptionList() throws Exception {
        PaidStore.paying = true;
        // The verification key becomes the test store's public key, so only data signed by that
        // store can pass the signature check.
        meta("com.melteno.iab.key", Base64.encodeToString(PaidStore.KEYS.getPublic().getEncoded(), Base64.NO_WRAP));
        // Paid while the app was away and never acknowledged; and a subscription whose signature
        // is not the store's.
        PaidStore.owned.add(PaidStore.purchase("remove_ads", 1));
        PaidStore.owned.add(PaidStore.purchase("vip_weekly", 1));
        String forged = new JSONObject().put("productId", "vip_monthly").put("acknowledged", true).toString();
        // This purchase has a signature the store did not make.
        PaidStore.owned.add(new com.android.billingclient.api.Purchase(forged, "c2lnbmF0dXJl"));
        assertTrue(setUp(activity));
        assertTrue(UnityIap.isIAPNoAD());
        // Setup finishes the two real purchases found on start and acknowledges both; the forged
        // one never reaches the game.
        assertEquals(List.of("onIabPurchaseFinished:remove_ads", "onIabPurchaseFinished:vip_weekly"), handler);
        assertTrue(PaidStore.owned.get(0).isAcknowledged() && PaidStore.owned.get(1).isAcknowledged());
        assertEquals(2, new JSONArray(UnityIap.getSubscriptions()).length());

        UnityIap.restore();
        idle();
        // Restore reports remove_ads to the game again, as the third handler call.
        assertEquals("onIabPurchaseFinished:remove_ads", handler.get(2));

        int queried = PaidStore.queried.size();
        UnityIap.querySkuDetails();
        idle();
        // querySkuDetails queries all five SKUs again.
        assertEquals(queried + 5, PaidStore.queried.size());

        // Only the JSON the store gave, with its signature, validates.
        String json = PaidStore.owned.get(0).getOriginalJson();
        // Only the store's unchanged JSON passes: the forged JSON and the edited copy fail the
        // signature check, so exactly one success is sent, and it is the last message.
        UnityIap.validate(json);
        UnityIap.validate(forged);
        UnityIap.validate(json.replace("remove_ads", "coins_100"));
        idle();
        List<String> messages = unity();
        assertEquals("onProductValidateSucceeded(" + json + ")", messages.get(messages.size() - 1));
        assertEquals(1, messages.stream().filter(m -> m.startsWith("onProductValidateSucceeded")).count());
    }

    @Test
    public void pendingPurchasesGrantNothingAndAnswerTheFlowUntilPaidAndAwayPurchasesAreFinished() throws Exception {
        PaidStore.paying = true;
        PaidStore.owned.add(PaidStore.purchase("vip_weekly", 2));
        PaidStore.owned.add(PaidStore.purchase("coins_500", 1));
        assertTrue(setUp(activity));
        assertFalse(UnityIap.isIAPNoAD());
        // At setup the vip_weekly entry grants neither no-ad nor a game call, while coins_500 is
        // finished and consumed.
        assertEquals(List.of("onIabPurchaseFinished:coins_500"), handler);
        assertEquals(List.of("token-" + PaidStore.orders), PaidStore.consumed);

        // While purchases stay pending, the dialog closes, Unity is told the purchase failed, and
        // no no-ad is granted.
        PaidStore.pending = true;
        UnityIap.purchase("remove_ads");
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("onProductPurchaseFailed(remove_ads)", unity().get(unity().size() - 1));
        assertFalse(UnityIap.isIAPNoAD());
        // Paid later, the store's update finishes it.
        DDIap.getInstance().onPurchasesUpdated(PaidStore.ok(), List.of(PaidStore.purchase("remove_ads", 1)));
        assertTrue(UnityIap.isIAPNoAD());
        assertEquals("onIabPurchaseFinished:remove_ads", handler.get(1));
    }

    @Test
    public void noAdRulesAndNonConsumablesSetAtRunTime() throws Exception {
        PaidStore.paying = true;
        // Both no-ad meta-data values are blank, so the no-ad rules in this test come only from
        // the calls made at run time.
        meta("com.melteno.iab.noad", "");
        meta("com.melteno.iab.skus.noad", "");
        assertTrue(setUp(activity));
        UnityIap.setNonConsumableSku("coins_500");
        UnityIap.setNoAd("coins_500", true);
        UnityIap.purchase("coins_500");
        idle();
        // coins_500 was made non-consumable, so nothing is consumed, and setNoAd makes it remove
        // ads.
        assertTrue(PaidStore.consumed.isEmpty());
        assertTrue(UnityIap.isIAPNoAD());

        UnityIap.testClearNoAd();
        // With in-app as the auto no-ad type, any in-app purchase, coins_100 here, removes ads.
        UnityIap.getInstance().setAutoNoAdType(DDIap.DDIapType.INAPP);
        UnityIap.purchase("coins_100");
        idle();
        assertTrue(UnityIap.isIAPNoAD());

        // Values parse turns into null are dropped: 8 is no kind, so in-app stays the auto type.
        UnityIap.testClearNoAd();
        UnityIap.getInstance().setAutoNoAdType(8);
        UnityIap.subscription("vip_weekly");
        idle();
        assertFalse(UnityIap.isIAPNoAD());
    }

    @Test
    public void aBadNoAdValueEndsSetupBeforeTheNoAdSkus() {
        PaidStore.paying = true;
        meta("com.melteno.iab.noad", "two");
        // A non-numeric no-ad value makes setup return false even though isInited is already true;
        // a second setup then returns true.
        assertFalse(setUp(activity));
        assertTrue(UnityIap.getInstance().isInited());
        assertTrue(setUp(activity));
        UnityIap.purchase("remove_ads");
        idle();
        assertEquals(List.of("onIabPurchaseFinished:remove_ads"), handler);
        // remove_ads still reaches the game but removes no ads.
        assertFalse(UnityIap.isIAPNoAD());
    }

    @Test
    public void lifecycleCallsReachBillingOnlyAfterSetup() {
        PaidStore.paying = true;
        UnityIap.getInstance().onResume();
        // Before setup, onResume sends no query to billing.
        assertTrue(PaidStore.queried.isEmpty());
        assertTrue(setUp(activity));
        int queried = PaidStore.queried.size();
        UnityIap.getInstance().onStart();
        UnityIap.getInstance().onResume();
        UnityIap.getInstance().onPause();
        UnityIap.getInstance().onStop();
        // After setup, the four lifecycle calls together cause exactly one owned-purchase query
        // for each SKU type.
        assertEquals(List.of("owned:inapp", "owned:subs"), PaidStore.queried.subList(queried, PaidStore.queried.size()));
    }
}
