package com.ixnotia.admediation.bidding;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheDataBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the auctions of the bid groups. A bid wins when no cached ad of its type is priced higher;
 * the winner hears the best price it beat, a loser the price that beat it. While paused,
 * auctions wait.
 */
public class DGAdBidRequestMgr {
    private static DGAdBidRequestMgr sInstance;
    private final List<DGAdBidRequest> mWaiting = new ArrayList<>();
    private boolean mPaused = false;

    public static synchronized DGAdBidRequestMgr getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdBidRequestMgr();
        }
        return sInstance;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        List<DGAdBidRequest> waiting = new ArrayList<>(mWaiting);
        mWaiting.clear();
        for (DGAdBidRequest request : waiting) {
            auction(request);
        }
    }

    void addRequest(DGAdBidRequest request) {
        if (mPaused) {
            mWaiting.add(request);
        } else {
            auction(request);
        }
    }

    private void auction(DGAdBidRequest request) {
        DGAdAdapter adapter = request.getAdapter();
        if (adapter.getBid() == null) {
            request.getGroup().onBidLost(request, "no bid");
            return;
        }
        double price = adapter.getPrice();
        DGAdAdapter best = DGAdCacheDataBase.getInstance().top(adapter.getAdType());
        if (DGAdCacheDataBase.getInstance().countHigher(adapter.getAdType(), price) == 0) {
            adapter.notifyWin(new DGAdBidResult(best != null ? best.getPrice() : 0, adapter.getPlatformId(), null));
            request.getGroup().onBidWon(request);
        } else {
            adapter.notifyLoss(new DGAdBidResult(best.getPrice(), best.getPlatformId(), "outbid"));
            request.getGroup().onBidLost(request, "outbid");
        }
    }
}
