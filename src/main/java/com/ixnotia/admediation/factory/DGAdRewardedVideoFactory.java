/*
 * Resolves an ad platform to its rewarded-video adapter class name, builds that adapter
 * reflectively through its no-argument constructor, and reports whether a given class name can be
 * loaded. DGAdFactory reaches getClassName and isImplemented for the RewardedVideo type, and
 * callers of buildCustomEvent receive null whenever the platform is unmapped or reflection fails.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DGAdRewardedVideoFactory {

    /**
     * Holds one Boolean per queried class name; both outcomes stay cached until the process ends.
     */
    private static HashMap<String, Boolean> sClassQuery = new HashMap<>();

    /**
     * Eleven platforms are mapped, e.g. MobVista gives
     * com.ixnotia.admediation.MobvistaRewardedVideo and Toutiao gives
     * com.ixnotia.admediation.DGToutiaoRewardedVideo; a platform such as Tencent, which the
     * interstitial factory maps, has no branch here.
     */
    public static String getClassName(DGAdPlatform platform) {
        if (DGAdPlatform.Facebook == platform) {
            return "com.ixnotia.admediation.FacebookRewardedVideo";
        } else if (DGAdPlatform.Adsense == platform) {
            return "com.ixnotia.admediation.GooglePlayServicesRewardedVideo";
        } else if (DGAdPlatform.GoogleAdManager == platform) {
            return "com.ixnotia.admediation.GoogleAdManagerRewardedVideo";
        } else if (DGAdPlatform.Unity == platform) {
            return "com.ixnotia.admediation.UnityRewardedVideo";
        } else if (DGAdPlatform.Vungle == platform) {
            return "com.ixnotia.admediation.VungleRewardedVideo";
        } else if (DGAdPlatform.AppLovin == platform) {
            return "com.ixnotia.admediation.AppLovinRewardedVideo";
        } else if (DGAdPlatform.Adcolony == platform) {
            return "com.ixnotia.admediation.AdColonyRewardedVideo";
        } else if (DGAdPlatform.MobVista == platform) {
            return "com.ixnotia.admediation.MobvistaRewardedVideo";
        } else if (DGAdPlatform.Chartboost == platform) {
            return "com.ixnotia.admediation.ChartboostRewardedVideo";
        } else if (DGAdPlatform.Toutiao == platform) {
            return "com.ixnotia.admediation.DGToutiaoRewardedVideo";
        } else if (DGAdPlatform.Fyber == platform) {
            return "com.ixnotia.admediation.FyberRewardedVideo";
        }

        // The unmapped platform is passed to DGAdAssert with a false condition, and null follows
        // if that call returns.
        DGAdAssert.checkState(
                false,
                String.format(
                        "DGAdRewardedVideoFactory:getClassName from %s is null",
                        platform)
        );
        return null;
    }

    public static DGAdRewardedVideoCustomEvent buildCustomEvent(DGAdPlatform platform) {
        String className = getClassName(platform);

        if (className == null) {
            return null;
        }

        try {
            Class<?> clazz = Class.forName(className);
            // asSubclass checks the loaded class against DGAdRewardedVideoCustomEvent, so the
            // constructor below is typed to that base.
            Class<? extends DGAdRewardedVideoCustomEvent> adCustomEvent =
                    clazz.asSubclass(DGAdRewardedVideoCustomEvent.class);
            final Constructor<? extends DGAdRewardedVideoCustomEvent> constructor =
                    adCustomEvent.getDeclaredConstructor();
            // The constructor may be non-public; setAccessible lets newInstance call it.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception exception) {
            // Loading, cast and construction errors all end here, are logged, and produce null.
            DGAdLog.e("buildCustomEvent:%s", exception);
            return null;
        }
    }

    public static boolean isImplemented(String className) {
        if (sClassQuery.containsKey(className)) {
            return sClassQuery.get(className);
        }

        boolean exists;
        try {
            Class<?> clazz = Class.forName(className);
            exists = clazz.asSubclass(DGAdRewardedVideoCustomEvent.class) != null;
        } catch (ClassNotFoundException e) {
            exists = false;
        }

        // Only this method fills the cache; buildCustomEvent always reloads by name.
        sClassQuery.put(className, exists);
        return exists;
    }
}
