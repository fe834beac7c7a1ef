/*
 * An immutable bid that carries only a price and is made through its Builder. A Builder whose
 * price is never set builds a bid of 0.
 */
package com.ixnotia.admediation.bidding;

/**
 * A bid an event makes in mediation bidding.
 */
public class DGAdBid {
    private final double mPrice;

    private DGAdBid(double price) {
        mPrice = price;
    }

    public double getPrice() {
        return mPrice;
    }

    public static class Builder {
        private double mPrice = 0;

        public Builder setPrice(double price) {
            mPrice = price;
            return this;
        }

        public DGAdBid build() {
            return new DGAdBid(mPrice);
        }
    }
}
