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
        private final String mMessage;

        public AdDisplayError(String message) {
            mMessage = message;
        }

        @Override
        public String toString() {
            return mMessage;
        }
    }
}
