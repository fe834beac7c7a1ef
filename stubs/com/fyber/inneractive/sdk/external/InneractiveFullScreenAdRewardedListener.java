/*
 * Stand-in for the Fyber Marketplace SDK's reward listener (the SDK is not available here).
 */
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullScreenAdRewardedListener {
    void onAdRewarded(InneractiveAdSpot adSpot);
}
