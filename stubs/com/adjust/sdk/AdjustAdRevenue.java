/*
 * Stand-in for the Adjust SDK's ad revenue (the Adjust service is not available here).
 */
package com.adjust.sdk;

public class AdjustAdRevenue {
    private Double mRevenue;
    private String mCurrency;

    public AdjustAdRevenue(String source) {
    }

    public void setRevenue(Double revenue, String currency) {
        mRevenue = revenue;
        mCurrency = currency;
    }

    public Double getRevenue() {
        return mRevenue;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
