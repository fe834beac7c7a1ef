package com.ixnotia.admediation.common;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * printf-style logging under the "DGAd" tag. A message without arguments is logged as it is, so
 * text from elsewhere is never taken as a format.
 */
public class DGAdLog {
    public static final String TAG = "DGAd";

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
