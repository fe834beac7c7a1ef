/*
 * Stand-in for the Fyber Marketplace SDK's ad spot (the SDK is not available here). A request
 * answers on a later pass of the main looper: it fills when the SDK was initialised and the
 * request names a spot id, and fails otherwise. The first unit controller added is the selected
 * one.
 */
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class InneractiveAdSpot {
    private final List<InneractiveUnitController> mControllers = new ArrayList<>();
    private RequestListener mRequestListener;
    private boolean mReady;
    private boolean mDestroyed;

    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode);
    }

    public void addUnitController(InneractiveUnitController controller) {
        controller.setAdSpot(this);
        mControllers.add(controller);
    }

    public void removeUnitController(InneractiveUnitController controller) {
        mControllers.remove(controller);
    }

    public InneractiveUnitController getSelectedUnitController() {
        return mControllers.isEmpty() ? null : mControllers.get(0);
    }

    public void setRequestListener(RequestListener listener) {
        mRequestListener = listener;
    }

    public void requestAd(final InneractiveAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mRequestListener == null) {
                    return;
                }
                if (!InneractiveAdManager.wasInitialized()) {
                    mRequestListener.onInneractiveFailedAdRequest(InneractiveAdSpot.this, InneractiveErrorCode.SDK_NOT_INITIALIZED);
                } else if (request.getSpotId() == null || request.getSpotId().isEmpty()) {
                    mRequestListener.onInneractiveFailedAdRequest(InneractiveAdSpot.this, InneractiveErrorCode.INVALID_INPUT);
                } else {
                    mReady = true;
                    mRequestListener.onInneractiveSuccessfulAdRequest(InneractiveAdSpot.this);
                }
            }
        });
    }

    public boolean isReady() {
        return mReady && !mDestroyed;
    }

    public void destroy() {
        mDestroyed = true;
        mReady = false;
        mControllers.clear();
    }
}
