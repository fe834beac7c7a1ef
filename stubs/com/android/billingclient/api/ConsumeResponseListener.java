/*
 * Stand-in for Play Billing's consume listener (Google Play is not available here).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
