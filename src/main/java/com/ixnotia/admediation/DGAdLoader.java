/*
 * Timers drive the loader: launch waits the strategy's start interval, then each timer tick runs
 * loadNext. loadNext checks the cache level, then hands the next eligible platform's adapter to
 * loadAd and guards it with a timeout. The adapter's callback, or the timeout, comes back through
 * finish, which ignores any adapter that is no longer the one in flight. A failure schedules the
 * next platform; a fill pushes the ad to the cache database and waits for unlock.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Loads a banner placement's ads into the cache, one at a time, walking its platforms in
 * priority order. After a fill the loader locks: the next banner is loaded only once it is
 * unlocked, by the placement's refresh or after a full-screen ad was shown. A round without a
 * fill is tried again after the round interval.
 */
public class DGAdLoader {
    /**
     * An adapter that neither fills nor fails within 20 000 ms is treated as failed with
     * NETWORK_TIMEOUT.
     */
    private static final long LOAD_TIMEOUT = 20 * 1000;

    public interface Listener {
        DGAdAdapter adapterForPlatform(String platformId);

        boolean shouldCache(String platformId);
    }

    /**
     * The placement passed to build serves as this listener.
     */
    private final Listener mListener;
    private final DGAdPlacementData mPlacementData;
    private final DGAdLoaderGroup mGroup;
    private boolean mRunning = false;
    private boolean mPaused = false;
    private boolean mLocked = false;
    /**
     * Position in the group's platform list of the next platform to try. It survives failures, so
     * a round goes on where it stopped, and returns to 0 at the end of a round and after a fill.
     */
    private int mIndex = 0;
    /**
     * The adapter now loading; while it is set, loadNext does nothing, and finish accepts
     * callbacks only from it.
     */
    private DGAdAdapter mLoading = null;
    /**
     * Platform of the last fill; unlock uses it to pick the delay.
     */
    private String mFilledPlatform = null;
    private DGAdTimer mTimer = null;
    private DGAdTimer mTimeout = null;

    private DGAdLoader(Listener listener, DGAdPlacementData placementData, DGAdLoaderGroup group) {
        mListener = listener;
        mPlacementData = placementData;
        mGroup = group;
    }

    public static DGAdLoader build(DGAdPlacement placement, DGAdPlacementData placementData, DGAdLoaderGroup group) {
        return new DGAdLoader(placement, placementData, group);
    }

    public void launch() {
        // A second launch while running changes nothing.
        if (!mRunning) {
            mRunning = true;
            schedule(mGroup.getStrategy().getStartInterval());
        }
    }

    public void pause() {
        mPaused = true;
        if (mTimer != null) {
            mTimer.pause();
        }
    }

    public void resume() {
        mPaused = false;
        if (mTimer != null) {
            mTimer.resume();
        } else {
            schedule(0);
        }
    }

    /**
     * Stops loading; a load on its way is dropped.
     */
    public void stop() {
        mRunning = false;
        cancelTimers();
        // Clearing mLoading makes the dropped adapter's late callback fail finish's identity
        // check.
        if (mLoading != null) {
            mLoading.invalidate();
            mLoading = null;
        }
    }

    /**
     * The next load waits the request interval after a fill of the last filled platform.
     */
    public void unlock() {
        mLocked = false;
        // A pending timer already leads to loadNext, so only a loader that is running and idle is
        // rescheduled. Example: after a fill of "facebook_0" the wait is 60 000 ms; with no fill
        // yet it is 0.
        if (mRunning && mTimer == null) {
            schedule(mFilledPlatform != null ? mGroup.getRequestInterval(mFilledPlatform, true) : 0);
        }
    }

