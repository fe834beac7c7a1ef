/*
 * Lists ad formats, each with its own bit value, and answers which groups a format belongs to:
 * full-screen, rewarded, banner, and those that disabledByNoAd marks.
 */
package com.ixnotia.admediation.type;

public enum DGAdType {
    Unknown(0), Banner(0x01), Hbanner(0x02), Bbanner(0x04), Interstitial(0x08), RewardedVideo(0x10), Native(0x20), Splash(0x40), RewardedInterstitial(0x80);
    private final long mValue;

    DGAdType(long mValue) {
        this.mValue = mValue;
    }

    public long getValue() {
        return this.mValue;
    }

    /**
     * Matches one exact value only, so a combined mask such as 0x18 (Interstitial |
     * RewardedVideo), or 0, returns Unknown.
     */
    public static DGAdType parse(long type) {
        if (type == Banner.getValue())
            return Banner;
        if (type == Hbanner.getValue())
            return Hbanner;
        if (type == Bbanner.getValue())
            return Bbanner;
        if (type == Interstitial.getValue())
            return Interstitial;
        if (type == RewardedVideo.getValue())
            return RewardedVideo;
        if (type == Native.getValue())
            return Native;
        if (type == Splash.getValue())
            return Splash;
        if (type == RewardedInterstitial.getValue())
            return RewardedInterstitial;

        return Unknown;
    }

    public boolean isFullScreenAd() {
        // Splash counts as full-screen, as do Interstitial and both rewarded types.
        return Interstitial == this || Splash == this || isRewardedAd();
    }

    public boolean disabledByNoAd() {
        // True for every type except Interstitial, RewardedVideo and RewardedInterstitial, which
        // includes Unknown and Splash.
        return Interstitial == this || isRewardedAd() ? false : true;
    }

    public boolean isRewardedAd() {
        return RewardedVideo == this || RewardedInterstitial == this;
    }

    public boolean isBanner() {
        return Banner == this || Hbanner == this || Bbanner == this;
    }

}
