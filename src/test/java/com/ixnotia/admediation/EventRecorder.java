/*
 * A test double that implements all four custom-event listener interfaces at once. For every
 * callback it appends a short word to the public calls list, so a test can assert the exact
 * sequence. Load, click, dismiss and expire map to the same words whatever the format, so a
 * recorder shared by two ads cannot tell their calls apart. Error callbacks append a prefix
 * followed by the error code's string form.
 */
package com.ixnotia.admediation;

import android.view.View;

import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.event.DGAdSplashCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener of every event type that records each callback as a word, "failed:" with its code.
 */
public class EventRecorder implements DGAdBannerCustomEvent.DGAdBannerCustomEventListener,
        DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener,
        DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener,
        DGAdSplashCustomEvent.DGAdSplashCustomEventListener {
    /**
     * Tests read this list directly. Nothing here ever clears it, so it keeps growing across
     * loads.
     */
    public final List<String> calls = new ArrayList<>();
    /**
     * Holds only the last view passed to onBannerLoaded, and stays null until a banner loads.
     */
    public View bannerView;

    /**
     * The view is stored before the word is added, so a test that finds "loaded" can rely on
     * bannerView being set.
     */
    @Override public void onBannerLoaded(View v) { bannerView = v; calls.add("loaded"); }
    /**
     * The code is joined by string concatenation, so a null code is recorded as "failed:null".
     */
    @Override public void onBannerFailed(DGAdErrorCode e) { calls.add("failed:" + e); }
    @Override public void onBannerExpanded() { calls.add("expanded"); }
    @Override public void onBannerCollapsed() { calls.add("collapsed"); }
    @Override public void onBannerClicked() { calls.add("clicked"); }
    @Override public void onBannerImpression() { calls.add("impression"); }
    @Override public void onLeaveApplication() { calls.add("left"); }

    @Override public void onInterstitialLoaded() { calls.add("loaded"); }
    @Override public void onInterstitialFailed(DGAdErrorCode e) { calls.add("failed:" + e); }
    @Override public void onInterstitialShown() { calls.add("shown"); }
    @Override public void onInterstitialClicked() { calls.add("clicked"); }
    @Override public void onInterstitialDismissed() { calls.add("dismissed"); }
    @Override public void onInterstitialExpired() { calls.add("expired"); }

    @Override public void onRewardedVideoLoadSuccess() { calls.add("loaded"); }
    @Override public void onRewardedVideoLoadFailure(DGAdErrorCode e) { calls.add("failed:" + e); }
    /**
     * A rewarded start is recorded as "shown", so it reads the same as interstitial and splash
     * shows.
     */
    @Override public void onRewardedVideoStarted() { calls.add("shown"); }
    /**
     * Playback errors get their own prefix rather than "failed:", which lets a test tell a load
     * failure from a failure during playback.
     */
    @Override public void onRewardedVideoPlaybackError(DGAdErrorCode e) { calls.add("playbackError:" + e); }
    @Override public void onRewardedVideoClicked() { calls.add("clicked"); }
    /**
     * A rewarded close is recorded as "dismissed", the same word the interstitial and splash
     * dismissals use.
     */
    @Override public void onRewardedVideoClosed() { calls.add("dismissed"); }
    @Override public void onRewardedVideoCompleted() { calls.add("completed"); }
    @Override public void onRewardedVideoExpired() { calls.add("expired"); }

    @Override public void onSplashAdDismissed() { calls.add("dismissed"); }
    @Override public void onSplashAdLoaded() { calls.add("loaded"); }
    @Override public void onSplashAdShown() { calls.add("shown"); }
    @Override public void onSplashAdFailed(DGAdErrorCode e) { calls.add("failed:" + e); }
    /**
     * This has its own word and carries no error code, unlike onSplashAdFailed.
     */
    @Override public void onSplashAdFailedToShow() { calls.add("failedToShow"); }
    @Override public void onSplashAdClicked() { calls.add("clicked"); }
    @Override public void onSplashAdExpired() { calls.add("expired"); }
}
