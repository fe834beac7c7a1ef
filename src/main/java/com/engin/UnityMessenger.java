/*
 * Sends callbacks from Java to the game. Every public method funnels into send, which hands one
 * string to UnityPlayer.UnitySendMessage. Ad events with a source and network id, and the refresh
 * count with its time, go through json, which builds a small object. Booleans and ints become
 * their decimal text. All other arguments pass through untouched.
 */
package com.engin;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages from Java to the game. Each goes to the game object "UnityMessenger" through
 * UnityPlayer.UnitySendMessage, the method named as the Java one. Text arguments are sent as they
 * are; a source with a network id, and a count with a time, as a JSON object.
 */
public class UnityMessenger {
    /**
     * UnitySendMessage looks up the receiving object by this name, so the game must have an object
     * named exactly this.
     */
    public static final String GAME_OBJECT = "UnityMessenger";

    /**
     * UnitySendMessage carries a single string, so every payload is flattened to text before it
     * gets here.
     */
    private static void send(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }

    private static String json(String key1, Object value1, String key2, Object value2) {
        try {
            // A null value becomes JSONObject.NULL, so the key still appears with a JSON null;
            // putting a plain null would drop the key instead.
            return new JSONObject().put(key1, value1 != null ? value1 : JSONObject.NULL)
                    .put(key2, value2 != null ? value2 : JSONObject.NULL).toString();
        } catch (JSONException e) {
            // An empty object keeps the message parseable on the game side if put ever rejects a
            // key or value.
            return "{}";
        }
    }

    /**
     * For example, source "home" with a null networkID sends an object holding "source":"home" and
     * "networkID":null.
     */
    private static void sendAd(String method, String source, String networkID) {
        send(method, json("source", source, "networkID", networkID));
    }

    public static void onUnityShareResult(boolean success) {
        // Sent as the text "true" or "false".
        send("onUnityShareResult", String.valueOf(success));
    }

    public static void onBannerShown(String source, String networkID) {
        sendAd("onBannerShown", source, networkID);
    }

    public static void onBannerClicked(String source, String networkID) {
        sendAd("onBannerClicked", source, networkID);
    }

    public static void onBbannerShown(String source, String networkID) {
        sendAd("onBbannerShown", source, networkID);
    }

    public static void onBbannerClicked(String source, String networkID) {
        sendAd("onBbannerClicked", source, networkID);
    }

    public static void onInterstitialLoaded(String source, String networkID) {
        sendAd("onInterstitialLoaded", source, networkID);
    }

    public static void onInterstitialShown(String source, String networkID) {
        sendAd("onInterstitialShown", source, networkID);
    }

    public static void onInterstitialClicked(String source, String networkID) {
        sendAd("onInterstitialClicked", source, networkID);
    }

    public static void onInterstitialDismissed(String source, String networkID) {
        sendAd("onInterstitialDismissed", source, networkID);
    }

    public static void onSplashAdDidLoad(String source, String networkID) {
        sendAd("onSplashAdDidLoad", source, networkID);
    }

    public static void onSplashAdDidShown(String source, String networkID) {
        sendAd("onSplashAdDidShown", source, networkID);
    }

    public static void onSplashAdDidClicked(String source, String networkID) {
        sendAd("onSplashAdDidClicked", source, networkID);
    }

    public static void onSplashAdDidDismissed(String source, String networkID) {
        sendAd("onSplashAdDidDismissed", source, networkID);
    }

    public static void onRewardedVideoLoaded(String source, String networkID) {
        sendAd("onRewardedVideoLoaded", source, networkID);
    }

    public static void onRewardedVideoShown(String source, String networkID) {
        sendAd("onRewardedVideoShown", source, networkID);
    }

    public static void onRewardedVideoClicked(String source, String networkID) {
        sendAd("onRewardedVideoClicked", source, networkID);
    }

    public static void onRewardedVideoDismissed(String source, String networkID) {
        sendAd("onRewardedVideoDismissed", source, networkID);
    }

