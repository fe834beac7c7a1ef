/*
 * Stand-in for the maker's house-ad client (its servers are not available here). The house ads
 * on offer are those of the last server answer, which AppConfig keeps: its "house_ads" is a JSON
 * array of items ({"adjust_tracker", "adjust_creative"}); without an answer there are none. Data
 * the app hands on for the server is kept as pending.
 */
package com.degoo.diguogameshow;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeltenoGameShow {
    private static Context sContext;
    private static MeltenoGameShowDelegate sDelegate;
    private static boolean sInterstitialEnabled = true;
    private static FGAppItem sInterstitial;
    private static View sBanner;
    private static final Map<String, String> sPending = new HashMap<>();

    public static void init(Context context, MeltenoGameShowDelegate delegate) {
        sContext = context.getApplicationContext();
        sDelegate = delegate;
    }

    public static boolean isInited() {
        return sContext != null;
    }

    static Context getContext() {
        return sContext;
    }

    public static MeltenoGameShowDelegate getDelegate() {
        return sDelegate;
    }

    /**
     * The session needs no server here.
     */
    public static void start() {
    }

    /**
     * The settings come with the server's answer, which the stand-in does not get.
     */
    public static void cacheAppConfig() {
    }

    public static void setInterstitialEnable(boolean enable) {
        sInterstitialEnabled = enable;
        if (!enable) {
            sInterstitial = null;
        }
    }

    public static boolean isInterstitialEnabled() {
        return sInterstitialEnabled;
    }

    /**
     * Takes the first house ad on offer, while interstitials are enabled.
     */
    public static void cacheInterstitial() {
        if (sInterstitialEnabled && sInterstitial == null) {
            sInterstitial = firstOffer();
        }
    }

    public static boolean hasInterstitial() {
        return sInterstitialEnabled && sInterstitial != null;
    }

    /**
     * The house ad is shown when the delegate allows it; it stays on screen until the user
     * clicks or closes it through the delegate.
     */
    public static void showInterstitial(String source) {
        if (!hasInterstitial() || sDelegate == null || !sDelegate.shouldDisplayInterstitial()) {
            return;
        }
        FGAppItem item = sInterstitial;
        sInterstitial = null;
        sDelegate.didDisplayInterstitial(source, item);
    }

    /**
     * Puts the first house ad on offer in the container as a banner; a tap on it is a click.
     */
    public static void showBanner(ViewGroup container, final String source) {
        final FGAppItem item = firstOffer();
        if (sDelegate == null || container == null || item == null) {
            return;
        }
        hideBanner(source);
        sBanner = new View(container.getContext());
        sBanner.setBackgroundColor(Color.rgb(255, 193, 7));
        sBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sDelegate.didClickBanner(source, item);
            }
        });
        container.addView(sBanner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sDelegate.didDisplayBanner(source, item);
    }

    public static void hideBanner(String source) {
        if (sBanner != null) {
            ((ViewGroup) sBanner.getParent()).removeView(sBanner);
            sBanner = null;
            sDelegate.didHideBanner(source);
        }
    }

    public static void pending(String key, String value) {
        sPending.put(key, value);
    }

    public static String getPending(String key) {
        return sPending.get(key);
    }

    public static void onPause() {
    }

    public static void onResume() {
    }

    private static FGAppItem firstOffer() {
        JSONArray offers = AppConfig.settings().optJSONArray("house_ads");
        JSONObject offer = offers != null ? offers.optJSONObject(0) : null;
        if (offer == null) {
            return null;
        }
        FGAppItem item = new FGAppItem();
        item.adjust_tracker = offer.optString("adjust_tracker", null);
        item.adjust_creative = offer.optString("adjust_creative", null);
        return item;
    }
}
