/*
 * Stand-in for the Fyber Marketplace SDK's full-screen controller (the SDK is not available here).
 * Showing reports the impression; the controller shown last stays on screen until the user closes
 * it through the listeners the app set.
 */
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private static InneractiveFullscreenUnitController sOnScreen;

    private InneractiveFullscreenAdEventsListener mEventsListener;
    private InneractiveFullScreenAdRewardedListener mRewardedListener;

    /** The ad the user currently sees. */
    public static InneractiveFullscreenUnitController getOnScreen() {
        return sOnScreen;
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {
        mEventsListener = listener;
    }

    public InneractiveFullscreenAdEventsListener getEventsListener() {
        return mEventsListener;
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        mRewardedListener = listener;
    }

    public InneractiveFullScreenAdRewardedListener getRewardedListener() {
        return mRewardedListener;
    }

    public void show(Activity activity) {
        sOnScreen = this;
        if (mEventsListener != null) {
            mEventsListener.onAdImpression(getAdSpot());
        }
    }
}
