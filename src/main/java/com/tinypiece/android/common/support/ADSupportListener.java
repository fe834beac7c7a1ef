/*
 * Declares the callbacks the game side implements to hear about ads. Every method returns nothing,
 * so each one is a notification only. Every ad format here has load, show and click callbacks.
 * Interstitial and splash ads add a dismiss, and rewarded ads split their end into close, complete
 * and fail-to-play. The mediation-launch and dialog callbacks carry no source or network.
 */
package com.tinypiece.android.common.support;

/**
 * What the game side hears of its ads. source is the game's name for where the ad was asked for
 * (the placement's own name when it gave none); networkID is the platform that served it.
 */
public interface ADSupportListener {
    void onAdMediationDidLaunch();

    void onBannerDidLoad(String source, String networkID);

    void onBannerDidShow(String source, String networkID);

    void onBannerDidClick(String source, String networkID);

    void onBbannerDidLoad(String source, String networkID);

    void onBbannerDidShow(String source, String networkID);

    void onBbannerDidClick(String source, String networkID);

    void onInterstitialDidLoad(String source, String networkID);

    void onInterstitialDidShow(String source, String networkID);

    void onInterstitialDidClick(String source, String networkID);

    void onInterstitialDidDismiss(String source, String networkID);

    void onSplashAdDidLoad(String source, String networkID);

    void onSplashAdDidShow(String source, String networkID);

    void onSplashAdDidClick(String source, String networkID);

    void onSplashAdDidDismiss(String source, String networkID);

    void onRewardedAdDidLoad(String source, String networkID);

    void onRewardedAdDidShow(String source, String networkID);

    void onRewardedAdDidClick(String source, String networkID);

    void onRewardedAdDidClose(String source, String networkID);

    /**
     * Completion is its own callback apart from close, and nothing in this interface fixes which
     * of the two comes first.
     */
    void onRewardedAdDidComplete(String source, String networkID);

    void onRewardedAdDidFailToPlay(String source, String networkID);

    void onNativeDidLoad(String source, String networkID);

    void onNativeDidShow(String source, String networkID);

    void onNativeDidClick(String source, String networkID);

    void onExitDialogDidCancel();

    void onPauseDialogDidShow();

    void onPauseDialogDidClose();

    void tapjoyContentIsReady();

    /**
     * amount is a plain int, and the interface puts no sign or range on it.
     */
    void addTapjoyCurrency(int amount);
}
