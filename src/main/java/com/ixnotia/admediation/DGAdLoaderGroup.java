package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdPlatform;

/**
 * The platforms a banner loader walks, from its placement's one strategy, and their pacing.
 * Facebook units have their own intervals, in seconds: before the next request, and before the
 * next one after a fill.
 */
public class DGAdLoaderGroup {
    public static int fbRequestInterval = 30;
    public static int fbRequestIntervalFilled = 60;
    /**
     * A spliced Facebook unit is requested right after this position of the request order.
     */
    public static int fbAdmobIndex = 0;
    /**
     * A spliced Facebook unit's eCPM, as a share of the highest eCPM.
     */
    public static double fbAdmobPercent = 1.0;

    private final DGAdStrategy mStrategy;

    private DGAdLoaderGroup(DGAdStrategy strategy) {
        mStrategy = strategy;
    }

    public static DGAdLoaderGroup build(DGAdStrategy strategy) {
        return new DGAdLoaderGroup(strategy);
    }

    public DGAdStrategy getStrategy() {
        return mStrategy;
    }

    public String[] getPlatforms() {
        return mStrategy.getPlatforms() != null ? mStrategy.getPlatforms() : new String[0];
    }

    /**
     * Milliseconds before the request that follows one of this platform.
     */
    public long getRequestInterval(String platformId, boolean filled) {
        if (DGAdConfig.getAdPlatform(platformId) == DGAdPlatform.Facebook) {
            return (filled ? fbRequestIntervalFilled : fbRequestInterval) * 1000L;
        }
        return mStrategy.getRequestInterval();
    }
}
