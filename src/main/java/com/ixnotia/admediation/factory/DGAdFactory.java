/*
 * Answers whether a platform supports an ad type by routing to the per-type factory. isAdSupported
 * first asks getPlatformClassName for the adapter class name, then passes that name with the same
 * type to isImplemented, which runs the matching factory's cached class lookup.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

public class DGAdFactory {

    public static boolean isAdSupported(DGAdPlatform platform, DGAdType adType) {
        // For unmapped pairs the per-type getClassName also runs its DGAdAssert.checkState before
        // null comes back here.
        String className = getPlatformClassName(platform, adType);

        if (className != null) {
            return isImplemented(className, adType);
        } else {
            return false;
        }
    }

    public static String getPlatformClassName(DGAdPlatform platform, DGAdType adType) {
        // Banner, Hbanner and Bbanner share a single banner factory, so all three resolve to the
        // same adapter class for a given platform.
        if (DGAdType.Banner == adType || DGAdType.Hbanner == adType
                || DGAdType.Bbanner == adType) {
            return DGAdBannerFactory.getClassName(platform);
        } else if (DGAdType.Interstitial == adType) {
            return DGAdInterstitialFactory.getClassName(platform);
        } else if (DGAdType.RewardedVideo == adType) {
            return DGAdRewardedVideoFactory.getClassName(platform);
        } else if (DGAdType.Native == adType) {
            return DGAdNativeFactory.getClassName(platform);
        } else if (DGAdType.Splash == adType) {
            return DGAdSplashFactory.getClassName(platform);
        } else if (DGAdType.RewardedInterstitial == adType) {
            return DGAdRewardedInterstitialFactory.getClassName(platform);
        } else {
            // Any ad type not listed here yields null, which isAdSupported turns into false.
            return null;
        }
    }

    /**
     * The type must match the one used to build the name, because each factory checks the class
     * against its own custom-event base type.
     */
    public static boolean isImplemented(String className, DGAdType adType) {
        if (DGAdType.Banner == adType || DGAdType.Hbanner == adType
                || DGAdType.Bbanner == adType) {
            return DGAdBannerFactory.isImplemented(className);
        } else if (DGAdType.Interstitial == adType) {
            return DGAdInterstitialFactory.isImplemented(className);
        } else if (DGAdType.RewardedVideo == adType) {
            return DGAdRewardedVideoFactory.isImplemented(className);
        } else if (DGAdType.Native == adType) {
            return DGAdNativeFactory.isImplemented(className);
        } else if (DGAdType.Splash == adType) {
            return DGAdSplashFactory.isImplemented(className);
        } else if (DGAdType.RewardedInterstitial == adType) {
            return DGAdRewardedInterstitialFactory.isImplemented(className);
        } else {
            return false;
        }
    }
}
