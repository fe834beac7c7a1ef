/*
 * onCreate stores the key, callback and sku lists, builds the Play Billing client with this object
 * as purchase listener, and connects. Once setup succeeds, product details are fetched into
 * mDetails and owned purchases are reconciled. Purchase flows go through launch; their outcome
 * returns in onPurchasesUpdated, which passes each purchase to finish. No-ad state lives in shared
 * preferences under two flags: one set by one-off purchases, and one recomputed from the owned
 * subscriptions on each refreshSubscriptions. onCreate must run before any call that uses mClient
 * or mCallback.
 */
package com.melteno.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cocos2d.melteno.template.Utils;
import com.ixnotia.admediation.common.DGAdLog;
import com.unity.melteno.iap.IUnityPurchase;
import com.unity.melteno.iap.IUnitySkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Billing over Play Billing: the products of the three lists (in-app, subscription and
 * non-consumable), their purchases, and the no-ad state. Bought in-app products are consumed
 * unless they are non-consumable; other purchases are acknowledged. A paid purchase removes ads
 * when its sku is registered as no-ad, or its kind is one of the auto no-ad types; the no-ad state
 * is kept across starts, a subscription's only while the subscription is owned.
 */
public class DDIap implements PurchasesUpdatedListener {
    private static final String PREFS = "dd_iap";
    /**
     * Two separate flags let a lapsed subscription clear its own no-ad without undoing one bought
     * outright.
     */
    private static final String KEY_NOAD = "noad";
    private static final String KEY_SUBS_NOAD = "subs_noad";
    private static DDIap sInstance;

    /**
     * Kinds of purchases, as bits: 1 in-app, 2 subscription, 4 non-consumable.
     */
    public static class DDIapType {
        public static final long INAPP = 1;
        public static final long SUBS = 2;
        public static final long NON_CONSUMABLE = 4;

        private final long mTypes;

        private DDIapType(long types) {
            mTypes = types;
        }

        /**
         * Null unless types is a non-empty set of the three kinds.
         */
        public static DDIapType parse(long types) {
            // Example: 5 (in-app plus non-consumable) parses. 0, negatives and 8 yield null, since
            // 8 has a bit outside the mask 7.
            return types > 0 && (types & ~(INAPP | SUBS | NON_CONSUMABLE)) == 0 ? new DDIapType(types) : null;
        }

        /**
         * True when any bit of type is set; removesAds passes a single kind.
         */
        boolean includes(long type) {
            return (mTypes & type) != 0;
        }
    }

    private String mKey;
    private DDIapCallback mCallback;
    private final List<String> mInapps = new ArrayList<>();
    private final List<String> mSubs = new ArrayList<>();
    private final List<String> mNonConsumables = new ArrayList<>();
    /**
     * Maps a sku to whether it removes ads. A sku that is absent or mapped to false falls back to
     * mAutoNoAdTypes.
     */
    private final Map<String, Boolean> mNoAdSkus = new HashMap<>();
    /**
     * Keyed by sku across both store types, and filled asynchronously by query, so it is empty
     * until the store answers.
     */
    private final Map<String, SkuDetails> mDetails = new HashMap<>();
    private DDIapType mAutoNoAdTypes;
    private BillingClient mClient;
    private boolean mSetupOk = false;
    /**
     * The sku of the last launched flow, used to name a failure that arrives without purchases.
     */
    private String mPendingSku;
    /**
     * Null until the first refreshSubscriptions, which runs on setup, restore, resume or a
     * subscription purchase.
     */
    private Purchase[] mSubscriptions;
    /**
     * Maps a purchase's original JSON to its store signature. validate looks entries up by the
     * exact JSON string.
     */
    private final Map<String, String> mSignatures = new HashMap<>();

    public static synchronized DDIap getInstance() {
        if (sInstance == null) {
            sInstance = new DDIap();
        }
        return sInstance;
    }

