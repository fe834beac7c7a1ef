/*
 * The first-open day is kept in its own preferences file, and per-day revenue goes through
 * UserPrefs, keyed by the day number counted from that first open. onAppOpen should run before any
 * revenue is recorded. Until it has stored a day, getAppOpenDays falls back to today and returns
 * 0, so revenue lands on day 0. Every event method calls the listener only when one is set. The
 * listener and the enabled flag are static fields shared by all callers.
 */
package com.unity.melteno;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cocos2d.melteno.template.Utils;
import com.tinypiece.android.common.support.ADSupport;
import com.unity.melteno.iap.IUnityPurchase;
import com.unity.melteno.iap.IUnitySkuDetails;

import java.util.TimeZone;

/**
 * Analytics hub: it keeps the day of the first open and, while ad revenue is enabled, a ledger
 * of ad revenue per day since then, and passes ad and purchase events on to its listener. An ad's
 * revenue is its eCPM price per impression (price / 1000); rewarded ads count when the reward is
 * earned, other ads at their impression. The ledger is updated before the listener hears the
 * event.
 */
public class UnitySta {
    private static final String PREFS = "unity_sta";
    private static final String KEY_FIRST_OPEN_DAY = "first_open_day";
    /**
     * Milliseconds in one day. Because today() adds the time-zone offset before dividing by this,
     * the day number changes at local midnight.
     */
    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    private static Listener sListener;
    /**
     * Off by default, so no revenue is stored until setAdRevenueEnabled(true) is called. Events
     * still reach the listener either way.
     */
    private static boolean sAdRevenueEnabled = false;

    public interface Listener {
        void onAdImpression(@NonNull ADSupport.AdInfo info, @Nullable String placementId);

        void onAdRewarded(@NonNull ADSupport.AdInfo info, @Nullable String placementId);

        void onAdDidClick(@NonNull ADSupport.AdInfo info, @Nullable String placementId);

        void onAdDidDismiss(@NonNull ADSupport.AdInfo info, @Nullable String placementId);

        void onIapPurchased(@NonNull IUnityPurchase purchase, @NonNull IUnitySkuDetails details);

        void onIapStartPurchase(@NonNull String item, @Nullable IUnitySkuDetails details);

        void onIabPurchaseFailed(@NonNull String item, @Nullable IUnitySkuDetails details, @Nullable String error);
    }

    public static void setListener(Listener listener) {
        sListener = listener;
    }

    public static void setAdRevenueEnabled(boolean enabled) {
        sAdRevenueEnabled = enabled;
    }

    private static SharedPreferences prefs() {
        return Utils.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static long today() {
        long now = System.currentTimeMillis();
        // Example with a +8h offset: a moment 23 hours into UTC day D becomes D days plus 31
        // hours, which divides to D+1, matching the local calendar date.
        return (now + TimeZone.getDefault().getOffset(now)) / DAY_MILLIS;
    }

    /**
     * The first open fixes day 0.
     */
    public static void onAppOpen() {
        // Checked first so that later opens never move day 0.
        if (!prefs().contains(KEY_FIRST_OPEN_DAY)) {
            prefs().edit().putLong(KEY_FIRST_OPEN_DAY, today()).apply();
        }
    }

    /**
     * Days since the first open: 0 on that day.
     */
    public static int getAppOpenDays() {
        // The default is today(), so this yields 0 before onAppOpen has stored a day. If the clock
        // is set back before the stored day, the result is negative.
        return (int) (today() - prefs().getLong(KEY_FIRST_OPEN_DAY, today()));
    }

    private static String revenueKey(int day) {
        return "ad_revenue_" + day;
    }

    public static double getAdRevenueOnDay(int day) {
        return UserPrefs.getDoubleForKey(revenueKey(day), 0);
    }

    /**
     * The revenue of the days before dayExclusive.
     */
    public static double getAdRevenuesToDay(int dayExclusive) {
        double total = 0;
        // Example: getAdRevenuesToDay(3) sums days 0, 1 and 2, and an argument of 0 or less
        // returns 0.
        for (int day = 0; day < dayExclusive; day++) {
            total += getAdRevenueOnDay(day);
        }
        return total;
    }

    private static void addAdRevenue(ADSupport.AdInfo info) {
        if (sAdRevenueEnabled) {
            int day = getAppOpenDays();
            // Example: an AdInfo price of 2.5 adds 0.0025 to the total for the current day number.
            UserPrefs.setDoubleForKey(revenueKey(day), getAdRevenueOnDay(day) + info.getPrice() * 0.001);
        }
    }

    public static void onAdImpressionEvent(ADSupport.AdInfo info, String id) {
        // Rewarded ads are skipped here because onAdRewarded adds their revenue, and counting them
        // in both places would double it.
        if (!info.isRewardedAd()) {
            addAdRevenue(info);
        }
        if (sListener != null) {
            sListener.onAdImpression(info, id);
        }
    }

    public static void onAdRewarded(ADSupport.AdInfo info, String id) {
        addAdRevenue(info);
        if (sListener != null) {
            sListener.onAdRewarded(info, id);
        }
    }

    public static void onAdDidClick(ADSupport.AdInfo info, String id) {
        if (sListener != null) {
            sListener.onAdDidClick(info, id);
        }
    }

    public static void onAdDidDismiss(ADSupport.AdInfo info, String id) {
        if (sListener != null) {
            sListener.onAdDidDismiss(info, id);
        }
    }

    public static void onIapStartPurchase(String sku, IUnitySkuDetails details) {
        if (sListener != null) {
            sListener.onIapStartPurchase(sku, details);
        }
    }

    public static void onIapPurchaseEvent(IUnityPurchase purchase, IUnitySkuDetails details) {
        if (sListener != null) {
            sListener.onIapPurchased(purchase, details);
        }
    }

    public static void onIabPurchaseFailed(String sku, IUnitySkuDetails details, String error) {
        if (sListener != null) {
            sListener.onIabPurchaseFailed(sku, details, error);
        }
    }
}
