package com.unity.melteno;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.cocos2d.melteno.template.Utils;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adjust: the session, attribution, ad and purchase revenue, and the tracker URLs of house ads.
 * Tracker URLs go to the host in the meta-data "com.unity.melteno.adjust.tracking" when it is
 * set, in place of Adjust's.
 */
public class UnityAdjust {
    static final String TRACKING_META_DATA_KEY = "com.unity.melteno.adjust.tracking";
    static final String PURCHASE_TOKEN_META_DATA_KEY = "Adjust_Purchase_Event_Token";

    public static void onCreate(Context context, AdjustConfig config) {
        Adjust.onCreate(config);
    }

    public static boolean isOrganic(AdjustAttribution attribution) {
        return attribution != null && "Organic".equalsIgnoreCase(attribution.network);
    }

    public static JSONObject attrToJson(AdjustAttribution attribution) {
        JSONObject json = new JSONObject();
        try {
            json.put("trackerName", attribution.trackerName);
            json.put("network", attribution.network);
            json.put("campaign", attribution.campaign);
            json.put("adgroup", attribution.adgroup);
            json.put("creative", attribution.creative);
        } catch (JSONException e) {
            DGAdLog.e("attrToJson: %s", e);
        }
        return json;
    }

    /**
     * price is an eCPM; Adjust gets the revenue of the one impression, price / 1000.
     */
    public static void onEventAdRevenue(double price, String currency) {
        AdjustAdRevenue adRevenue = new AdjustAdRevenue("publisher_sdk");
        adRevenue.setRevenue(price * 0.001, currency);
        Adjust.trackAdRevenue(adRevenue);
    }

    /**
     * A purchase event with its revenue and order id, tracked with the event token in the
     * meta-data "Adjust_Purchase_Event_Token"; without a token nothing is tracked.
     */
    public static void onEventIapRevenue(double price, String currency, String orderId) {
        String token = DGAdUtils.getMetaData(Utils.getContext(), PURCHASE_TOKEN_META_DATA_KEY);
        if (token == null || token.isEmpty()) {
            DGAdLog.e("onEventIapRevenue: no purchase event token");
            return;
        }
        AdjustEvent event = new AdjustEvent(token);
        event.setRevenue(price, currency);
        event.setOrderId(orderId);
        Adjust.trackEvent(event);
    }

    /**
     * Fills the template's tracker, campaign (the package), ad group (the ad type), creative and
     * device ids, and requests the URL on a worker thread.
     */
    public static void adjustTrackUrl(String urlTemplate, String tracker, String packageName, String adType, String creative) {
        Context context = Utils.getContext();
        String url = urlTemplate
                .replace("{tracker}", encode(tracker))
                .replace("{campaign_macro}", encode(packageName))
                .replace("{adgroup}", encode(adType))
                .replace("{creative}", encode(creative))
                .replace("{idfa}", "")
                .replace("{idfv}", "")
                .replace("{gaid}", encode(Utils.getPlayAdId()))
                .replace("{andid}", encode(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)))
                .replace("{fireadid}", "");
        String host = DGAdUtils.getMetaData(context, TRACKING_META_DATA_KEY);
        if (host != null && !host.isEmpty()) {
            Uri uri = Uri.parse(url);
            url = host + uri.getEncodedPath() + "?" + uri.getEncodedQuery();
        }
        final String target = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(target).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    DGAdLog.d("adjustTrackUrl %d %s", connection.getResponseCode(), target);
                } catch (IOException e) {
                    DGAdLog.e("adjustTrackUrl failed %s", target);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "adjustTrackUrl").start();
    }

    private static String encode(String value) {
        return value != null ? Uri.encode(value) : "";
    }
}
