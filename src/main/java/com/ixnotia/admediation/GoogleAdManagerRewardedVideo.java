/*
 * Adapts an Ad Manager rewarded ad to the mediation layer's rewarded-video events.
 * loadRewardedVideo checks the context and extras, stores the unit id and starts an asynchronous
 * load whose callback keeps the ad or clears it and reports the outcome. show attaches full-screen
 * callbacks and a reward listener, then shows the ad on the stored context. Shown, closed,
 * playback-error and completion events go to the instance listener, or to the global listener when
 * the instance listener is null. onInvalidate drops the context, the listener and the ad, after
 * which isReady is false until the next load.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Map;

public class GoogleAdManagerRewardedVideo extends DGAdRewardedVideoCustomEvent {
    /**
     * Extras key holding the ad unit id; extrasAreValid checks only that this key is present.
     */
    public static final String UNIT_ID_KEY = "platform_id";

    /**
     * Static, so a single flag is shared by all instances; it is set when any rewarded ad here
     * reports it was shown.
     */
    private static boolean sShown = false;
    /**
     * Set by a successful load. It is cleared on load failure, show failure, dismissal or
     * invalidation, and isReady depends on it alone.
     */
    private RewardedAd mRewardedAd;
    /**
     * Cast to Activity in show, so the context given at load has to be an Activity; onInvalidate
     * clears it.
     */
    private Context mContext = null;
    private String mUnitId = null;

    @Override
    public void loadRewardedVideo(
            final Context context,
            DGAdRewardedVideoCustomEventListener listener,
            final Map<String, Object> extras) {

        mContext = context;
        // The listener is stored first so the configuration-failure branch can report through it.
        setAdListener(listener);

        if ((context != null) && extrasAreValid(extras)) {

            // The value under the key must be a String, or the cast throws ClassCastException.
            mUnitId = (String)extras.get(UNIT_ID_KEY);

            //Initialize the SDK before loading ads.
            Supports.checkGooglePlayInit(context);

            // Network extras for AdMobAdapter send a fixed privacy string under the
            // "IABUSPrivacy_String" key with each request.
            final Bundle bundle = new Bundle();
            bundle.putString("IABUSPrivacy_String", "1YNN");

            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle);

            // The load is asynchronous; exactly one of the callbacks below delivers the result
            // after this method has returned.
            RewardedAd.load(mContext, mUnitId, builder.build(), new RewardedAdLoadCallback() {

                @Override
                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                    super.onAdLoaded(rewardedAd);

                    mRewardedAd = rewardedAd;

                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoLoadSuccess();
                    } else {
                        DGAdLog.e("GoogleAdManagerRewardedVideo onAdLoaded: getAdListener is null!");
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);

                    // Clearing here means a failed reload also discards any ad kept from an
                    // earlier successful load, so isReady becomes false.
                    mRewardedAd = null;

                    if (getAdListener() != null) {
                        // The SDK's numeric code is mapped into the mediation error type via
                        // ConvertError.fromAdmob.
                        getAdListener().onRewardedVideoLoadFailure(ConvertError.fromAdmob(loadAdError.getCode()));
                    } else {
                        DGAdLog.e("GoogleAdManagerRewardedVideo onAdFailedToLoad: getAdListener is null!");
                    }
                }
            });

        } else {
            // Both checks log separately, but a single configuration error is reported whichever
            // one failed.
            if (mContext == null) {
                DGAdLog.e("GoogleAdManagerRewardedVideo context is null!");
            }

            if (!extrasAreValid(extras)) {
                DGAdLog.e("GoogleAdManagerRewardedVideo extras invalid:%s", extras.toString());
            }

            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    public boolean isReady() {
        return mRewardedAd != null;
    }

    @Override
    public void show() {

        if (isReady()) {
            DGAdLog.d("GoogleAdManagerRewardedVideo show():%s", mUnitId);;

            // Callbacks are installed just before showing so this showing's events are routed
            // through the listeners current now.
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);

                    // A failed show uses up the ad; a new load is required before isReady is true
                    // again.
                    mRewardedAd = null;

                    DGAdLog.d("GoogleAdManagerRewardedVideo onAdFailedToShowFullScreenContent:%s,%s", mUnitId, adError);

                    // The instance listener takes priority. The global listener is used only when
                    // the instance listener is null, so an event never reaches both.
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoPlaybackError(ConvertError.fromAdmob(adError.getCode()));
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoPlaybackError(ConvertError.fromAdmob(adError.getCode()));
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();

                    DGAdLog.d("GoogleAdManagerRewardedVideo onAdShowedFullScreenContent:%s", mUnitId);

                    sShown = true;

                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoStarted();
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoStarted();
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();

                    // The ad is cleared before the close is reported, so a listener reloading or
                    // checking isReady in its handler sees no ad held.
                    mRewardedAd = null;

                    DGAdLog.d("GoogleAdManagerRewardedVideo onAdDismissedFullScreenContent:%s", mUnitId);

                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoClosed();
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoClosed();
                    }
                }

                @Override
                public void onAdImpression() {
                    // Impressions are logged only and reach neither listener.
                    super.onAdImpression();
                    DGAdLog.d("GoogleAdManagerRewardedVideo onAdImpression:%s", mUnitId);
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();

                    // Clicks go only to the instance listener; unlike the other events there is no
                    // global-listener fallback.
                    DGAdLog.d("GoogleAdManagerRewardedVideo onAdImpression:%s", mUnitId);;

                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoClicked();
                    }
                }
            });

            // The cast throws ClassCastException if the stored context is not an Activity; the
            // reward listener is separate from the full-screen callbacks above.
            mRewardedAd.show((Activity) mContext, new OnUserEarnedRewardListener() {

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {

                    // Handle the reward.
                    if (getAdListener() != null) {
                        // Earning the reward is reported as completion; the RewardItem's amount
                        // and type are not passed on.
                        getAdListener().onRewardedVideoCompleted();
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoCompleted();
                    }
                }
            });

        } else {
            // When no ad is held, VIDEO_NOT_AVAILABLE is reported, and only to the instance
            // listener.
            DGAdLog.e("GoogleAdManagerRewardedVideo is not Ready!");

            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        // Dropping the context along with the ad means a later show finds isReady false and
        // reports VIDEO_NOT_AVAILABLE instead of using it.
        mContext = null;
        setAdListener(null);

        if (mRewardedAd != null) {
            // Detaching the callback stops later full-screen events of this ad from reaching the
            // adapter.
            mRewardedAd.setFullScreenContentCallback(null);
            mRewardedAd = null;
        }
    }

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {

        // The unit id from the last load is preferred; if it is null or empty the extras are
        // consulted, and null is returned when both lack it.
        if ((mUnitId != null) && !mUnitId.isEmpty()) {
            return mUnitId;
        }

        if (extras.containsKey(UNIT_ID_KEY)) {
            return (String)extras.get(UNIT_ID_KEY);
        }

        return null;
    }

    private boolean extrasAreValid(Map<String, Object> extras) {
        // Only key presence is checked; a null value under the key still counts as valid.
        return extras.containsKey(UNIT_ID_KEY);
    }
}