    private void schedule(long delay) {
        // Replacing any pending timer keeps at most one timer pending.
        if (mTimer != null) {
            mTimer.invalidate();
        }
        mTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
            @Override
            public void run(DGAdTimer timer) {
                // Clearing the timer first lets unlock and resume see that none is pending.
                mTimer = null;
                loadNext();
            }
        }, delay, false);
        mTimer.scheduleNow();
        // A timer made while paused is held until resume.
        if (mPaused) {
            mTimer.pause();
        }
    }

    private void cancelTimers() {
        if (mTimer != null) {
            mTimer.invalidate();
            mTimer = null;
        }
        if (mTimeout != null) {
            mTimeout.invalidate();
            mTimeout = null;
        }
    }

    private void loadNext() {
        if (!mRunning || mPaused || mLocked || mLoading != null) {
            return;
        }
        String[] platforms = mGroup.getPlatforms();
        // If the cache already holds as many ads of this type, from these platforms, as the
        // saturation, the loader locks without loading. Example: a saturation of 2 with 2 cached
        // ads locks it, and the check runs again after unlock.
        if (DGAdCacheDataBase.getInstance().getCaches(mPlacementData.getAdType(), new ArrayList<>(Arrays.asList(platforms))).size()
                >= mGroup.getStrategy().getSaturation()) {
            mLocked = true;
            return;
        }
        while (mIndex < platforms.length) {
            String platform = platforms[mIndex++];
            // Skipped platforms still use up their index for this round.
            if (!mListener.shouldCache(platform)) {
                continue;
            }
            final DGAdAdapter adapter = mListener.adapterForPlatform(platform);
            if (adapter == null) {
                continue;
            }
            // The floor comes from the priority list and is 0 for an unlisted platform.
            adapter.setIsSubs(mPlacementData.isSubs());
            adapter.setFloorEcpm(mPlacementData.getPrice(platform));
            adapter.setGrade(mGroup.getStrategy().getGrade());
            adapter.setFrozenMs(mGroup.getStrategy().getFrozenMs());
            adapter.setFrozenReqNums(mGroup.getStrategy().getFrozenReqNums());
            DGAdLog.d("DGAdLoader load:%s %s", platform, mPlacementData.getAdType());
            // mLoading and the timeout are set before loadAd, so a callback made during loadAd
            // itself still finds them and cancels the timeout.
            mLoading = adapter;
            mTimeout = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    mTimeout = null;
                    // A timeout takes the same path as a real failure; a later callback from the
                    // same adapter is then ignored.
                    onAdapterFailed(adapter, DGAdErrorCode.NETWORK_TIMEOUT);
                }
            }, LOAD_TIMEOUT, false);
            mTimeout.scheduleNow();
            adapter.loadAd();
            return;
        }
        // Every platform was tried without a fill, so the walk starts over after the round
        // interval.
        mIndex = 0;
        schedule(mGroup.getStrategy().getRoundInterval());
    }

    private boolean finish(DGAdAdapter adapter) {
        // Returns false for callbacks from an adapter that timed out or was stopped.
        if (adapter != mLoading) {
            return false;
        }
        mLoading = null;
        if (mTimeout != null) {
            mTimeout.invalidate();
            mTimeout = null;
        }
        return true;
    }

    /**
     * The fill enters the cache, the round starts over and the loader locks.
     */
    public void onAdapterLoaded(DGAdAdapter adapter) {
        if (!finish(adapter)) {
            return;
        }
        // No timer is set here; the next load waits for unlock and then starts from the first
        // platform.
        mIndex = 0;
        mLocked = true;
        mFilledPlatform = adapter.getPlatformId();
        DGAdCacheDataBase.getInstance().pushCache(adapter);
    }

    public void onAdapterFailed(DGAdAdapter adapter, DGAdErrorCode errorCode) {
        if (!finish(adapter)) {
            return;
        }
        adapter.invalidate();
        // mIndex is kept, so the walk goes on to the next platform after this platform's request
        // interval, for example 30 000 ms for Facebook.
        schedule(mGroup.getRequestInterval(adapter.getPlatformId(), false));
    }
}
