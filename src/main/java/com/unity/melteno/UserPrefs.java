/*
 * Stores doubles in a private preferences file as the long bit pattern from
 * Double.doubleToLongBits, because SharedPreferences has no double type. Reading reverses the
 * conversion, so the value comes back bit for bit.
 */
package com.unity.melteno;

import android.content.Context;
import android.content.SharedPreferences;

import com.cocos2d.melteno.template.Utils;

/**
 * Values kept across starts.
 */
public class UserPrefs {
    private static SharedPreferences prefs() {
        return Utils.getContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    public static double getDoubleForKey(String key, double defaultValue) {
        return Double.longBitsToDouble(prefs().getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    public static void setDoubleForKey(String key, double value) {
        prefs().edit().putLong(key, Double.doubleToLongBits(value)).apply();
    }
}
