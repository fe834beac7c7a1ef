package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

/**
 * What the listeners are told of an ad. It reads the adapter it was built from, so a global
 * adapter that takes over another's state describes the ad now on show.
 */
public class DGAdInfo {
    private final DGAdAdapter mAdapter;

    private DGAdInfo(DGAdAdapter adapter) {
        mAdapter = adapter;
    }

    public static DGAdInfo build(DGAdAdapter adapter) {
        return new DGAdInfo(adapter);
    }

    public String getPlatformId() {
        return mAdapter.getPlatformId();
    }

    public DGAdPlatform getPlatform() {
        return mAdapter.getPlatform();
    }

    public DGAdType getAdType() {
        return mAdapter.getAdType();
    }

    /**
     * The network's unit id of the ad.
     */
    public String getAdUnitId() {
        return mAdapter.sdkPlacementId();
    }

    /**
     * The ad's eCPM price.
     */
    public double getPrice() {
        return mAdapter.getPrice();
    }
}
