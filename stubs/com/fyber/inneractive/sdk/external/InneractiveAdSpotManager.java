/*
 * Stand-in for the Fyber Marketplace SDK's spot manager (the SDK is not available here).
 */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdSpotManager {
    private static final InneractiveAdSpotManager sInstance = new InneractiveAdSpotManager();

    public static InneractiveAdSpotManager get() {
        return sInstance;
    }

    public InneractiveAdSpot createSpot() {
        return new InneractiveAdSpot();
    }
}
