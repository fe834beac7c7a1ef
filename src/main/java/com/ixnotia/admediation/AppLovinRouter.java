/*
 * Wraps the process-wide AppLovin SDK and routes zone ad loads through static state. initSdk does
 * its setup once and stores the SDK instance that getSdk and loadNextAdForZoneIdentifier use, so
 * it must be called first. Each load registers one caller listener per zone id. Ads arriving
 * through the shared router listener are cached by zone, then removed from the cache and handed to
 * any waiting listener, which is unregistered. Failures go straight to that zone's listener. An ad
 * cached while no listener waits is served synchronously by the next load for its zone, and
 * getErrorCode translates the SDK's integer errors for callers.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppLovinRouter {
    /**
     * Null until initSdk runs; getSdk returns it as it is.
     */
    private static AppLovinSdk sApplovinSdk;
    /**
     * Only the first initSdk call sees false and does the setup; every later call returns at once.
     */
    private static AtomicBoolean sIsAppLovinInitialized = new AtomicBoolean(false);

    /**
     * Maps a zone id to the caller waiting for that zone's next ad; because HashMap.put replaces,
     * a second load for the same zone displaces the earlier caller.
     */
    private static Map<String, AppLovinAdLoadListener> sAlInterstitialAdLoadListeners = new HashMap<>();
    /**
     * Maps a zone id to an ad that arrived while no caller waited; the entry is removed when the
     * ad is handed out.
     */
    private static final Map<String, AppLovinAd> sAlInterstitialAds = new HashMap<>();

    private static final AppLovinRouterAdLoadListener sAlInterstitialAdLoadListener = new AppLovinRouterAdLoadListener();


    public static void initSdk(Context context) {
        if (sIsAppLovinInitialized.getAndSet(true)) {
            return;
        }
        // Consent is granted only when fallUnderGDPR() returns false, and do-not-sell is set to
        // the opposite of consent: false there gives consent true and do-not-sell false.
        boolean agree = !DGAdUtils.fallUnderGDPR();
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false,context);
        AppLovinSdk.initializeSdk(context);
        AppLovinPrivacySettings.setHasUserConsent(agree, context);
        if (agree) {
            AppLovinPrivacySettings.setDoNotSell(false, context);
        }else {
            AppLovinPrivacySettings.setDoNotSell(true, context);
        }
        sApplovinSdk = AppLovinSdk.getInstance(context);
        if (DGAdSetting.isTestAdModel()) {
            ArrayList<String> testIds = new ArrayList<>(
                    Arrays.asList("YOUR_TEST_DEVICE_ADVERTISING_ID"));
            AppLovinSdk.getInstance(context).getSettings().setTestDeviceAdvertisingIds(testIds);
        }
    }

    public static AppLovinSdk getSdk() {
        return sApplovinSdk;
    }

    /**
     * A null zone id is reported as not ready without a map lookup.
     */
    public static boolean isInterstitialAdReady(final String zoneIdentifier) {
        if (zoneIdentifier != null) {
            return sAlInterstitialAds.containsKey(zoneIdentifier);
        } else {
            return false;
        }
    }

    /**
     * Hands out the cached ad and removes it, so a second call for the same zone returns null
     * until another ad is cached.
     */
    public static AppLovinAd interstitialAdForZoneIdentifier(final String zoneIdentifier) {
        if (null != zoneIdentifier && sAlInterstitialAds.containsKey(zoneIdentifier)) {
            final AppLovinAd ad = sAlInterstitialAds.get(zoneIdentifier);
            sAlInterstitialAds.remove(zoneIdentifier);
            return ad;
        }

        return null;
    }


    /**
     * Requires initSdk first, since sApplovinSdk is used. A cached ad is delivered synchronously
     * and taken out of the cache. Otherwise the caller's listener is registered and the request
     * goes through the shared router listener.
     */
    public static void loadNextAdForZoneIdentifier(final String zoneIdentifier,
                                                   final Context context,
                                                   final AppLovinAdLoadListener adLoadListener) {
        DGAdLog.d("Applovin: loadNextAdForZoneIdentifier:%s",zoneIdentifier);
        if (isInterstitialAdReady(zoneIdentifier)) {
            adLoadListener.adReceived(interstitialAdForZoneIdentifier(zoneIdentifier));
        } else {
            // The listener is registered before the request is sent, so it can be found even if
            // the SDK answers before loadNextAdForZoneId returns.
            sAlInterstitialAdLoadListeners.put(zoneIdentifier, adLoadListener);
            // The SDK's failure carries no zone id, so each request keeps its own: a failure
            // reaches only this zone's listener. Ads go through the shared router listener.
            sApplovinSdk.getAdService().loadNextAdForZoneId(zoneIdentifier, new AppLovinAdLoadListener() {
                @Override
                public void adReceived(final AppLovinAd ad) {
                    sAlInterstitialAdLoadListener.adReceived(ad);
                }

                @Override
                public void failedToReceiveAd(final int errorCode) {
                    DGAdLog.d("Applovin: failedToReceiveAd:%s %d", zoneIdentifier, errorCode);
                    AppLovinAdLoadListener listener = sAlInterstitialAdLoadListeners.remove(zoneIdentifier);
                    if (listener != null) {
                        listener.failedToReceiveAd(errorCode);
                    }
                }
            });
        }
    }

    /**
     * Only unregisters the caller; a request already sent still completes, and an ad arriving
     * afterwards stays cached for the next load of that zone.
     */
    public static void removeListener(final String zoneIdentifier) {
        if (null != zoneIdentifier) {
            DGAdLog.d("Applovin: removeListener:%s",zoneIdentifier);
            if (sAlInterstitialAdLoadListeners.containsKey(zoneIdentifier)) {
                sAlInterstitialAdLoadListeners.remove(zoneIdentifier);
            }else {
                DGAdLog.d("removeListener not contains:%s",zoneIdentifier);
            }
        }
    }

    /**
     * Codes not listed fall through to UNSPECIFIED; for example, 204 gives NO_FILL and 500 gives
     * UNSPECIFIED.
     */
    public static DGAdErrorCode getErrorCode(final int errorCode) {
        DGAdErrorCode adErrorCode = DGAdErrorCode.UNSPECIFIED;

        if (errorCode == 204) {
            adErrorCode = DGAdErrorCode.NO_FILL;
        } else if (errorCode == -1) {
            adErrorCode = DGAdErrorCode.UNSPECIFIED;
        } else if (errorCode == -1009) {
            adErrorCode = DGAdErrorCode.NO_CONNECTION;
        } else if (errorCode == -1001) {
            adErrorCode = DGAdErrorCode.NETWORK_TIMEOUT;
        }
        return adErrorCode;
    }

    /**
     * Shared receiver for SDK results. Only the instance held in sAlInterstitialAdLoadListener
     * gets the listener map; any other instance logs an error and drops the result.
     */
    private static class AppLovinRouterAdLoadListener implements AppLovinAdLoadListener {
        private Map<String, AppLovinAdLoadListener> getListeners() {
            if (this == sAlInterstitialAdLoadListener) {
                return sAlInterstitialAdLoadListeners;
            }
            return null;
        }

        @Override
        public void adReceived(final AppLovinAd ad) {
            final String zoneId = ad.getZoneId();
            DGAdLog.d("Applovin: adReceived:%s", zoneId);
            if (this == sAlInterstitialAdLoadListener) {
                // The ad is cached under its zone id until a registered listener takes it; the
                // listener is unregistered on delivery.
                sAlInterstitialAds.put(zoneId, ad);
            }
            Map<String, AppLovinAdLoadListener> listeners = getListeners();
            if (null == listeners) {
                DGAdLog.e("AppLovinRouterAdLoadListener:null == listeners");
                return;
            }
            // With a waiting listener, the ad just cached is removed again and delivered, so
            // nothing stays cached; with none, the ad remains for loadNextAdForZoneIdentifier to
            // serve.
            if (listeners.containsKey(zoneId)) {
                AppLovinAdLoadListener listener = listeners.remove(zoneId);
                if (listener != null) {
                    DGAdLog.d("Applovin: adReceived:%s ok", zoneId);
                    sAlInterstitialAds.remove(zoneId);
                    listener.adReceived(ad);
                }
            }
        }

        @Override
        public void failedToReceiveAd(final int errorCode) {
            DGAdLog.d("Applovin: failedToReceiveAd:%d", errorCode);

            // Every registered listener hears the failure, whatever zone it waits on, and entries
            // stay in the map unless a listener removes itself.
            Map<String, AppLovinAdLoadListener> listeners = getListeners();
            if (null == listeners) {
                DGAdLog.e("AppLovinRouterAdLoadListener:null == listeners");
                return;
            }

            // copy first so listeners may unregister themselves while being notified
            final List<AppLovinAdLoadListener> listenersList = new ArrayList<>();
            for (Map.Entry<String, AppLovinAdLoadListener> entry
                    : listeners.entrySet()) {
                listenersList.add(entry.getValue());
            }
            for (int i = 0; i < listenersList.size(); ++i) {
                DGAdLog.d("Applovin: failedToReceiveAd:%d ok",errorCode);
                listenersList.get(i).failedToReceiveAd(errorCode);
            }
        }
    }
}
