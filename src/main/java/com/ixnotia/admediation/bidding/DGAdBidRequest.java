package com.ixnotia.admediation.bidding;

import com.ixnotia.admediation.DGAdAdapter;

/**
 * A loaded ad of a bid group, waiting for its auction.
 */
public class DGAdBidRequest {
    private final DGAdAdapter mAdapter;
    private final DGAdBidCacheGroup mGroup;

    DGAdBidRequest(DGAdAdapter adapter, DGAdBidCacheGroup group) {
        mAdapter = adapter;
        mGroup = group;
    }

    public DGAdAdapter getAdapter() {
        return mAdapter;
    }

    DGAdBidCacheGroup getGroup() {
        return mGroup;
    }
}
