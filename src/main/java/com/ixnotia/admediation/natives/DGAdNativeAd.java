/*
 * Holds a native ad's three text assets and its DGAdInfo, and draws them with the renderer held by
 * DGAdNativeRendererRegistry: createAdView inflates the layout and renderAdView fills it.
 * Subclasses call notifyImpression and notifyClick to reach the listener set with
 * setNativeEventListener.
 */
package com.ixnotia.admediation.natives;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixnotia.admediation.DGAdInfo;

/**
 * A loaded native ad: its text assets, drawn by the registered renderer. The network's subclass
 * registers the drawn view in prepare and reports impressions and clicks.
 */
public class DGAdNativeAd {
    public interface NativeEventListener {
        void onImpression(DGAdNativeAd nativeAd);

        void onClick(DGAdNativeAd nativeAd);
    }

    private final String mTitle;
    private final String mText;
    private final String mCallToAction;
    private DGAdInfo mAdInfo;
    private NativeEventListener mListener;

    public DGAdNativeAd(String title, String text, String callToAction) {
        mTitle = title;
        mText = text;
        mCallToAction = callToAction;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    public DGAdInfo getAdInfo() {
        return mAdInfo;
    }

    public void setAdInfo(DGAdInfo adInfo) {
        mAdInfo = adInfo;
    }

    public void setNativeEventListener(NativeEventListener listener) {
        mListener = listener;
    }

    public View createAdView(Context context, ViewGroup parent) {
        // The renderer is looked up on each call, so a renderer must be registered before this or
        // renderAdView runs; getRenderer's result is used without a null check.
        return DGAdNativeRendererRegistry.getInstance().getRenderer().createAdView(context, parent);
    }

    /**
     * Empty in the base class, which keeps no reference to the view.
     */
    public void prepare(View view) {
    }

    public void renderAdView(View view) {
        DGAdNativeRendererRegistry.getInstance().getRenderer().renderAdView(view, this);
    }

    /**
     * With no listener set, the event is dropped, not kept for later.
     */
    protected void notifyImpression() {
        if (mListener != null) {
            mListener.onImpression(this);
        }
    }

    protected void notifyClick() {
        if (mListener != null) {
            mListener.onClick(this);
        }
    }
}
