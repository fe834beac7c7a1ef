package com.tinypiece.android.common.support;

/**
 * Paid ad events, for revenue reporting. adUnitId is the network's unit id of the ad.
 */
public interface AdSupportListenerEx {
    void onAdImpression(String adUnitId, ADSupport.AdInfo adInfo);

    void onAdRewarded(String adUnitId, ADSupport.AdInfo adInfo);

    void onAdDidClick(String adUnitId, ADSupport.AdInfo adInfo);

    void onAdDidDismiss(String adUnitId, ADSupport.AdInfo adInfo);
}