    /**
     * The lists are appended to, not replaced; null lists are skipped.
     */
    public void onCreate(String key, List<String> inapps, List<String> subs, DDIapCallback callback, List<String> nonConsumables) {
        mKey = key;
        mCallback = callback;
        if (inapps != null) {
            mInapps.addAll(inapps);
        }
        if (subs != null) {
            mSubs.addAll(subs);
        }
        if (nonConsumables != null) {
            mNonConsumables.addAll(nonConsumables);
        }
        // enablePendingPurchases lets the store hand over purchases still awaiting payment; finish
        // holds those until they are paid.
        mClient = BillingClient.newBuilder(Utils.getContext()).setListener(this).enablePendingPurchases().build();
        connect();
    }

    private void connect() {
        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // A non-OK result leaves billing unsupported, and the callback hears false, until
                // a later connect succeeds.
                mSetupOk = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                mCallback.onIabSetupFinished(mSetupOk);
                if (mSetupOk) {
                    querySkuDetails();
                    // false: owned in-app purchases that are already settled are not reported
                    // again, only unfinished ones.
                    queryOwned(false);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only marks billing unavailable. onStart reconnects when the client is not ready.
                mSetupOk = false;
            }
        });
    }

    private SharedPreferences prefs() {
        return Utils.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isNoAD() {
        // Either flag is enough, e.g. an ad-removing subscription alone turns ads off.
        return prefs().getBoolean(KEY_NOAD, false) || prefs().getBoolean(KEY_SUBS_NOAD, false);
    }

    public void testClearNoAd() {
        prefs().edit().putBoolean(KEY_NOAD, false).putBoolean(KEY_SUBS_NOAD, false).apply();
    }

    public boolean isBillingSupported() {
        return mSetupOk && mClient != null && mClient.isReady();
    }

    /**
     * The subscriptions owned when last asked, or null before.
     */
    public Purchase[] getSubscriptions() {
        return mSubscriptions;
    }

    public IUnitySkuDetails getSkuDetails(String sku) {
        final SkuDetails details = mDetails.get(sku);
        if (details == null) {
            return null;
        }
        return new IUnitySkuDetails() {
            @Override
            public long getPriceAmountMicros() {
                return details.getPriceAmountMicros();
            }

            @Override
            public String getPriceCurrencyCode() {
                return details.getPriceCurrencyCode();
            }
        };
    }

    public IUnityPurchase toUnityPurchase(final Purchase purchase) {
        return new IUnityPurchase() {
            @Override
            public String getOrderId() {
                return purchase.getOrderId();
            }
        };
    }

    public void setAutoNoAdTypes(DDIapType types) {
        mAutoNoAdTypes = types;
    }

    public void setNoAdInfo(String sku, boolean noad) {
        mNoAdSkus.put(sku, noad);
    }

    public void setNonConsumableSku(String sku) {
        if (!mNonConsumables.contains(sku)) {
            mNonConsumables.add(sku);
        }
    }

    /**
     * Asks the store for the details of every listed product.
     */
    public void querySkuDetails() {
        // Non-consumables are store in-app products, so they join the in-app query. Working on a
        // copy leaves mInapps unchanged.
        List<String> inapps = new ArrayList<>(mInapps);
        for (String sku : mNonConsumables) {
            if (!inapps.contains(sku)) {
                inapps.add(sku);
            }
        }
        query(inapps, BillingClient.SkuType.INAPP);
        query(mSubs, BillingClient.SkuType.SUBS);
    }

    private void query(List<String> skus, String type) {
        // An empty list makes no store call.
        if (skus.isEmpty()) {
            return;
        }
        mClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                        // A failed response leaves earlier details in place; new details overwrite
                        // by sku.
                        if (list != null) {
                            for (SkuDetails details : list) {
                                mDetails.put(details.getSku(), details);
                            }
                        }
                    }
                });
    }

    public void purchase(String sku) {
        // Purchases and subscriptions use the same flow; the store type comes from the SkuDetails
        // fetched for the sku.
        launch(sku, null, null);
    }

    public void subscription(String sku) {
        launch(sku, null, null);
    }

    /**
     * Replaces an owned subscription with another.
     */
    public void updateSubscription(String fromSku, String toSku) {
        // Needs mSubscriptions from an earlier owned query. When it is null or lacks fromSku, the
        // failure is reported against toSku.
        if (mSubscriptions != null) {
            for (Purchase purchase : mSubscriptions) {
                if (fromSku.equals(purchase.getSku())) {
                    launch(toSku, fromSku, purchase.getPurchaseToken());
                    return;
                }
            }
        }
        mCallback.onIabPurchaseFailed(toSku, "not subscribed to " + fromSku);
    }

    private void launch(String sku, String oldSku, String oldToken) {
        if (!isBillingSupported()) {
            mCallback.onIabPurchaseFailed(sku, "billing unavailable");
            return;
        }
        // Recorded before launching so that a failed onPurchasesUpdated can name the sku.
        mPendingSku = sku;
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(mDetails.get(sku));
        if (oldSku != null) {
            // The old sku and its purchase token make the store treat this as a change of that
            // subscription.
            params.setOldSku(oldSku, oldToken);
        }
        BillingResult result = mClient.launchBillingFlow(Utils.getActivity(), params.build());
        // Only the launch is checked here; the purchase itself arrives later in
        // onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mCallback.onIabPurchaseFailed(sku, describe(result));
        }
    }

    private static String describe(BillingResult result) {
        // Formats as response code, a colon, then the debug message; used in failure callbacks and
        // logs.
        return result.getResponseCode() + ":" + result.getDebugMessage();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A cancelled or failed flow, or OK with no purchase list, is reported as a failure of
        // mPendingSku.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // A pending purchase did not complete; the store's update once it is paid comes
                // here again.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    mCallback.onIabPurchaseFailed(purchase.getSku(), "pending");
                }
                finish(purchase);
            }
        } else {
            mCallback.onIabPurchaseFailed(mPendingSku, describe(result));
        }
    }

    /**
     * A paid purchase: grants no-ad when it removes ads, is consumed or acknowledged, and is
     * reported. A pending one waits.
     */
    private void finish(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // Stored first so that validate can check this purchase once the game passes its JSON
        // back.
        mSignatures.put(purchase.getOriginalJson(), purchase.getSignature());
        grantNoAd(purchase);
        String sku = purchase.getSku();
        // Consumables are consumed so they can be bought again; consuming also settles them, so
        // they need no acknowledge.
        if (isConsumable(sku)) {
            mClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult result, String token) {
                            DGAdLog.d("DDIap consumed %s: %s", token, describe(result));
                        }
                    });
        } else if (!purchase.isAcknowledged()) {
            // Already acknowledged purchases are skipped, so finishing an owned purchase again
            // does not acknowledge it twice.
            mClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult result) {
                            DGAdLog.d("DDIap acknowledged: %s", describe(result));
                        }
                    });
        }
        // Reported before the consume or acknowledge answers arrive; those answers are only
        // logged.
        mCallback.onIabPurchaseFinished(purchase);
        // A bought subscription re-reads the owned list and recomputes the subscription no-ad
        // flag.
        if (mSubs.contains(sku)) {
            refreshSubscriptions();
        }
    }

    /**
     * Example: a sku in both mInapps and mNonConsumables is not consumed.
     */
    private boolean isConsumable(String sku) {
        return mInapps.contains(sku) && !mNonConsumables.contains(sku);
    }

    private boolean removesAds(Purchase purchase) {
        String sku = purchase.getSku();
        // The kind is taken from the subscription list first, then non-consumables, else in-app,
        // e.g. a sku listed in both mSubs and mNonConsumables counts as SUBS.
        long type = mSubs.contains(sku) ? DDIapType.SUBS
                : mNonConsumables.contains(sku) ? DDIapType.NON_CONSUMABLE : DDIapType.INAPP;
        // An explicit true in mNoAdSkus grants no-ad even when the auto types exclude the kind; an
        // explicit false does not block the auto types.
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && (Boolean.TRUE.equals(mNoAdSkus.get(sku)) || (mAutoNoAdTypes != null && mAutoNoAdTypes.includes(type)));
    }

    /**
     * A subscription's no-ad is set by refreshSubscriptions instead.
     */
    private void grantNoAd(Purchase purchase) {
        // Only ever sets KEY_NOAD to true; nothing here clears it.
        if (!mSubs.contains(purchase.getSku()) && removesAds(purchase)) {
            prefs().edit().putBoolean(KEY_NOAD, true).apply();
        }
    }

    /**
     * Reports the owned in-app products as finished purchases and the owned subscriptions as the
     * subscription list.
     */
    public void restore() {
        queryOwned(true);
    }

    /**
     * Owned purchases that were paid but not finished (a consumable still owned, anything not
     * acknowledged) are finished here, as are all in-app ones when reportInapps.
     */
    private void queryOwned(boolean reportInapps) {
        for (Purchase purchase : mClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList()) {
            // Example: on resume an acknowledged non-consumable only re-grants no-ad, while an
            // owned consumable is finished, that is, consumed and reported again.
            if (reportInapps || isConsumable(purchase.getSku()) || !purchase.isAcknowledged()) {
                finish(purchase);
            } else {
                grantNoAd(purchase);
            }
        }
        // Runs first so that mSubscriptions is set before the loop below reads it.
        refreshSubscriptions();
        for (Purchase purchase : mSubscriptions) {
            if (!purchase.isAcknowledged()) {
                finish(purchase);
            }
        }
    }

    private void refreshSubscriptions() {
        List<Purchase> subs = mClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
        // Recomputed from scratch: when no owned subscription removes ads, for example after one
        // lapses, KEY_SUBS_NOAD goes back to false.
        boolean noad = false;
        for (Purchase purchase : subs) {
            mSignatures.put(purchase.getOriginalJson(), purchase.getSignature());
            noad |= removesAds(purchase);
        }
        prefs().edit().putBoolean(KEY_SUBS_NOAD, noad).apply();
        mSubscriptions = subs.toArray(new Purchase[subs.size()]);
        // The game hears the full owned list each time, even when it has not changed.
        mCallback.onSubscriptions(mSubscriptions);
    }

    /**
     * json is a purchase's JSON as the game got it. It is reported only when the signature the
     * store gave with that purchase verifies with the app's public key.
     */
    public void validate(String json) {
        // Only purchases finished or seen as owned subscriptions in this process have a signature;
        // any other JSON falls through to the failure log.
        String signed = mSignatures.get(json);
        try {
            if (signed != null) {
                Signature signature = Signature.getInstance("SHA1withRSA");
                // mKey is read as the Base64 of an X.509-encoded RSA public key; a malformed key
                // or signature ends in the catch.
                PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mKey, Base64.DEFAULT)));
                signature.initVerify(key);
                signature.update(json.getBytes(StandardCharsets.UTF_8));
                // Only a verified signature gets a callback; every other outcome is only logged.
                if (signature.verify(Base64.decode(signed, Base64.DEFAULT))) {
                    mCallback.onIabValidateSucceeded(json);
                    return;
                }
            }
        } catch (IllegalArgumentException | java.security.GeneralSecurityException e) {
            DGAdLog.e("DDIap validate: %s", e);
        }
        DGAdLog.e("DDIap validate: the signature does not verify");
    }

    public void onStart() {
        // Does nothing before onCreate, or while the client is ready.
        if (mClient != null && !mClient.isReady()) {
            connect();
        }
    }

    /**
     * Purchases made outside the app while it was away are picked up.
     */
    public void onResume() {
        if (isBillingSupported()) {
            // false: only unfinished purchases are reported, while subscriptions are re-read and
            // their no-ad flag recomputed.
            queryOwned(false);
        }
    }

    /**
     * Pause and stop do no work; the connection is kept until onDestroy.
     */
    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        if (mClient != null) {
            // Ends the store connection; mClient itself stays set.
            mClient.endConnection();
        }
    }

    /**
     * Play Billing answers through its listener, not through activity results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
