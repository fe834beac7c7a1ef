/*
 * Stand-in for Google Mobile Ads' banner AdView (the SDK is not available here). A load with an
 * ad unit id fills on a later pass of the main looper; one without fails with the invalid-request
 * error. The impression is reported when the filled view is first attached to a window, and a tap
 * on the view is a click that opens the ad. A filled view shows as a blue block of the ad size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String mAdUnitId;
    private AdSize mAdSize;
    private AdListener mAdListener;
    private boolean mLoaded;
    private boolean mImpressed;

    public AdView(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLoaded && mAdListener != null) {
                    mAdListener.onAdClicked();
                    mAdListener.onAdOpened();
                }
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener == null) {
                    return;
                }
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    mAdListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id", AdError.DOMAIN));
                    return;
                }
                mLoaded = true;
                setBackgroundColor(Color.rgb(66, 133, 244));
                mAdListener.onAdLoaded();
                if (isAttachedToWindow()) {
                    impress();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (mAdSize.getWidth() * density), widthMeasureSpec),
                resolveSize((int) (mAdSize.getHeight() * density), heightMeasureSpec));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mLoaded) {
            impress();
        }
    }

    private void impress() {
        if (!mImpressed && mAdListener != null) {
            mImpressed = true;
            mAdListener.onAdImpression();
        }
    }

    public void destroy() {
        mAdListener = null;
        mLoaded = false;
    }
}
