/*
 * Starts the Chartboost SDK once per process, using credentials from manifest meta-data or passed
 * in directly, and routes every SDK callback through one shared delegate. The singleton stores the
 * credentials and lazily builds that delegate. start reads the meta-data and hands off to
 * startWithAppId, which records the credentials, sets data-use consent from the GDPR check, starts
 * the SDK, attaches the delegate and hooks back presses. The delegate forwards each event first to
 * an optional outer ChartboostDelegate, then to the interstitial or rewarded-video listener
 * registered under the same location string. Along the way it maps SDK load errors to
 * DGAdErrorCode values.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.chartboost.sdk.Privacy.model.GDPR;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLifecycleListenerDef;
import com.ixnotia.admediation.common.DGAdLifecycleManager;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.WeakHashMap;

public class DGChartboostUtils {
    private static DGChartboostUtils sInstance;
    /**
     * Both credentials stay null until startWithAppId gets past its two early returns, and nothing
     * here clears them again.
     */
    private String mAppId = null;
    private String mAppSignature = null;
    private ChartboostSingletonDelegate mDelegate = null;

    @NonNull
    public static synchronized DGChartboostUtils getInstance() {
        if (null == sInstance) {
            sInstance = new DGChartboostUtils();
        }
        return sInstance;
    }

    @Nullable
    public String getAppId() {
        return mAppId;
    }

    @Nullable
    public String getAppSignature() {
        return mAppSignature;
    }

    @NonNull
    public ChartboostSingletonDelegate getDelegate() {
        // Built on first use. startWithAppId installs this same object with the SDK, so listeners
        // registered through it before or after start reach the SDK callbacks.
        if (null == mDelegate) {
            mDelegate = new ChartboostSingletonDelegate();
        }
        return mDelegate;
    }

    public boolean isChartboostInited() {
        // Reports only that credentials were stored; it does not ask Chartboost.isSdkStarted, so
        // it is true right after startWithAppId even before the SDK finishes starting.
        return (null != mAppId) && (null != mAppSignature);
    }

    public boolean start(@NonNull Activity activity) {
        // An SDK that is already started counts as success without reading any meta-data.
        if (Chartboost.isSdkStarted()) {
            return true;
        }

        String appId = DGAdUtils.getMetaData(activity, "ChartBoost_APPID");
        String appSignature = DGAdUtils.getMetaData(activity, "ChartBoost_AppSignature");
        // Both values must be non-null and non-empty. If either is missing, an error is logged and
        // false is returned without starting anything.
        if (null != appId && null != appSignature && !appId.isEmpty() && !appSignature.isEmpty()) {
            return startWithAppId(activity, appId, appSignature);
        }

        DGAdLog.e("DGChartboostUtils start without meta-data!");

        return false;
    }

    public boolean startWithAppId(@NonNull Activity activity, @NonNull String appId, @NonNull String appSignature) {
        if (Chartboost.isSdkStarted()) {
            return true;
        }

        // Matching credentials already stored while the SDK does not yet report started return
        // false and skip consent, start and listener setup. Example: a first call stores "a"/"b";
        // a second "a"/"b" call made before isSdkStarted turns true returns false.
        if (appId.equals(mAppId) && appSignature.equals(mAppSignature)) {
            return false;
        }

        mAppId = appId;
        mAppSignature = appSignature;

        // The application context, not the activity, is what consent and start receive.
        Context context = activity.getApplicationContext();

        // Consent is recorded before the SDK is started. Outside GDPR the choices are behavioral
        // and opt-in sale; under GDPR they are non-behavioral and opt-out sale.
        if (!DGAdUtils.fallUnderGDPR()) {
            Chartboost.addDataUseConsent(context, new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
            Chartboost.addDataUseConsent(context, new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));
        } else {
            Chartboost.addDataUseConsent(context, new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
            Chartboost.addDataUseConsent(context, new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));
        }

        Chartboost.startWithAppId(context, mAppId, mAppSignature);
        // Attached after start; it is the same lazily built delegate that getDelegate returns.
        Chartboost.setDelegate(getDelegate());

        // Each call that reaches this point adds another lifecycle listener. A back press goes to
        // Chartboost first, and true is returned when it reports the press handled; otherwise the
        // default listener behaviour decides.
        DGAdLifecycleManager.getInstance().addListener(new DGAdLifecycleListenerDef() {
            @Override
            public boolean onBackPressed(@NonNull Activity activity) {
                if (Chartboost.onBackPressed()) {
                    return true;
                }
                return super.onBackPressed(activity);
            }
        });

        return true;
    }

    /**
     * Single ChartboostDelegate installed with the SDK that fans each callback out to an optional
     * outer delegate and to per-location listeners held in two separate maps.
     */
    public static class ChartboostSingletonDelegate extends ChartboostDelegate {
        /**
         * Optional outer delegate. When null, the should* queries answer true and events reach
         * only the registered listeners.
         */
        private ChartboostDelegate mDelegate;
        /**
         * Keys are held weakly, so an entry lasts only while its location string is strongly
         * reachable elsewhere; the listener values themselves are held strongly.
         */
        private WeakHashMap<String, DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener> mInterstitialListeners = new WeakHashMap<>();
        private WeakHashMap<String, DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener> mRewardedVideoListeners = new WeakHashMap<>();

        public ChartboostSingletonDelegate() {

        }

        @Nullable
        public ChartboostDelegate getDelegate() {
            return mDelegate;
        }

        public void setDelegate(@Nullable ChartboostDelegate delegate) {
            mDelegate = delegate;
        }

        public void registerInterstitialListener(@NonNull String adLocationId, @NonNull DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener) {
            // A null location or listener fails the DGAdAssert check and nothing is stored.
            // Registering a second listener for the same location replaces the first.
            if (DGAdAssert.checkNotNull(adLocationId) && DGAdAssert.checkNotNull(listener)) {
                mInterstitialListeners.put(adLocationId, listener);
            }
        }

        public void unregisterInterstitialListener(@NonNull String adLocationId) {
            if (DGAdAssert.checkNotNull(adLocationId)) {
                mInterstitialListeners.remove(adLocationId);
            }
        }

        @Nullable
        public DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener getInterstitialListener(@NonNull String adLocationId) {
            // Returns null both for a null location and for a location with no registered
            // listener.
            if (DGAdAssert.checkNotNull(adLocationId)) {
                return mInterstitialListeners.get(adLocationId);
            }
            return null;
        }

        public void registerRewardedVideoListener(@NonNull String adLocationId, @NonNull DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener) {
            // Same rules as interstitial registration, kept in the separate rewarded-video map, so
            // one location can have both kinds of listener.
            if (DGAdAssert.checkNotNull(adLocationId) && DGAdAssert.checkNotNull(listener)) {
                mRewardedVideoListeners.put(adLocationId, listener);
            }
        }

        public void unregisterRewardedVideoListener(@NonNull String adLocationId) {
            if (DGAdAssert.checkNotNull(adLocationId)) {
                mRewardedVideoListeners.remove(adLocationId);
            }
        }

        @Nullable
        public DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener getRewardedVideoListener(@NonNull String adLocationId) {
            if (DGAdAssert.checkNotNull(adLocationId)) {
                return mRewardedVideoListeners.get(adLocationId);
            }
            return null;
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            // With no outer delegate, requests are always allowed.
            if (null != mDelegate) {
                return mDelegate.shouldRequestInterstitial(location);
            }
            return true;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            if (null != mDelegate) {
                return mDelegate.shouldDisplayInterstitial(location);
            }
            return true;
        }

        @Override
        public void didCacheInterstitial(String location) {
            DGAdLog.d("didCacheInterstitial:%s", location);

            if (null != mDelegate) {
                mDelegate.didCacheInterstitial(location);
            }

            // The lookup comes after forwarding, so the outer delegate sees each event before the
            // mediation listener.
            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener
                    = mInterstitialListeners.get(location);
            if (null != listener) {
                listener.onInterstitialLoaded();
            }
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            DGAdLog.d("didFailToLoadInterstitial:%s:%s", location, error.toString());

            if (null != mDelegate) {
                mDelegate.didFailToLoadInterstitial(location, error);
            }

            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener
                    = mInterstitialListeners.get(location);
            if (null != listener) {
                // Example: NO_AD_FOUND becomes NO_FILL and INVALID_LOCATION becomes
                // ADAPTER_CONFIGURATION_ERROR. Any code not listed, VIDEO_UNAVAILABLE included, is
                // logged and reported as UNSPECIFIED.
                if (CBError.CBImpressionError.INTERNET_UNAVAILABLE == error
                        || CBError.CBImpressionError.NETWORK_FAILURE == error) {
                    listener.onInterstitialFailed(DGAdErrorCode.NO_CONNECTION);
                } else if (CBError.CBImpressionError.INTERNAL == error) {
                    listener.onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
                } else if (CBError.CBImpressionError.NO_AD_FOUND == error) {
                    listener.onInterstitialFailed(DGAdErrorCode.NO_FILL);
                } else if (CBError.CBImpressionError.INVALID_LOCATION == error) {
                    listener.onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
                } else {
                    DGAdLog.e("didFailToLoadInterstitial:%s", error);
                    listener.onInterstitialFailed(DGAdErrorCode.UNSPECIFIED);
                }
            }
        }

        @Override
        public void didDismissInterstitial(String location) {
            DGAdLog.d("didDismissInterstitial:%s", location);

            if (null != mDelegate) {
                mDelegate.didDismissInterstitial(location);
            }

            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener
                    = mInterstitialListeners.get(location);
            // A dismiss is what reaches the listener as onInterstitialDismissed; the close
            // callback below does not notify any listener.
            if (null != listener) {
                listener.onInterstitialDismissed();
            }
        }

        @Override
        public void didCloseInterstitial(String location) {
            DGAdLog.d("didCloseInterstitial:%s", location);

            // Close is only forwarded to the outer delegate.
            if (null != mDelegate) {
                mDelegate.didCloseInterstitial(location);
            }
        }

        @Override
        public void didClickInterstitial(String location) {
            DGAdLog.d("didClickInterstitial:%s", location);

            if (null != mDelegate) {
                mDelegate.didClickInterstitial(location);
            }

            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener
                    = mInterstitialListeners.get(location);
            if (null != listener) {
                listener.onInterstitialClicked();
            }
        }

        @Override
        public void didDisplayInterstitial(String location) {
            DGAdLog.d("didDisplayInterstitial:%s", location);

            if (null != mDelegate) {
                mDelegate.didDisplayInterstitial(location);
            }

            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener
                    = mInterstitialListeners.get(location);
            if (null != listener) {
                listener.onInterstitialShown();
            }
        }

        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError error) {
            // Only the error is logged, not the location; the listener is not told about
            // click-recording failures.
            DGAdLog.d("didFailToRecordClick:%s", error.toString());

            if (null != mDelegate) {
                mDelegate.didFailToRecordClick(location, error);
            }
        }

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            // With no outer delegate, display is always allowed.
            if (null != mDelegate) {
                return mDelegate.shouldDisplayRewardedVideo(location);
            }
            return true;
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            DGAdLog.d("didCacheRewardedVideo:%s", location);

            if (null != mDelegate) {
                mDelegate.didCacheRewardedVideo(location);
            }

            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener
                    = mRewardedVideoListeners.get(location);
            if (null != listener) {
                listener.onRewardedVideoLoadSuccess();
            }
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            DGAdLog.d("didFailToLoadRewardedVideo:%s:%s", location, error.toString());

            if (null != mDelegate) {
                mDelegate.didFailToLoadRewardedVideo(location, error);
            }

            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener
                    = mRewardedVideoListeners.get(location);
            if (null != listener) {
                // Mapped like interstitial failures, except that VIDEO_UNAVAILABLE also counts as
                // NO_FILL here instead of falling through to UNSPECIFIED.
                if (CBError.CBImpressionError.INTERNET_UNAVAILABLE == error
                        || CBError.CBImpressionError.NETWORK_FAILURE == error) {
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.NO_CONNECTION);
                } else if (CBError.CBImpressionError.INTERNAL == error) {
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
                } else if (CBError.CBImpressionError.NO_AD_FOUND == error
                        || CBError.CBImpressionError.VIDEO_UNAVAILABLE == error) {
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.NO_FILL);
                } else if (CBError.CBImpressionError.INVALID_LOCATION == error) {
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
                } else {
                    DGAdLog.e("didFailToLoadRewardedVideo:%s", error);
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.UNSPECIFIED);
                }
            }
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            DGAdLog.d("didDismissRewardedVideo:%s", location);

            if (null != mDelegate) {
                mDelegate.didDismissRewardedVideo(location);
            }

            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener
                    = mRewardedVideoListeners.get(location);
            // A dismiss is reported to the listener as onRewardedVideoClosed;
            // didCloseRewardedVideo only forwards to the outer delegate.
            if (null != listener) {
                listener.onRewardedVideoClosed();
            }
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            DGAdLog.d("didCloseRewardedVideo:%s", location);

            if (null != mDelegate) {
                mDelegate.didCloseRewardedVideo(location);
            }
        }

        @Override
        public void didClickRewardedVideo(String location) {
            DGAdLog.d("didClickRewardedVideo:%s", location);

            if (null != mDelegate) {
                mDelegate.didClickRewardedVideo(location);
            }

            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener
                    = mRewardedVideoListeners.get(location);
            if (null != listener) {
                listener.onRewardedVideoClicked();
            }
        }


        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            DGAdLog.d("didCompleteRewardedVideo:%s", location);

            // The reward amount goes only to the outer delegate; the listener is told of
            // completion without any amount.
            if (null != mDelegate) {
                mDelegate.didCompleteRewardedVideo(location, reward);
            }

            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener
                    = mRewardedVideoListeners.get(location);
            if (null != listener) {
                listener.onRewardedVideoCompleted();
            }
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            DGAdLog.d("didDisplayRewardedVideo:%s", location);

            if (null != mDelegate) {
                mDelegate.didDisplayRewardedVideo(location);
            }

            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener
                    = mRewardedVideoListeners.get(location);
            if (null != listener) {
                // Display is reported to the listener as the video starting.
                listener.onRewardedVideoStarted();
            }
        }

        @Override
        public void willDisplayVideo(String location) {
            DGAdLog.d("willDisplayVideo:%s", location);

            // willDisplayVideo, InPlay and initialize events below are only logged and forwarded,
            // since no listener type here handles them.
            if (null != mDelegate) {
                mDelegate.willDisplayVideo(location);
            }
        }

        @Override
        public void didCacheInPlay(String location) {
            DGAdLog.d("didCacheInPlay:%s", location);

            if (null != mDelegate) {
                mDelegate.didCacheInPlay(location);
            }
        }

        @Override
        public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
            DGAdLog.d("didFailToLoadInPlay:%s:%s", location, error.toString());

            if (null != mDelegate) {
                mDelegate.didFailToLoadInPlay(location, error);
            }
        }

        @Override
        public void didInitialize() {
            if (null != mDelegate) {
                mDelegate.didInitialize();
            }
        }
    }
}
