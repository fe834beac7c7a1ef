/*
 * Robolectric shadow of BillingClientImpl. While paying is false, every method hands its call to
 * the real implementation through the reflector. While paying is true, it answers from CATALOG and
 * the static owned list. Answers are posted to the main looper, so listeners fire only when a test
 * idles it. All store state is static, shared by every client. reset() clears the flags and lists
 * between tests but keeps the order counter and CATALOG.
 */
package com.melteno.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test-only store that takes payment, once a test sets paying: it lists the CATALOG's products,
 * and every purchase flow is paid at once, or left pending when a test sets pending. Purchases
 * are signed with KEYS. A subscription change ends the old subscription. Otherwise the Play
 * Billing stand-in answers as it is.
 */
@Implements(value = BillingClientImpl.class, isInAndroidSdk = false)
public class PaidStore {
    /**
     * Public so that tests in other packages can switch the store on.
     */
    public static boolean paying = false;
    /**
     * When set, new purchases get purchaseState 2 instead of 1.
     */
    static boolean pending = false;
    /**
     * A new RSA pair is made on each class load, so signatures change from run to run.
     */
    static final KeyPair KEYS;

    @ForType(BillingClientImpl.class)
    interface StandIn {
        @Direct
        void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

        @Direct
        BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

        @Direct
        Purchase.PurchasesResult queryPurchases(String skuType);

        @Direct
        void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

        @Direct
        void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);
    }

    /** sku to its type and price in micros (USD). */
    static final Map<String, Object[]> CATALOG = new LinkedHashMap<>();
    /**
     * Purchases in purchase order. Consume removes by token; acknowledge replaces in place.
     */
    static final List<Purchase> owned = new ArrayList<>();
    /**
     * Records "type:sku" for each queried sku and "owned:type" for each owned query, for tests to
     * inspect.
     */
    static final List<String> queried = new ArrayList<>();
    static final List<String> consumed = new ArrayList<>();
    /**
     * Not cleared by reset(), so order ids and tokens stay unique across tests.
     */
    static int orders = 0;

    static {
        // Prices are in micros: 1990000 is 1.99 USD.
        CATALOG.put("coins_100", new Object[]{BillingClient.SkuType.INAPP, 1990000L});
        CATALOG.put("coins_500", new Object[]{BillingClient.SkuType.INAPP, 4990000L});
        CATALOG.put("remove_ads", new Object[]{BillingClient.SkuType.INAPP, 2990000L});
        CATALOG.put("vip_weekly", new Object[]{BillingClient.SkuType.SUBS, 990000L});
        CATALOG.put("vip_monthly", new Object[]{BillingClient.SkuType.SUBS, 2990000L});
        try {
            KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (GeneralSecurityException e) {
            // A missing RSA provider fails class initialisation, and every use of the class fails
            // with it.
            throw new IllegalStateException(e);
        }
    }

    @RealObject
    private BillingClientImpl client;
    /**
     * Results go to the main looper instead of running inline, matching the asynchronous listener
     * contract.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void reset() {
        paying = false;
        pending = false;
        owned.clear();
        queried.clear();
        consumed.clear();
    }

    static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    /** A purchase of sku in state (1 paid, 2 pending). */
    static Purchase purchase(String sku, int state) throws Exception {
        // The counter goes up first, so the first purchase gets orderId "GPA.1" and token
        // "token-1".
        orders++;
        return signed(new JSONObject().put("orderId", "GPA." + orders).put("productId", sku)
                .put("purchaseToken", "token-" + orders).put("purchaseState", state));
    }

    static Purchase signed(JSONObject json) throws Exception {
        // Signs the UTF-8 bytes of the exact JSON string that becomes the original JSON, so the
        // signature covers that same text. NO_WRAP keeps line breaks out of the Base64.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(json.toString().getBytes(StandardCharsets.UTF_8));
        return new Purchase(json.toString(), Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    @Implementation
    protected void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) throws Exception {
        if (!paying) {
            reflector(StandIn.class, client).querySkuDetailsAsync(params, listener);
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        // Each sku is recorded even when it is skipped. An unknown sku, or one queried under the
        // wrong type, is left out; for example "remove_ads" under "subs" records "subs:remove_ads"
        // and returns no details.
        for (String sku : params.getSkusList()) {
            queried.add(params.getSkuType() + ":" + sku);
            Object[] product = CATALOG.get(sku);
            if (product != null && product[0].equals(params.getSkuType())) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", product[0])
                        .put("price_amount_micros", product[1]).put("price_currency_code", "USD").toString()));
            }
        }
        handler.post(() -> listener.onSkuDetailsResponse(ok(), details));
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) throws Exception {
        if (!paying) {
            return reflector(StandIn.class, client).launchBillingFlow(activity, params);
        }
        // On a subscription change, the old purchase with the given token is dropped before the
        // new one is added.
        if (params.getOldSku() != null) {
            owned.removeIf(p -> p.getPurchaseToken().equals(params.getOldSkuPurchaseToken()));
        }
        final Purchase paid = purchase(params.getSkuDetails().getSku(), pending ? 2 : 1);
        owned.add(paid);
        // The listener the client was built with, read from its private field.
        final PurchasesUpdatedListener listener = ReflectionHelpers.getField(client, "mListener");
        // Only the new purchase is delivered, not the whole owned list.
        handler.post(() -> listener.onPurchasesUpdated(ok(), Collections.singletonList(paid)));
        return ok();
    }

    @Implementation
    protected Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!paying) {
            return reflector(StandIn.class, client).queryPurchases(skuType);
        }
        queried.add("owned:" + skuType);
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : owned) {
            Object[] product = CATALOG.get(p.getSku());
            // A sku missing from CATALOG counts as a subscription; known skus match by their
            // catalog type.
            if (product == null ? skuType.equals(BillingClient.SkuType.SUBS) : product[0].equals(skuType)) {
                list.add(p);
            }
        }
        return new Purchase.PurchasesResult(ok(), list);
    }

    @Implementation
    protected void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        if (!paying) {
            reflector(StandIn.class, client).consumeAsync(params, listener);
            return;
        }
        // The token is recorded as consumed even if no owned purchase carried it.
        owned.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        consumed.add(params.getPurchaseToken());
        handler.post(() -> listener.onConsumeResponse(ok(), params.getPurchaseToken()));
    }

    @Implementation
    protected void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) throws Exception {
        if (!paying) {
            reflector(StandIn.class, client).acknowledgePurchase(params, listener);
            return;
        }
        // Acknowledging re-signs the purchase JSON with acknowledged true at the same index,
        // keeping the order. An unknown token changes nothing but is still answered OK.
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                owned.set(i, signed(new JSONObject(owned.get(i).getOriginalJson()).put("acknowledged", true)));
            }
        }
        handler.post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }
}
