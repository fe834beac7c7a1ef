/*
 * Collects DGAdMediationManager listener callbacks as strings so tests can assert their order and
 * count; launch is stored bare, and the two refresh callbacks carry the owner string in place of a
 * platform id.
 */
package com.ixnotia.admediation;

import java.util.ArrayList;
import java.util.List;

/**
 * The mediation's listener, recording each event as "event:placement:platform".
 */
public class PlacementRecorder implements DGAdMediationManager.DGAdMediationManagerListener {
    /**
     * Kept in arrival order; tests read it directly.
     */
    public final List<String> events = new ArrayList<>();

    /**
     * Builds event:placement:platform, for example filled:inter:<platform id>.
     */
    private void add(String event, DGAdPlacement placement, String platform) {
        events.add(event + ":" + placement.getPlacement() + ":" + platform);
    }

    /**
     * Counts the entries that start with prefix. The prefix failed matches both failedToShow and
     * failedToPlay, so pass a full event name, and add :placement to narrow the count to one
     * placement.
     */
    public int count(String prefix) {
        int n = 0;
        for (String e : events) {
            if (e.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    @Override public void onAdMediationDidLaunch() { events.add("launch"); }
    @Override public void onPlacementFilled(DGAdPlacement p, DGAdInfo info) { add("filled", p, info.getPlatformId()); }
    @Override public void onPlacementImpression(DGAdPlacement p, DGAdInfo info, Object owner) { add("impression", p, info.getPlatformId()); }
    @Override public void onPlacementClick(DGAdPlacement p, DGAdInfo info, Object owner) { add("click", p, info.getPlatformId()); }
    @Override public void onBannerDidRefresh(DGAdPlacement p, String owner) { add("refresh", p, owner); }
    @Override public void onBannerDidFailToRefresh(DGAdPlacement p, String owner) { add("refreshFailed", p, owner); }
    @Override public void onPlacementDismissed(DGAdPlacement p, DGAdInfo info) { add("dismissed", p, info.getPlatformId()); }
    @Override public void onPlacementFailedToShow(DGAdPlacement p, DGAdInfo info) { add("failedToShow", p, info.getPlatformId()); }
    @Override public void onRewardedAdPlayCompleted(DGAdPlacement p, DGAdInfo info) { add("completed", p, info.getPlatformId()); }
    @Override public void onRewardedAdDidFailToPlay(DGAdPlacement p, DGAdInfo info) { add("failedToPlay", p, info.getPlatformId()); }
}
