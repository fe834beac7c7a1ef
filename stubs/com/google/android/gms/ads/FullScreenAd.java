/*
 * Part of the Google Mobile Ads stand-in (the SDK is not available here): what its full-screen
 * ads share. Showing reports shown and impression; an ad shows once, and not over a finishing
 * activity. The ad last shown stays on screen, where the user taps or closes it through the
 * callback the app registered.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
    private static FullScreenAd sOnScreen;

    private FullScreenContentCallback mCallback;
    private boolean mShown;

    /** The ad the user currently sees. */
    public static FullScreenAd getOnScreen() {
        return sOnScreen;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return mCallback;
    }

    protected boolean present(Activity activity) {
        AdError error = null;
        if (mShown) {
            error = new AdError(1, "The ad has already been shown.", AdError.DOMAIN);
        } else if (activity == null || activity.isFinishing()) {
            error = new AdError(3, "The ad can not be shown when the app is not in the foreground.", AdError.DOMAIN);
        }
        if (error != null) {
            if (mCallback != null) {
                mCallback.onAdFailedToShowFullScreenContent(error);
            }
            return false;
        }
        mShown = true;
        sOnScreen = this;
        if (mCallback != null) {
            mCallback.onAdShowedFullScreenContent();
            mCallback.onAdImpression();
        }
        return true;
    }

    /** Loads answer on a later pass of the main looper, as a network would. */
    protected static void answerLater(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    protected static boolean isValidUnit(String adUnitId) {
        return adUnitId != null && !adUnitId.isEmpty();
    }
}
