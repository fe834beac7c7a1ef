package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdType;

/**
 * An ad that a network loaded on its own, offered to the placements of its type.
 */
public class DGAdEvent {
    private DGAdType mAdType;

    public DGAdType getAdType() {
        return mAdType;
    }
}
