/*
 * Inflates the binder's layout and copies a native ad's title, text and call to action into the
 * TextViews with the binder's ids.
 */
package com.ixnotia.admediation.natives;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Renders a native ad's text assets into the binder's layout.
 */
public class DGAdStaticNativeAdRenderer {
    private final DGAdViewBinder mViewBinder;

    public DGAdStaticNativeAdRenderer(DGAdViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    public View createAdView(Context context, ViewGroup parent) {
        // attachToRoot is false: the parent only supplies layout params, and the caller adds the
        // view itself.
        return LayoutInflater.from(context).inflate(mViewBinder.mLayoutId, parent, false);
    }

    public void renderAdView(View view, DGAdNativeAd nativeAd) {
        setText(view, mViewBinder.mTitleId, nativeAd.getTitle());
        setText(view, mViewBinder.mTextId, nativeAd.getText());
        setText(view, mViewBinder.mCallToActionId, nativeAd.getCallToAction());
    }

    private static void setText(View view, int id, String text) {
        View target = view.findViewById(id);
        // A missing view, or one that is not a TextView, is skipped, so a layout may leave out any
        // asset.
        if (target instanceof TextView) {
            ((TextView) target).setText(text);
        }
    }
}
