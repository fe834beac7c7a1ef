/*
 * Stand-in for Play Billing's product details (Google Play is not available here), read from the
 * store's JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject mJson;

    public SkuDetails(String originalJson) throws JSONException {
        mJson = new JSONObject(originalJson);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public long getPriceAmountMicros() {
        return mJson.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return mJson.optString("price_currency_code");
    }
}
