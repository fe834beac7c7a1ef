/*
 * Stand-in for the Adjust SDK (the Adjust attribution service is not available here). Each start
 * begins a fresh session: on a later pass of the main looper the service answers with a new adid
 * and the attribution of an install without a campaign, which is organic. It keeps what the app
 * tracks and whether a session is in the foreground.
 */
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Adjust {
    private static AdjustConfig sConfig;
    private static AdjustAttribution sAttribution;
    private static String sAdid;
    private static boolean sResumed;
    private static final List<Object> sTracked = new ArrayList<>();

    public static void onCreate(AdjustConfig config) {
        sConfig = config;
        sAttribution = null;
        sAdid = null;
        sResumed = false;
        sTracked.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sAdid = UUID.randomUUID().toString().replace("-", "");
                AdjustAttribution organic = new AdjustAttribution();
                organic.trackerName = "Organic";
                organic.network = "Organic";
                attribute(organic);
            }
        });
    }

    /**
     * The service's answer: the attribution becomes this one and the app's listener hears it.
     */
    public static void attribute(AdjustAttribution attribution) {
        sAttribution = attribution;
        if (sConfig != null && sConfig.onAttributionChangedListener != null) {
            sConfig.onAttributionChangedListener.onAttributionChanged(attribution);
        }
    }

    public static AdjustAttribution getAttribution() {
        return sAttribution;
    }

    public static String getAdid() {
        return sAdid;
    }

    public static void onResume() {
        sResumed = true;
    }

    public static void onPause() {
        sResumed = false;
    }

    public static boolean isResumed() {
        return sResumed;
    }

    public static void trackEvent(AdjustEvent event) {
        sTracked.add(event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        sTracked.add(adRevenue);
    }

    /**
     * Events and ad revenues tracked in this session.
     */
    public static List<Object> getTracked() {
        return new ArrayList<>(sTracked);
    }
}
