/*
 * Stand-in for the AppLovin SDK's banner view (the SDK is not available here). Rendering an ad
 * displays it, as a teal block of the ad size; a tap on the view is a click that opens the ad
 * full screen.
 */
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends FrameLayout {
    private final AppLovinAdSize mAdSize;
    private AppLovinAdDisplayListener mDisplayListener;
    private AppLovinAdClickListener mClickListener;
    private AppLovinAdViewEventListener mEventListener;
    private AppLovinAd mAd;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize adSize, Context context) {
        // The sdk argument is ignored here; the SDK's view loads and tracks ads through it.
        super(context);
        mAdSize = adSize;
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAd == null) {
                    return;
                }
                if (mClickListener != null) {
                    mClickListener.adClicked(mAd);
                }
                if (mEventListener != null) {
                    mEventListener.adOpenedFullscreen(mAd, AppLovinAdView.this);
                }
            }
        });
    }

    public AppLovinAdSize getSize() {
        return mAdSize;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        mDisplayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        mClickListener = listener;
    }

    public void setAdViewEventListener(AppLovinAdViewEventListener listener) {
        mEventListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (mAdSize.getWidth() * density), widthMeasureSpec),
                resolveSize((int) (mAdSize.getHeight() * density), heightMeasureSpec));
    }

    public void renderAd(AppLovinAd ad) {
        mAd = ad;
        setBackgroundColor(Color.rgb(0, 150, 136));
        if (mDisplayListener != null) {
            mDisplayListener.adDisplayed(ad);
        }
    }

    public void destroy() {
        if (mAd != null && mDisplayListener != null) {
            mDisplayListener.adHidden(mAd);
        }
        mAd = null;
        mDisplayListener = null;
        mClickListener = null;
        mEventListener = null;
    }
}
