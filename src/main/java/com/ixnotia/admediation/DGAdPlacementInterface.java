/*
 * Declares the calls a placement takes to build platform adapters, show or hide its ad, and
 * refresh on a timer.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdTimer;

public interface DGAdPlacementInterface {
    DGAdAdapter buildAdapter(String platformId);

    void showAD(boolean b);

    void showADByPlatforms(long platforms);

    void hideAD();

    void onRefresh(DGAdTimer timer);
}
