/*
 * Stand-in for the Fyber Marketplace SDK's ad request (the SDK is not available here).
 */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    private final String mSpotId;

    public InneractiveAdRequest(String spotId) {
        mSpotId = spotId;
    }

    public String getSpotId() {
        return mSpotId;
    }
}
