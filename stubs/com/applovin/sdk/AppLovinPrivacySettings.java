/*
 * Stand-in for the AppLovin SDK's privacy settings (the SDK is not available here). The stand-in
 * serves no personalised ads, so the settings change nothing.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setIsAgeRestrictedUser(boolean ageRestricted, Context context) {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
    }
}
