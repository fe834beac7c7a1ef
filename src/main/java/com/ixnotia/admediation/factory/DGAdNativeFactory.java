/*
 * Maps an ad platform to the class name of its native custom event and builds that event by
 * reflection, returning null when the platform has no class or construction fails. Only Adsense
 * has a class name here. isImplemented answers whether a class name can be loaded as a native
 * custom event and remembers each answer it reaches.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdNativeCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DGAdNativeFactory {

    private static HashMap<String, Boolean> sClassQuery = new HashMap<>();

    public static String getClassName(DGAdPlatform platform) {
        if (DGAdPlatform.Adsense == platform) {
            return "com.ixnotia.admediation.GooglePlayServicesNative";
        }

        // checkState only logs, so execution goes on to return null.
        DGAdAssert.checkState(
                false,
                String.format(
                        "DGAdNativeFactory:getClassName from %s is null",
                        platform)
        );
        return null;
    }

    public static DGAdNativeCustomEvent buildCustomEvent(DGAdPlatform platform) {
        String className = getClassName(platform);

        if (className == null) {
            return null;
        }

        try {
            Class<?> clazz = Class.forName(className);
            Class<? extends DGAdNativeCustomEvent> adCustomEvent =
                    clazz.asSubclass(DGAdNativeCustomEvent.class);
            // The declared no-argument constructor is made accessible, so a non-public one also
            // works.
            final Constructor<? extends DGAdNativeCustomEvent> constructor =
                    adCustomEvent.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception exception) {
            // Any reflection failure is logged and turned into null, so callers only need a null
            // check.
            DGAdLog.e("buildCustomEvent:%s", exception);
            return null;
        }
    }

    public static boolean isImplemented(String className) {
        // A remembered false is returned too, so a class missing once is not looked up again.
        if (sClassQuery.containsKey(className)) {
            return sClassQuery.get(className);
        }

        boolean exists;
        try {
            Class<?> clazz = Class.forName(className);
            exists = clazz.asSubclass(DGAdNativeCustomEvent.class) != null;
        } catch (ClassNotFoundException e) {
            exists = false;
        }

        sClassQuery.put(className, exists);
        return exists;
    }
}
