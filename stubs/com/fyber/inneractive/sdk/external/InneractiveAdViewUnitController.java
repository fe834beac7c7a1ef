/*
 * Stand-in for the Fyber Marketplace SDK's banner controller (the SDK is not available here).
 * Binding puts the ad, an orange 320x50 dp block, into the given layout and reports the
 * impression; a tap on the ad is a click.
 */
package com.fyber.inneractive.sdk.external;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class InneractiveAdViewUnitController extends InneractiveUnitController {
    private InneractiveAdViewEventsListener mEventsListener;
    private View mAdContent;

    public void setEventsListener(InneractiveAdViewEventsListener listener) {
        mEventsListener = listener;
    }

    public void bindView(ViewGroup container) {
        mAdContent = new View(container.getContext());
        mAdContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventsListener != null) {
                    mEventsListener.onAdClicked(getAdSpot());
                }
            }
        });
        mAdContent.setBackgroundColor(Color.rgb(255, 112, 67));
        float density = container.getResources().getDisplayMetrics().density;
        container.addView(mAdContent, new ViewGroup.LayoutParams((int) (320 * density), (int) (50 * density)));
        if (mEventsListener != null) {
            mEventsListener.onAdImpression(getAdSpot());
        }
    }

    public void unbindView(ViewGroup container) {
        container.removeView(mAdContent);
        mAdContent = null;
    }
}
