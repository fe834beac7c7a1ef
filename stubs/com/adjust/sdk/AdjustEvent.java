/*
 * Stand-in for the Adjust SDK's event (the Adjust service is not available here).
 */
package com.adjust.sdk;

public class AdjustEvent {
    private final String mEventToken;
    private Double mRevenue;
    private String mCurrency;
    private String mOrderId;

    public AdjustEvent(String eventToken) {
        mEventToken = eventToken;
    }

    /**
     * Stored unchecked here; the Adjust SDK ignores a negative revenue or a missing currency.
     */
    public void setRevenue(double revenue, String currency) {
        mRevenue = revenue;
        mCurrency = currency;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    public String getEventToken() {
        return mEventToken;
    }

    public Double getRevenue() {
        return mRevenue;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
