/*
 * Declares the five events a DDIap owner receives: subscriptions found, setup result, purchase
 * success or failure, and validation success.
 */
package com.melteno.billing;

import com.android.billingclient.api.Purchase;

/**
 * What DDIap reports to its owner.
 */
public interface DDIapCallback {
    void onSubscriptions(Purchase[] subs);

    void onIabSetupFinished(boolean success);

    void onIabPurchaseFinished(Purchase info);

    void onIabPurchaseFailed(String sku, String error);

    void onIabValidateSucceeded(String json);
}
