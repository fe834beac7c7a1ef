/*
 * Sets up app-wide analytics when the process starts and turns ad and purchase events from
 * UnitySta into revenue reports. With an Adjust token in the meta-data it starts Adjust, forwards
 * attribution changes to Firebase, MeltenoGameShow and Unity, and hooks activity resume and pause.
 * Ad revenue goes to Adjust and Firebase. On the first two app-open days it also logs extra events
 * and compares the revenue total against a remote threshold JSON held in the static sTopPercent.
 * In-app purchase prices are converted from micros and reported to Adjust.
 */
package com.ixnotia.android.unity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.cocos2d.melteno.template.DDJni;
import com.cocos2d.melteno.template.UnityFB;
import com.cocos2d.melteno.template.UnityFirebase;
import com.cocos2d.melteno.template.Utils;
import com.degoo.diguogameshow.AppConfig;
import com.degoo.diguogameshow.MeltenoGameShow;
import com.engin.UnityMessenger;
import com.ixnotia.admediation.DGAdJson;
import com.ixnotia.admediation.common.DGAdUtils;
import com.tinypiece.android.common.support.ADSupport;
import com.unity.melteno.UnityActivityLifecycleCallbacks;
import com.unity.melteno.UnityAdjust;
import com.unity.melteno.UnitySta;
import com.unity.melteno.UserPrefs;
import com.unity.melteno.iap.IUnityPurchase;
import com.unity.melteno.iap.IUnitySkuDetails;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalApplication extends Application implements UnitySta.Listener {

    /**
     * Meta-data key read in onCreate to get the Adjust app token.
     */
    protected static final String Adjust_App_Token = "Adjust_App_Token";

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.setContext(this);

        UnitySta.setListener(this);
        UnitySta.setAdRevenueEnabled(true);
        UnitySta.onAppOpen();

        String adjustToken = DGAdUtils.getMetaData(this, Adjust_App_Token);
        // Without a token, neither Adjust nor the activity callbacks are set up, so the refresh of
        // sTopPercent on resume never runs either.
        if (adjustToken != null && !adjustToken.isEmpty()) {
            AdjustConfig config = new AdjustConfig(this, adjustToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    // record attribution
                    UnityFirebase.setAttribution(attribution);

                    // record network
                    MeltenoGameShow.pending("network", attribution.network);

                    // callback for unity
                    try {
                        JSONObject data = new JSONObject();
                        data.put("key", "attribution");
                        data.put("data", UnityAdjust.attrToJson(attribution));
                        // A JSONException here is ignored, so Unity just misses that attribution
                        // update.
                        UnityMessenger.onDataDidChange(data.toString());
                    } catch (JSONException e) {
                    }

                    // The Unity message above is still sent when MeltenoGameShow is not inited. Only
                    // the interstitial handling below is skipped.
                    if (!MeltenoGameShow.isInited()) {
                        return;
                    }

                    // local interstitial: kept for non-organic users, or for organic ones when the test is on
                    if (AppConfig.getIsLocalCBInterstititial() && DGAdUtils.getMetaDataBoolean(GlobalApplication.this, "com.melteno.dcb.interstitial.on")) {
                        if (!UnityAdjust.isOrganic(attribution)) {
                            // auto open for non organic
                            MeltenoGameShow.cacheInterstitial();
                        } else {
                            if (DDJni.isTestOn("Non-Organic"))
                                MeltenoGameShow.cacheInterstitial();
                            else
                                MeltenoGameShow.setInterstitialEnable(false);
                        }
                    }

                }
            });
            UnityAdjust.onCreate(this, config);

            // Resume and pause are forwarded to Adjust. On resume, the threshold JSON is also
            // fetched again if it was created and isValid() holds.
            registerActivityLifecycleCallbacks(new UnityActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    Adjust.onResume();

                    // refresh taichi data
                    if(sTopPercent != null && sTopPercent.isValid())
                        sTopPercent.async();
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    Adjust.onPause();
                }
            });
        }

        // init firebase event
        UnityFirebase.getInstance().initFirebase(this);

        // load taichi json for first 2 days
        if(UnitySta.getAppOpenDays() < 2) {
            // The package name replaces %s in sTaiChiUrl, giving one JSON file per app.
            final String url = String.format(sTaiChiUrl, getPackageName());
            sTopPercent = new DGAdJson(this, url, "taichi");
            sTopPercent.async();
        }
    }

    @Override
    public void onAdImpression(@NonNull ADSupport.AdInfo info, @Nullable String placementId) {
        // Rewarded ads are skipped here and counted in onAdRewarded instead, so the impression of
        // a rewarded ad reports nothing by itself.
        if(!info.isRewardedAd())
            onAdRevenue(info);
    }

    @Override
    public void onAdRewarded(@NonNull ADSupport.AdInfo info, @Nullable String placementId) {
        onAdRevenue(info);
    }

    /**
     * Every call reports to Adjust and Firebase. Only on app-open day 0 or 1 does it also log
     * ad_revenue1 or ad_revenue2 and check the thresholds; day 1 passes day 0's revenue as
     * base_value.
     */
    private static void onAdRevenue(ADSupport.AdInfo info) {
        UnityAdjust.onEventAdRevenue(info.getPrice(), info.getCurrency());

        // report to firebase
        UnityFirebase.logAdImpressionEvent(info);

        // log ad revenue1 & taichi revenue
        final int days = UnitySta.getAppOpenDays();
        if (0 == days) {
            logAdRevenueEvent("ad_revenue1", info, null);
            logTaichiEvent(days);
        } else if (1 == days) {
            logAdRevenueEvent("ad_revenue2", info, UnitySta.getAdRevenueOnDay(0));
            logTaichiEvent(days);
        }
    }

    private static void logAdRevenueEvent(String event, ADSupport.AdInfo info, Double baseValue) {
        final Bundle params = new Bundle();
        // The price is scaled by 0.001, so a price of 2.5 is logged as value 0.0025.
        params.putDouble("value", info.getPrice() * 0.001);
        if (baseValue != null)
            params.putDouble("base_value", baseValue);
        UnityFirebase.logEvent(event, params);
    }

    static final String sTaiChiUrl = "https://storage.example/taichi/%s/top.json";
    private static DGAdJson sTopPercent;
    /**
     * Logs each buy event whose threshold the revenue total has reached, using the buy1x/top1x
     * names on day 0 and buy2x/top2x on day 1. It then stores the total, so that thresholds below
     * it are skipped on later calls.
     */
    private static void logTaichiEvent(final int days) {
        if (sTopPercent == null || sTopPercent.getJsonObject() == null)
            return;

        String taichiBuy[];
        String taichiTop[];
        final String preRevenueName;
        if (0 == days) {
            taichiBuy = new String[]{"buy11", "buy12", "buy13", "buy14", "buy15"};
            taichiTop = new String[]{"top11", "top12", "top13", "top14", "top15"};
            preRevenueName = "taichi_pre_revenue1";
        }
        else if (1 == days) {
            taichiBuy = new String[]{"buy21", "buy22", "buy23", "buy24", "buy25"};
            taichiTop = new String[]{"top21", "top22", "top23", "top24", "top25"};
            preRevenueName = "taichi_pre_revenue2";
        }
        else
            return;

        boolean bUpdatePreRevenue = false;
        // The cumulative value that UnitySta gives for days + 1 is compared with each threshold,
        // and it is also stored as the new last report.
        double incrementAll = UnitySta.getAdRevenuesToDay(days + 1);
        // get last report
        double preRevenue = UserPrefs.getDoubleForKey(preRevenueName, 0);

        final String country = DGAdUtils.getCountryCode();
        JSONObject obj = sTopPercent.getJsonObject();
        // Walks from index 4 down to 0 and stops at the first threshold the total has not reached.
        // Example with a last report of 0 and a total of 2.5: top15=1.0 and top14=2.0 log buy15
        // and buy14, then top13=3.0 ends the loop. A missing topNN key is skipped, but a missing
        // country or malformed JSON ends the loop.
        for (int i=taichiTop.length-1; i>=0; i--) {
            if (!obj.has(taichiTop[i]))
                continue;

            try {
                JSONObject topOb = obj.getJSONObject(taichiTop[i]);
                if (!topOb.has(country))
                    break;

                double topRevenue = topOb.getDouble(country);
                // if pre more than, continue
                if (preRevenue > topRevenue)
                    continue;

                // no more than, break
                if (incrementAll < topRevenue)
                    break;

                // report
                bUpdatePreRevenue = true;
                Bundle params = new Bundle();
                params.putDouble("value", incrementAll);
                // Each reached threshold is logged both to UnityFirebase, with the total as value,
                // and to UnityFB, with no parameters.
                UnityFirebase.logEvent(taichiBuy[i], params);
                UnityFB.logEvent(taichiBuy[i], null);
            } catch (JSONException e) {
                break;
            }
        }


        if (bUpdatePreRevenue) {
            // Stored only when something was logged, so the next call starts from this total.
            UserPrefs.setDoubleForKey(preRevenueName, incrementAll);
        }
    }

    @Override
    public void onIapPurchased(@NonNull IUnityPurchase purchase, @NonNull IUnitySkuDetails details) {
        // Checked even though both are annotated @NonNull; if either is null, nothing is reported.
        if (purchase != null && details != null) {
            final BigDecimal priceMicros = new BigDecimal(details.getPriceAmountMicros());
            final BigDecimal priceScale = new BigDecimal(1000 * 1000);
            // For 990000 micros the price is 0.99. Dividing by a power of ten always terminates,
            // so divide() without a scale cannot throw here.
            final BigDecimal price = priceMicros.divide(priceScale);
            UnityAdjust.onEventIapRevenue(price.doubleValue(), details.getPriceCurrencyCode(), purchase.getOrderId());
        }
    }

    @Override
    public void onAdDidClick(@NonNull ADSupport.AdInfo info, @Nullable String placementId) {

    }

    @Override
    public void onAdDidDismiss(@NonNull ADSupport.AdInfo info, @Nullable String placementId) {

    }

    @Override
    public void onIapStartPurchase(@NonNull String item, @Nullable IUnitySkuDetails details) {
    }

    @Override
    public void onIabPurchaseFailed(@NonNull String item, @Nullable IUnitySkuDetails details, @Nullable String error) {
    }
}
