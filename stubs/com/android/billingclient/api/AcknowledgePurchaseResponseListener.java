/*
 * Stand-in for Play Billing's acknowledge listener (Google Play is not available here).
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
