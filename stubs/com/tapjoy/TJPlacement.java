/*
 * Stand-in for the Tapjoy SDK's placement (the Tapjoy offerwall service is not available here).
 * A request answers on a later pass of the main looper: content is ready once the SDK is
 * connected. Shown content stays until the user dismisses it through the listener.
 */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private final TJPlacementListener mListener;
    private boolean mContentReady;

    TJPlacement(TJPlacementListener listener) {
        mListener = listener;
    }

    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!Tapjoy.isConnected()) {
                    mListener.onRequestFailure(TJPlacement.this, new TJError(-1, "not connected"));
                    return;
                }
                mListener.onRequestSuccess(TJPlacement.this);
                mContentReady = true;
                mListener.onContentReady(TJPlacement.this);
            }
        });
    }

    public boolean isContentReady() {
        return mContentReady;
    }

    public void showContent() {
        if (mContentReady) {
            mContentReady = false;
            mListener.onContentShow(this);
        }
    }
}
