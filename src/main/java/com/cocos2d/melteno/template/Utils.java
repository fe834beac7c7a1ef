/*
 * Holds static state that other classes read after setup. getContext, getActivity and getPlayAdId
 * return null until their setter runs. getHandler lazily makes one Handler on the main looper and
 * is synchronized, so concurrent first callers share it, and anything posted through it runs on
 * the UI thread.
 */
package com.cocos2d.melteno.template;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the application context, the current activity, the main-thread handler and the device's
 * Google advertising id.
 */
public class Utils {
    private static Context sContext;
    private static Activity sActivity;
    private static Handler sHandler;
    private static String sPlayAdId;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static synchronized Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    public static void setPlayAdId(String playAdId) {
        sPlayAdId = playAdId;
    }

    public static String getPlayAdId() {
        return sPlayAdId;
    }
}
