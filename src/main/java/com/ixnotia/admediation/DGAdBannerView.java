package com.ixnotia.admediation;

import android.content.Context;
import android.graphics.Point;
import android.widget.RelativeLayout;

/**
 * The container a banner placement shows its banners in. The banner size, in dp, is the app's
 * adaptive size once set, else the standard 320x50.
 */
public class DGAdBannerView extends RelativeLayout {
    private static Point sBannerSize = null;

    public DGAdBannerView(Context context) {
        super(context);
    }

    public static void setBannerSize(Point sizeDp) {
        sBannerSize = sizeDp;
    }

    public static Point getBannerSize() {
        return sBannerSize != null ? sBannerSize : new Point(320, 50);
    }
}
