/*
 * Declares what other Java code may call on the game's handler without knowing its class.
 * PubShareService keeps the instance in use, and DDJni's showExitConfirmDlg reaches it there after
 * posting to the main-thread handler. The interface itself fixes no threading, return meanings or
 * call order.
 */
package com.cocos2d.melteno.template;

import android.graphics.Rect;

/**
 * What the game asks of the Java side: ads, purchases, the exit dialog and analytics. The
 * launch activity answers it.
 */
public interface GameBaseHandlerInterface {
    void loadHandlerPostMethod(Runnable run);

    float showAD(boolean isHBanner, boolean autoFresh, int gravity);

    float showBanner(float showTime, boolean isHBanner, boolean autoFresh, int gravity, String introInfo, String logoURL);

    void pauseADBanner();

    void resumeADBanner();

    boolean showGameInterstitialAd(String placement, String options);

    boolean isGameInterstitialAdReady(String placement);

    boolean showAdWithPlatforms(String token, String platforms, long timeout);

    boolean hasAdWithPlatforms(String platforms, long timeout);

    boolean showGameRewardedInterstitialAd();

    boolean isGameRewardedInterstitialAdReady();

    boolean isRewardVideoReady();

    void showRewardVideo();

    void setRewardVideoToken(String token);

    void setWillShowRewardInterstitial(boolean showRewardInterstitial);

    void setWillPausingAllAdsOnNativeShow();

    boolean hasNativeAd();

    boolean hasAdMobNativeAd();

    void setADLayoutUp(boolean nativeDown);

    void setNativeAdRect(float x, float y, float width, float height);

    void showNativeAD(String options, String placement);

    /**
     * Unlike the two-argument form, this overload carries its own position and size as floats next
     * to the options and placement.
     */
    void showNativeAD(String options, float x, float y, float width, float height, String placement);

    void hideNativeAD(boolean slientClose);

    void loadAD();

    /**
     * animation is one of the two NativeHelper.NativeAnimation values, FadeIn or SlideUp, and
     * duration goes with it as a long.
     */
    void doPresentAnimation(NativeHelper.NativeAnimation animation, long duration);

    void pauseMCAdStickee();

    void resumeMCAdStickee();

    void pauseNativeAD();

    void resumeNativeAD(String source);

    boolean hasTapjoyRewards();

    void showTapjoyRewards();

    void startGAIScreenForApp(String screenName);

    void setIsPlayingMiniGame(boolean playing);

    void initSdk();

    void loadEcpm();

    boolean isAndroid();

    boolean isAmazon();

    void saveAssetsFileToSD(String fileName);

    void onIabPurchaseFinished(String skuId);

    boolean hasBbanner(String source);

    /**
     * rect is an android.graphics.Rect, so this area is given as whole-number edges rather than
     * the float x, y, width and height that the native-ad calls take.
     */
    void showBbanner(String name, String source, Rect rect, boolean isBigBanner);

    void hideBbanner(String source, boolean slientClose);

    void resumeBbanner(String source, String placement);

    /**
     * DDJni calls this from a Runnable posted to Utils' main-looper handler, so on that path it
     * runs on the UI thread.
     */
    void showExitConfirmDlg();

    boolean hasMeltenoInterstitial();

    void showMeltenoInterstitial(String source);

    boolean hasNativeAdX();

    void showNativeAdX(String source, String options, int position);
}
