/*
 * Factory shape for rewarded-interstitial adapters, matching the other per-type factories:
 * getClassName maps a platform to an adapter name, buildCustomEvent instantiates it by reflection,
 * and isImplemented caches whether a name loads. As written, getClassName has no platform
 * branches, so buildCustomEvent reaches reflection only if getClassName returns non-null.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DGAdRewardedInterstitialFactory {

    /**
     * Per-name cache of lookup results; entries are added on the first isImplemented call and
     * never removed.
     */
    private static HashMap<String, Boolean> sClassQuery = new HashMap<>();

    public static String getClassName(DGAdPlatform platform) {

        // Runs for every platform, since no mapping precedes it.
        DGAdAssert.checkState(
                false,
                String.format(
                        "DGAdRewardedVideoFactory:getClassName from %s is null",
                        platform)
        );
        return null;
    }

    public static DGAdRewardedInterstitialCustomEvent buildCustomEvent(DGAdPlatform platform) {
        String className = getClassName(platform);

        // Returning before Class.forName keeps a null name out of reflection.
        if (className == null) {
            return null;
        }

        try {
            Class<?> clazz = Class.forName(className);
            Class<? extends DGAdRewardedInterstitialCustomEvent> adCustomEvent =
                    clazz.asSubclass(DGAdRewardedInterstitialCustomEvent.class);
            final Constructor<? extends DGAdRewardedInterstitialCustomEvent> constructor =
                    adCustomEvent.getDeclaredConstructor();
            // Permits a non-public no-argument constructor; failures below are logged and yield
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
            exists = clazz.asSubclass(DGAdRewardedInterstitialCustomEvent.class) != null;
        } catch (ClassNotFoundException e) {
            exists = false;
        }

        sClassQuery.put(className, exists);
        return exists;
    }
}
