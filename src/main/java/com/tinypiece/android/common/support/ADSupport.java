package com.tinypiece.android.common.support;

/**
 * The app's side of its ads.
 */
public class ADSupport {

    /**
     * One paid ad event: its network, its eCPM price and currency, and whether it was a rewarded
     * ad.
     */
    public static class AdInfo {
        private final String mPlatform;
        private final double mPrice;
        private final String mCurrency;
        private final boolean mRewarded;

        public AdInfo(String platform, double price, String currency, boolean rewarded) {
            mPlatform = platform;
            mPrice = price;
            mCurrency = currency;
            mRewarded = rewarded;
        }

        public String getPlatform() {
            return mPlatform;
        }

        public double getPrice() {
            return mPrice;
        }

        public String getCurrency() {
            return mCurrency;
        }

        public boolean isRewardedAd() {
            return mRewarded;
        }
    }
}
