package com.ixnotia.admediation.bidding;

/**
 * The outcome of an auction told to a bidder: the clearing price, the winning bidder and, for a
 * loss, the reason.
 */
public class DGAdBidResult {
    private final double mPrice;
    private final String mBidder;
    private final String mMessage;

    public DGAdBidResult(double price, String bidder, String message) {
        mPrice = price;
        mBidder = bidder;
        mMessage = message;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getBidder() {
        return mBidder;
    }

    public String getMessage() {
        return mMessage;
    }
}
