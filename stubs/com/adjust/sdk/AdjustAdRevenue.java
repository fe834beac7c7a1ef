/*
 * Stand-in for the Adjust SDK's ad revenue (the Adjust service is not available here).
 */
package com.adjust.sdk;

public class AdjustAdRevenue {
    private final String mSource;
    private Double mRevenue;
    private String mCurrency;

    public AdjustAdRevenue(String source) {
        mSource = source;
    }

    public void setRevenue(Double revenue, String currency) {
        mRevenue = revenue;
        mCurrency = currency;
    }

    public String getSource() {
        return mSource;
    }

    public Double getRevenue() {
        return mRevenue;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
