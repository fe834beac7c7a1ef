/*
 * Runs a timer loop that fills the shared DGAdCacheDataBase with one ad type from the strategy's
 * platforms. launch starts onSchedule, after the start interval if there is one. Each onSchedule
 * either waits one request interval, when saturated or paused, or calls cacheNext, which advances
 * mIndex to the first platform that yields a request and picks the next delay; the one-shot timer
 * is then rebuilt. Requests go to the DGAdRequestMgr with this group as their listener, loaded
 * adapters are pushed into the cache and failed ones are invalidated. stop also cancels pending
 * requests, and invalidate also empties the cache for the group's platforms.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps one strategy's ads cached for a placement. Each tick queues at most one request, walking
 * the strategy's platforms in priority order; a full walk is a round, and the next one starts
 * after the round interval. Nothing is queued while the platforms already hold the strategy's
 * saturation of ads, or while the listener pauses the group.
 */
public class DGAdCacheGroup implements IAdGroup, DGAdRequest.Listener {
    /**
     * 20,000 ms, given as the timeout to every request built in cachePlatform.
     */
    static final long REQUEST_TIMEOUT = 20 * 1000;

    public interface Listener extends IAdGroup.Listener {
        boolean isPaused(DGAdCacheGroup group);

        boolean shouldCache(String platform);

        boolean shouldCacheAdpater(DGAdAdapter adapter);
    }

    protected final DGAdType mAdType;
    protected final DGAdStrategy mStrategy;
    protected DGAdRequestMgr mRequestMgr;
    protected Listener mListener;
    protected DGAdPlacementData mPlacementData;
    /**
     * A strategy with no platforms gets an empty array. The loops then run zero times, and
     * cacheNext ends a round on every tick: mIndex 0 is not below length 0, so mRounds grows each
     * time.
     */
    private final String[] mPlatforms;
    private boolean mRunning = false;
    private boolean mLock = false;
    private boolean mDiscardTimeout = false;
    private long mRounds = 0;
    /**
     * Next platform to try in the current round, from 0 up to mPlatforms.length.
     */
    private int mIndex = 0;
    /**
     * Wait before the next tick, read by startSchedule when it builds the timer.
     */
    private long mDelay = 0;
    /**
     * Non-null only while the start interval runs; resume and restart check it to tell the start
     * phase apart.
     */
    private DGAdTimer mLaunchTimer = null;
    private DGAdTimer mScheduleTimer = null;

    protected DGAdCacheGroup(DGAdType adType, DGAdStrategy strategy, DGAdRequestMgr requestMgr, Listener listener) {
        mAdType = adType;
        mStrategy = strategy;
        mRequestMgr = requestMgr;
        mListener = listener;
        mPlatforms = strategy.getPlatforms() != null ? strategy.getPlatforms() : new String[0];
    }

    public static DGAdCacheGroup build(DGAdType adType, DGAdStrategy strategy, DGAdRequestMgr requestMgr, Listener listener) {
        return new DGAdCacheGroup(adType, strategy, requestMgr, listener);
    }

    public void setPlacementData(DGAdPlacementData placementData) {
        mPlacementData = placementData;
    }

    /**
     * On: a request is dropped at its first timeout. Off: it may still answer until the second.
     */
    public void setDiscardTimeout(boolean discardTimeout) {
        mDiscardTimeout = discardTimeout;
    }

    public boolean isLock() {
        return mLock;
    }

    public void setLock(boolean lock) {
        mLock = lock;
    }

    public boolean isSubs() {
        return mPlacementData != null && mPlacementData.isSubs();
    }

    public DGAdStrategy getStrategy() {
        return mStrategy;
    }

    /**
     * Rounds walked so far.
     */
    public long getRounds() {
        return mRounds;
    }