    public static void onRewardedVideoCompleted(String source, String networkID) {
        sendAd("onRewardedVideoCompleted", source, networkID);
    }

    public static void onNativeAdShown(String source, String networkID) {
        sendAd("onNativeAdShown", source, networkID);
    }

    public static void onNativeAdClicked(String source, String networkID) {
        sendAd("onNativeAdClicked", source, networkID);
    }

    /**
     * 0: the video was not completed, 1: completed, 2: a rewarded interstitial was dismissed.
     */
    public static void videoDismiss(int code) {
        // The code arrives as its decimal text, "0", "1" or "2".
        send("videoDismiss", String.valueOf(code));
    }

    public static void onNativeXDismissed(String source) {
        send("onNativeXDismissed", source);
    }

    public static void tapjoyContentIsReady() {
        // The message is empty because this call carries no data, yet UnitySendMessage still needs
        // a string.
        send("tapjoyContentIsReady", "");
    }

    public static void addTapjoyCurrency(int amount) {
        send("addTapjoyCurrency", String.valueOf(amount));
    }

    public static void onAppQuit() {
        send("onAppQuit", "");
    }

    /**
     * Unlike onInterstitialShown, which wraps the source in a JSON object, this and the other
     * source-only calls send the bare source as the whole message, so the game parses the two
     * families differently.
     */
    public static void interstitialDidShow(String source) {
        send("interstitialDidShow", source);
    }

    public static void interstitialDidClick(String source) {
        send("interstitialDidClick", source);
    }

    public static void interstitialDidClose(String source) {
        send("interstitialDidClose", source);
    }

    public static void startInterstitialDidShow(String source) {
        send("startInterstitialDidShow", source);
    }

    public static void startInterstitialDidClick(String source) {
        send("startInterstitialDidClick", source);
    }

    public static void stickeeDidShow(String source) {
        send("stickeeDidShow", source);
    }

    public static void stickeeDidClick(String source) {
        send("stickeeDidClick", source);
    }

    public static void moreDidShow(String source) {
        send("moreDidShow", source);
    }

    public static void moreDidRefresh(long count, long ts) {
        // The longs are boxed and written as JSON numbers; count 12 with ts 34 sends an object
        // holding "count":12 and "ts":34.
        send("moreDidRefresh", json("count", count, "ts", ts));
    }

    /**
     * The cloud and network results are forwarded unchanged; any JSON in them is built by the
     * caller.
     */
    public static void onCloudAuth(String result) {
        send("onCloudAuth", result);
    }

    public static void onCloudPullData(String result) {
        send("onCloudPullData", result);
    }

    public static void onCloudPushData(String result) {
        send("onCloudPushData", result);
    }

    public static void onCloudPullDeviceData(String result) {
        send("onCloudPullDeviceData", result);
    }

    public static void onCloudPushDeviceData(String result) {
        send("onCloudPushDeviceData", result);
    }

    public static void onNetworkInfo(String result) {
        send("onNetworkInfo", result);
    }

    public static void onDataDidChange(String json) {
        send("onDataDidChange", json);
    }

    public static void onProductPurchaseFailed(String sku) {
        send("onProductPurchaseFailed", sku);
    }

    /**
     * The purchases' JSON, or null when there are none.
     */
    public static void onSubscriptions(JSONArray subscriptions) {
        // A non-null array is sent as its compact JSON text, and null goes to send unchanged.
        send("onSubscriptions", subscriptions != null ? subscriptions.toString() : null);
    }

    public static void onIabSetupFinished(boolean success) {
        send("onIabSetupFinished", String.valueOf(success));
    }

    /**
     * The purchase JSON is forwarded untouched, so the game receives exactly the text the caller
     * passed.
     */
    public static void onProductPurchaseSucceeded(String originalJson) {
        send("onProductPurchaseSucceeded", originalJson);
    }

    public static void onProductValidateSucceeded(String json) {
        send("onProductValidateSucceeded", json);
    }
}
