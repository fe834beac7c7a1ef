package com.ixnotia.admediation.event;

import com.ixnotia.admediation.bidding.DGAdBid;
import com.ixnotia.admediation.bidding.DGAdBidResult;

import java.util.Map;

public abstract class DGAdCustomEvent {

    // Override this method with the id used by a particular advertising SDK.
    public abstract String sdkPlacementId(Map<String, Object> adUnitData);

    public abstract void onInvalidate();

    /**
     * 广告是否过期
     *
     * @return true 广告失效
     */
    public boolean isExpired() {
        // Default is never expired; an event whose ads age out overrides this.
        return false;
    }

    // Custom Events that opt in to Mediation bidding return their bid here.
    public DGAdBid getBid() {
        // Null means this event does not take part in bidding.
        return null;
    }

    // Whether the Custom Events always maintain only one ad asset in the singleton.
    public boolean isSingleton() {
        return false;
    }

    /**
     * No-op by default; only bidding events need to react to a win or a loss.
     */
    public void notifyWin(DGAdBidResult bidResult) {
        
    }

    public void notifyLoss(DGAdBidResult bidResult) {

    }
}
