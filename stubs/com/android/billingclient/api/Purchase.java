/*
 * Stand-in for Play Billing's purchase (Google Play is not available here), read from the
 * store's JSON when asked.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String originalJson, String signature) {
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    private JSONObject json() {
        try {
            return new JSONObject(mOriginalJson);
        } catch (JSONException e) {
            // Play Billing's constructor throws on bad JSON; here it reads as empty, giving
            // default values.
            return new JSONObject();
        }
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return json().optString("productId");
    }

    public String getOrderId() {
        return json().optString("orderId");
    }

    public String getPurchaseToken() {
        return json().optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json().optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public boolean isAcknowledged() {
        return json().optBoolean("acknowledged", false);
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> mPurchases;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            // The billing result is dropped; Play Billing keeps its response code.
            mPurchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}