    @Override
    public String[] getPlatforms() {
        return mPlatforms;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    private int cachedCount() {
        // Counts cached ads of this ad type across all the group's platforms; onSchedule and
        // onRequestWillSent compare the count with the saturation.
        return DGAdCacheDataBase.getInstance().getCaches(mAdType, new ArrayList<>(Arrays.asList(mPlatforms))).size();
    }

    @Override
    public boolean hasCached() {
        return cachedCount() > 0;
    }

    @Override
    public boolean hasCache(long mask) {
        for (String platform : mPlatforms) {
            // Matches by platform and mask, not by this placement's sdk id as hasCacheByPlatforms
            // does.
            if (DGAdCacheDataBase.getInstance().hasCache(mAdType, DGAdConfig.getAdPlatform(platform), mask)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasCacheByPlatforms(long platformMask) {
        // mPlacementData must be set through setPlacementData before this, popCacheByPlatforms,
        // invalidate or any tick that reaches cachePlatform, since each of them uses it without a
        // check.
        for (String platform : mPlatforms) {
            if (DGAdConfig.getAdPlatform(platform).isPlatformHit(platformMask)
                    && DGAdCacheDataBase.getInstance().hasCache(mAdType, mPlacementData.getSdkId(platform))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DGAdAdapter popCacheByPlatforms(long platformMask) {
        // Platforms are tried in strategy order, so the first matching platform that has a cached
        // ad wins, whatever a later platform's ad is priced at.
        for (String platform : mPlatforms) {
            if (DGAdConfig.getAdPlatform(platform).isPlatformHit(platformMask)) {
                DGAdAdapter adapter = DGAdCacheDataBase.getInstance().popCache(mAdType, mPlacementData.getSdkId(platform));
                if (adapter != null) {
                    return adapter;
                }
            }
        }
        return null;
    }

    @Override
    public void launch() {
        // A second launch does nothing; only stop clears mRunning.
        if (mRunning) {
            return;
        }
        mRunning = true;
        mDelay = mStrategy.getRequestInterval();
        // With a start interval, the first tick waits on the launch timer; otherwise the first
        // onSchedule runs inside launch itself.
        if (mStrategy.getStartInterval() > 0) {
            mLaunchTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    // Cleared before onSchedule so that resume and restart treat the group as past
                    // its start phase from then on.
                    mLaunchTimer = null;
                    onSchedule();
                }
            }, mStrategy.getStartInterval(), false);
            mLaunchTimer.scheduleNow();
        } else {
            onSchedule();
        }
    }

    @Override
    public void pause() {
        if (!mRunning) {
            return;
        }
        if (mLaunchTimer != null) {
            // In the start phase the launch timer is paused rather than dropped, so resume can
            // carry it on; the schedule timer is dropped and rebuilt by resume.
            mLaunchTimer.pause();
        }
        stopSchedule();
    }

    @Override
    public void resume() {
        if (!mRunning) {
            return;
        }
        if (mLaunchTimer != null) {
            mLaunchTimer.resume();
        } else {
            // The rebuilt timer waits the whole last mDelay again, not just the part that was left
            // when pause cut it.
            startSchedule();
        }
    }

    @Override
    public void stop() {
        stopSchedule();
        if (mLaunchTimer != null) {
            mLaunchTimer.invalidate();
            mLaunchTimer = null;
        }
        mRunning = false;
        if (mRequestMgr != null) {
            // Only this group's pending requests are cancelled. mIndex and mRounds are kept, so a
            // later launch continues the walk from the old index.
            mRequestMgr.cancelAllRequestByLisener(this);
        }
    }

    /**
     * Stops and invalidates the cached ads of the group's platforms.
     */
    @Override
    public void invalidate() {
        stop();
        for (String platform : mPlatforms) {
            // Ads are popped out of the shared cache before they are invalidated, so no other
            // group can pop them afterwards.
            List<DGAdAdapter> adapters = DGAdCacheDataBase.getInstance().popAllCaches(mAdType, mPlacementData.getSdkId(platform));
            if (adapters != null) {
                for (DGAdAdapter adapter : adapters) {
                    adapter.invalidate();
                }
            }
        }
        // With no request manager, onSchedule returns at its null check, so even a later launch
        // leaves the group idle.
        mRequestMgr = null;
    }

    /**
     * Starts a new round on the next pass of the main looper.
     */
    protected void restart() {
        // Does nothing when the group is stopped or still in its start phase.
        if (mRunning && mLaunchTimer == null) {
            mIndex = 0;
            // A zero delay lets the new round's first tick run on the next timer pass instead of
            // after the usual wait.
            mDelay = 0;
            stopSchedule();
            startSchedule();
        }
    }

    private void startSchedule() {
        // At most one schedule timer exists; a call while one is pending keeps that one and
        // ignores the new mDelay.
        if (mScheduleTimer == null) {
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onSchedule();
                }
            }, mDelay, false);
            mScheduleTimer.scheduleNow();
        }
    }

    private void stopSchedule() {
        if (mScheduleTimer != null) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    private void onSchedule() {
        // The timer fires once per tick and is rebuilt at the end, so each tick sets the wait that
        // follows it.
        stopSchedule();
        if (!mRunning || mRequestMgr == null) {
            return;
        }
        // For example, with a saturation of 2 and two ads already cached across these platforms,
        // nothing is queued and the check runs again one request interval later.
        if (cachedCount() >= mStrategy.getSaturation() || mListener.isPaused(this)) {
            mDelay = mStrategy.getRequestInterval();
        } else {
            cacheNext();
        }
        // Rearmed in both branches, so the loop goes on until stop or pause drops the timer.
        startSchedule();
    }

    private void cacheNext() {
        // mIndex moves past every platform tried, skipped ones included, so one tick may pass
        // several platforms but queues at most one request. With platforms a, b, c from index 0,
        // where a already has a request and b queues one, mIndex ends at 2 and c is tried on the
        // next tick.
        while (mIndex < mPlatforms.length) {
            if (cachePlatform(mPlatforms[mIndex++])) {
                break;
            }
        }
        // A delay multiple of 1000 leaves the request interval unchanged; the multiplication comes
        // before the division.
        if (mIndex < mPlatforms.length) {
            // Stretched by the delay multiple while something is cached: 3000 ms x 1500 / 1000.
            mDelay = hasCached() ? mStrategy.getRequestInterval() * mStrategy.getDelayMultiple() / 1000 : mStrategy.getRequestInterval();
        } else {
            // Walking off the end ends the round even when the last platform has just queued a
            // request, so that request is followed by the round interval, not the request
            // interval.
            mIndex = 0;
            mRounds++;
            mDelay = mStrategy.getRoundInterval();
        }
    }

    private boolean cachePlatform(String platform) {
        String sdkId = mPlacementData.getSdkId(platform);
        // Each sdk id has at most one outstanding request and one cached ad from this path; a
        // platform with either one, or one the listener refuses, is passed over.
        if (mRequestMgr.hasRequest(sdkId) || DGAdCacheDataBase.getInstance().hasCache(mAdType, sdkId)
                || !mListener.shouldCache(platform)) {
            return false;
        }
        DGAdAdapter adapter = mListener.adapterForPlatform(platform);
        if (adapter == null) {
            return false;
        }
        // Price, grade and freeze settings are set before shouldCacheAdpater, so the listener
        // judges the adapter fully configured.
        adapter.setIsSubs(isSubs());
        adapter.setFloorEcpm(mPlacementData.getPrice(platform));
        adapter.setGrade(mStrategy.getGrade());
        adapter.setFrozenMs(mStrategy.getFrozenMs());
        adapter.setFrozenReqNums(mStrategy.getFrozenReqNums());
        if (!mListener.shouldCacheAdpater(adapter)) {
            // A refused adapter is invalidated and the walk goes on to the next platform in the
            // same tick.
            adapter.invalidate();
            return false;
        }
        DGAdLog.d("DGAdCacheGroup cachePlatform:%s, ad=%s %s", platform, mAdType, mStrategy.getGrade());
        DGAdRequest request = DGAdRequest.build(adapter, this, 0, REQUEST_TIMEOUT);
        // The request id is the sdk id, which is what hasRequest checks at the top of
        // cachePlatform.
        request.setRequestId(sdkId);
        mRequestMgr.addRequest(request);
        return true;
    }

    @Override
    public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {
        // Checked again just before sending, since the group may have stopped or the cache filled
        // while the request waited. Stopped or saturated means Discard.
        if (!mRunning || cachedCount() >= mStrategy.getSaturation()) {
            return DGAdRequest.Code.Discard;
        }
        // A paused group, or an sdk id still frozen after its run of failed loads, gets Skip
        // instead of Discard.
        if (mListener.isPaused(this) || DGAdAdapter.getSdkFrozenMs(request.getAdapter().sdkPlacementId()) > 0) {
            return DGAdRequest.Code.Skip;
        }
        return DGAdRequest.Code.Send;
    }

    @Override
    public void onRequestLoaded(DGAdRequest request) {
        // The listener is told before the adapter enters the shared cache.
        if (mListener != null) {
            mListener.onRequestLoaded(request);
        }
        // An adapter invalidated while its request was out is not cached.
        if (!request.getAdapter().isInvalidated()) {
            DGAdCacheDataBase.getInstance().pushCache(request.getAdapter());
        }
        // The request is invalidated in every outcome, loaded or failed.
        request.invalidate();
    }

    @Override
    public void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode errorCode) {
        if (mListener != null) {
            mListener.onRequestFailedToLoad(request, errorCode);
        }
        request.invalidate();
        // The failed adapter is invalidated because it will never reach the cache.
        request.getAdapter().invalidate();
    }

    @Override
    public void onRequestTimeout(DGAdRequest request) {
        // With discard on, a timeout is handled as a NETWORK_TIMEOUT failure, which invalidates
        // both request and adapter; with it off, the request stays pending.
        if (mDiscardTimeout) {
            onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
        }
    }

    @Override
    public void onRequestDiscard(DGAdRequest request) {
        // A discarded request reaches the listener as a NETWORK_TIMEOUT failure.
        onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
    }
}
