/*
 * Maps an ad platform to the fully qualified name of its banner adapter class, instantiates that
 * class by reflection, and answers whether the class is present. getClassName feeds
 * buildCustomEvent, and isImplemented keeps a static per-name cache of presence checks that
 * buildCustomEvent never consults.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DGAdBannerFactory {

    /**
     * Caches the Class.forName outcome per class name, both true and false, for the life of the
     * process; nothing shown removes entries.
     */
    private static HashMap<String, Boolean> sClassQuery = new HashMap<>();

    /**
     * Covers six platforms, e.g. Unity gives com.ixnotia.admediation.UnityBanner; any other
     * platform, such as Chartboost, falls through to the checkState call.
     */
    public static String getClassName(DGAdPlatform platform) {
        if (DGAdPlatform.Facebook == platform) {
            return "com.ixnotia.admediation.FacebookBanner";
        } else if (DGAdPlatform.Adsense == platform) {
            return "com.ixnotia.admediation.GooglePlayServicesBanner";
        } else if (DGAdPlatform.GoogleAdManager == platform) {
            return "com.ixnotia.admediation.GoogleAdManagerBanner";
        } else if (DGAdPlatform.Unity == platform) {
            return "com.ixnotia.admediation.UnityBanner";
        } else if (DGAdPlatform.Fyber == platform) {
            return "com.ixnotia.admediation.FyberBanner";
        } else if (DGAdPlatform.AppLovin == platform) {
            return "com.ixnotia.admediation.AppLovinBanner";
        }

        // A false condition is passed so DGAdAssert reports the unmapped platform; if that call
        // returns, null is returned to the caller.
        DGAdAssert.checkState(
                false,
                String.format(
                        "DGAdBannerFactory:getClassName from %s is null",
                        platform)
        );
        return null;
    }

    public static DGAdBannerCustomEvent buildCustomEvent(DGAdPlatform platform) {
        String className = getClassName(platform);

        if (className == null) {
            return null;
        }

        try {
            Class<?> clazz = Class.forName(className);
            Class<? extends DGAdBannerCustomEvent> adCustomEvent =
                    clazz.asSubclass(DGAdBannerCustomEvent.class);
            final Constructor<? extends DGAdBannerCustomEvent> constructor =
                    adCustomEvent.getDeclaredConstructor();
            // Allows a non-public no-argument constructor; any reflection failure, such as a
            // missing class or a missing constructor, is caught below, logged, and turned into
            // null.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception exception) {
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
            // For example, the first check of an absent FyberBanner stores false, and later calls
            // return it without loading the class again.
            exists = clazz.asSubclass(DGAdBannerCustomEvent.class) != null;
        } catch (ClassNotFoundException e) {
            exists = false;
        }

        sClassQuery.put(className, exists);
        return exists;
    }
}
