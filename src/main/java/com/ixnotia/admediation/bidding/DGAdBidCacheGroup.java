/*
 * Sends each load of a bidding placement through the bid manager. A loaded request is turned into
 * a bid request and auctioned. The manager then calls onBidWon, which pushes the adapter into the
 * shared ad cache, or onBidLost, which invalidates it. The bid callbacks cast the base group's
 * listener to this Listener, the type that build accepts.
 */
package com.ixnotia.admediation.bidding;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheDataBase;
import com.ixnotia.admediation.DGAdCacheGroup;
import com.ixnotia.admediation.DGAdPlacementData;
import com.ixnotia.admediation.DGAdRequest;
import com.ixnotia.admediation.DGAdRequestMgr;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Arrays;

/**
 * The cache group of a placement's bidders, paced by its "bidding" strategy. A loaded bidder
 * enters the cache only when it wins its auction. When one of its ads leaves the cache, a new
 * round starts at once.
 */
public class DGAdBidCacheGroup extends DGAdCacheGroup {
    public interface Listener extends DGAdCacheGroup.Listener {
        void onBidRequestLoaded(DGAdBidRequest request);

        void onBidRequestFailed(DGAdBidRequest request, String errorCode);
    }

    private final DGAdBidRequestMgr mBidRequestMgr;
    private boolean mBidding = false;

    /**
     * The pacing strategy is the placement's bidding strategy. The placement data is stored only
     * after the base constructor has run.
     */
    private DGAdBidCacheGroup(DGAdType adType, DGAdPlacementData placementData, DGAdRequestMgr requestMgr,
                              DGAdBidRequestMgr bidRequestMgr, Listener listener) {
        super(adType, placementData.getBiddingStrategy(), requestMgr, listener);
        mBidRequestMgr = bidRequestMgr;
        setPlacementData(placementData);
    }

    public static DGAdBidCacheGroup build(DGAdType adType, DGAdPlacementData placementData, DGAdRequestMgr requestMgr,
                                          DGAdBidRequestMgr bidRequestMgr, Listener listener) {
        return new DGAdBidCacheGroup(adType, placementData, requestMgr, bidRequestMgr, listener);
    }

    /**
     * True once the group has been launched.
     */
    public boolean isBidding() {
        return mBidding;
    }

    @Override
    public void launch() {
        // Set before super.launch, so isBidding already reads true during the launch.
        mBidding = true;
        super.launch();
    }

    @Override
    public void onRequestLoaded(DGAdRequest request) {
        if (mListener != null) {
            mListener.onRequestLoaded(request);
        }
        // The load is reported first, then the request is invalidated. From here on the adapter
        // lives only in the bid request, and it is auctioned only if the adapter is still valid.
        request.invalidate();
        if (!request.getAdapter().isInvalidated()) {
            mBidRequestMgr.addRequest(new DGAdBidRequest(request.getAdapter(), this));
        }
    }

    void onBidWon(DGAdBidRequest request) {
        DGAdCacheDataBase.getInstance().pushCache(request.getAdapter());
        if (mListener != null) {
            ((Listener) mListener).onBidRequestLoaded(request);
        }
    }

    void onBidLost(DGAdBidRequest request, String reason) {
        // The losing adapter is invalidated before the listener hears of the loss, so it cannot be
        // cached or shown.
        request.getAdapter().invalidate();
        if (mListener != null) {
            ((Listener) mListener).onBidRequestFailed(request, reason);
        }
    }

    public void onCacheRemove(DGAdAdapter adapter) {
        // Only removals from this group's own platforms start a new round; removals from other
        // groups are ignored.
        if (Arrays.asList(getPlatforms()).contains(adapter.getPlatformId())) {
            restart();
        }
    }
}
