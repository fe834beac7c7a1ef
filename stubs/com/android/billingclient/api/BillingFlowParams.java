/*
 * Stand-in for Play Billing's purchase flow parameters (Google Play is not available here).
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private final SkuDetails mSkuDetails;
    private final String mOldSku;
    private final String mOldSkuPurchaseToken;

    private BillingFlowParams(Builder builder) {
        mSkuDetails = builder.mSkuDetails;
        mOldSku = builder.mOldSku;
        mOldSkuPurchaseToken = builder.mOldSkuPurchaseToken;
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public String getOldSku() {
        return mOldSku;
    }

    public String getOldSkuPurchaseToken() {
        return mOldSkuPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails mSkuDetails;
        private String mOldSku;
        private String mOldSkuPurchaseToken;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mSkuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            mOldSku = oldSku;
            mOldSkuPurchaseToken = purchaseToken;
            return this;
        }

        /**
         * Builds without SKU details; Play Billing's build throws in that case, while this stub's
         * client answers such a flow with DEVELOPER_ERROR.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }
}
