/*
 * Stand-in for the Fyber Marketplace SDK's unit controller base (the SDK is not available here).
 */
package com.fyber.inneractive.sdk.external;

public abstract class InneractiveUnitController {
    private InneractiveAdSpot mAdSpot;

    void setAdSpot(InneractiveAdSpot adSpot) {
        mAdSpot = adSpot;
    }

    public InneractiveAdSpot getAdSpot() {
        return mAdSpot;
    }

    public void destroy() {
        mAdSpot = null;
    }

    public static class AdDisplayError {
    }
}
