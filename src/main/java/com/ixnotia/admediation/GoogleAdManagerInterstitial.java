/*
 * Adapts an Ad Manager interstitial to the mediation layer's interstitial events. loadInterstitial
 * checks the context and extras, stores the unit id and starts an asynchronous load. The load
 * callback keeps the ad and reports either success or a converted error to the listener. isReady
 * turns true once an ad is held. showInterstitial then attaches full-screen callbacks that forward
 * shown, clicked and dismissed events and drop the ad, and shows it on the stored context. Callers
 * should load, wait for onInterstitialLoaded, then show, and call onInvalidate to detach
 * everything.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import java.util.Map;

public class GoogleAdManagerInterstitial extends DGAdInterstitialCustomEvent {

    /**
     * Extras key holding the ad unit id; its presence is the only thing extrasAreValid checks.
     */
    public static final String UNIT_ID_KEY = "platform_id";

    /**
     * Non-null only between a successful load and dismissal, show failure or invalidation; isReady
     * depends on this field alone.
     */
    private AdManagerInterstitialAd mInterstitialAd = null;
    private String mUnitId = null;
    /**
     * Kept from the load call because showInterstitial casts it to Activity, so the context given
     * to loadInterstitial has to be an Activity for showing to work.
     */
    private Context mContext = null;
    /**
     * Static, so one flag is shared by every instance; it becomes true the first time any
     * interstitial here reports it was shown.
     */
    private static boolean sShown = false;

    @Override
    public void loadInterstitial(Context context, DGAdInterstitialCustomEventListener listener, Map<String, Object> extras) {

        mContext = context;
        // The listener is stored before validation so the failure branch below can report through
        // it.
        setAdListener(listener);

        if ((context != null) && extrasAreValid(extras)) {

            // The value stored under the key must be a String, or the cast throws
            // ClassCastException.
            mUnitId = (String)extras.get(UNIT_ID_KEY);

            //Initialize the SDK before loading ads.
            Supports.checkGooglePlayInit(context);

            // Network extras for AdMobAdapter carry a fixed privacy string under the
            // "IABUSPrivacy_String" key on every request.
            final Bundle bundle = new Bundle();
            bundle.putString("IABUSPrivacy_String", "1YNN");

            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle);

            // The load runs asynchronously and this method returns at once; the outcome arrives
            // later through exactly one of the two callbacks below.
            AdManagerInterstitialAd.load(mContext, mUnitId, builder.build(), new AdManagerInterstitialAdLoadCallback() {

                @Override
                public void onAdLoaded(@NonNull AdManagerInterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);

                    // Holding the ad here is what makes isReady return true and lets
                    // showInterstitial proceed.
                    mInterstitialAd = interstitialAd;

                    DGAdLog.d("GoogleAdManagerInterstitial onAdLoaded");

                    if (getAdListener() != null) {
                        getAdListener().onInterstitialLoaded();
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);

                    DGAdLog.d("GoogleAdManagerInterstitial onAdFailedToLoad:%s", loadAdError);

                    if (getAdListener() != null) {
                        // The SDK's numeric error code is mapped to the mediation error type
                        // through ConvertError.fromAdmob before it is reported.
                        getAdListener().onInterstitialFailed(ConvertError.fromAdmob(loadAdError.getCode()));
                    }
                }
            });

        } else {
            // Each failed check is logged on its own, so both messages can appear, but only one
            // configuration error is reported.
            if (mContext == null) {
                DGAdLog.e("GoogleAdManagerInterstitial context is null!");
            }

            if (!extrasAreValid(extras)) {
                DGAdLog.e("GoogleAdManagerInterstitial extras invalid:%s", extras.toString());
            }

            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    public boolean isReady() {
        return mInterstitialAd != null;
    }

    @Override
    public void showInterstitial() {

        if (isReady()) {

            // Callbacks are attached right before showing so that the events of this showing reach
            // the listener that is current now.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);

                    DGAdLog.e("GoogleAdManagerInterstitial onAdFailedToShowFullScreenContent");

                    if (getAdListener() != null) {
                        // A failure to show is reported as a dismissal, and the ad is dropped so
                        // that isReady becomes false and a new load is needed.
                        getAdListener().onInterstitialDismissed();
                    }

                    mInterstitialAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();

                    DGAdLog.d("GoogleAdManagerInterstitial onAdShowedFullScreenContent");

                    sShown = true;

                    if (getAdListener() != null) {
                        getAdListener().onInterstitialShown();
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();

                    // The ad is cleared before the listener is notified, so a listener that checks
                    // isReady while handling the dismissal already sees false.
                    mInterstitialAd = null;

                    DGAdLog.d("GoogleAdManagerInterstitial onAdDismissedFullScreenContent");
                    if (getAdListener() != null) {
                        getAdListener().onInterstitialDismissed();
                    }
                }

                @Override
                public void onAdImpression() {
                    // Impressions are only logged here and are not forwarded to the listener.
                    super.onAdImpression();

                    DGAdLog.d("GoogleAdManagerInterstitial onAdImpression");
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();

                    DGAdLog.d("GoogleAdManagerInterstitial onAdClicked");

                    if (getAdListener() != null) {
                        getAdListener().onInterstitialClicked();
                    }
                }
            });

            // The cast throws ClassCastException if the context stored at load time is not an
            // Activity.
            mInterstitialAd.show((Activity) mContext);

        } else {
            DGAdLog.e("GoogleAdManagerInterstitial is not Ready!");

            if (getAdListener() != null) {
                // A show request made while no ad is held is also reported as a dismissal.
                getAdListener().onInterstitialDismissed();
            }
        }
    }

    @Override
    public void onInvalidate() {
        // With the listener cleared, SDK callbacks that still arrive skip forwarding because of
        // their null checks.
        setAdListener(null);

        if (mInterstitialAd != null) {
            // Detaching the callback stops any further full-screen events from this ad reaching
            // the adapter.
            mInterstitialAd.setFullScreenContentCallback(null);
            mInterstitialAd = null;
        }
    }

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {

        // The id stored by the last load wins; an empty stored id falls through to the extras, and
        // null is returned when neither source has one.
        if ((mUnitId != null) && !mUnitId.isEmpty()) {
            return mUnitId;
        }


        if (extras.containsKey(UNIT_ID_KEY)) {
            return (String)extras.get(UNIT_ID_KEY);
        }

        return null;
    }

    /**
     * Only the key's presence is checked, so a null value stored under the key still passes.
     */
    private boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(UNIT_ID_KEY);
    }
}
