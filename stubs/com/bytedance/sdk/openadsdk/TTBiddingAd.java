/*
 * Part of the Pangle SDK stand-in (the SDK is not available here): what its full-screen ads
 * share. The ad reports its bid price as "price" in the media extra info, hears the auction's win
 * or loss, and stays on screen after show until the user closes it.
 */
package com.bytedance.sdk.openadsdk;

import java.util.HashMap;
import java.util.Map;

public abstract class TTBiddingAd {
    private static TTBiddingAd sOnScreen;

    private final Map<String, Object> mMediaExtraInfo = new HashMap<>();
    private Double mWinPrice;
    private String mLossReason;

    TTBiddingAd(double price) {
        mMediaExtraInfo.put("price", price);
    }

    /** The ad the user currently sees. */
    public static TTBiddingAd getOnScreen() {
        return sOnScreen;
    }

    void onScreen() {
        sOnScreen = this;
    }

    public Map<String, Object> getMediaExtraInfo() {
        return mMediaExtraInfo;
    }

    public void win(Double price) {
        mWinPrice = price;
    }

    public void loss(Double price, String reason, String bidder) {
        mLossReason = reason;
    }

    public Double getWinPrice() {
        return mWinPrice;
    }

    public String getLossReason() {
        return mLossReason;
    }
}
