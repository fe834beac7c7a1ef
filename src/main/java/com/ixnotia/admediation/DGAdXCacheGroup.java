/*
 * Keeps a shared ad cache filled for one placement by walking, in order, every platform listed
 * across the placement's strategies and queuing at most one load request per scheduling tick.
 * launch waits the first strategy's start interval. onSchedule then runs cacheNext and re-arms a
 * one-shot timer with the delay cacheNext has just chosen, and keeps doing so until mCount reaches
 * mSaturation. Loaded ads are pushed into DGAdCacheDataBase. onAdapterCached and onCacheRemove
 * adjust mCount and move mTail, so later rounds only try platforms ranked above the best cached
 * one. Each request is checked again in onRequestWillSent just before the request manager sends
 * it.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DGAdXCacheGroup implements IAdGroup, DGAdRequest.Listener {
    /**
     * Delay for the next schedule timer. launch sets it, and cacheNext sets it to the request
     * interval, a scaled interval, or the round interval.
     */
    private long mDelay = 0;
    private boolean mRunning = false;
    private final int mSaturation;
    /**
     * Position in mPlatforms to try next.
     */
    private int mIndex = 0;
    /**
     * Exclusive end of the current round. It starts at the full length and is lowered to the
     * position of a cached platform, so rounds stop before that platform.
     */
    private int mTail = 0;
    /**
     * Number of this group's ads counted as cached, kept by onAdapterCached and onCacheRemove and
     * compared with mSaturation.
     */
    private int mCount = 0;
    private DGAdTimer mScheduleTimer = null;
    private DGAdTimer mLaunchTimer = null;
    private DGAdPlacementData mPlacementData;
    private DGAdStrategy mStrategy;
    private DGAdRequestMgr mRequestMgr;
    private IAdGroup.Listener mListener;
    /**
     * Platform ids of all strategies concatenated in order with repeats kept; a platform's
     * position is its priority.
     */
    private String[] mPlatforms;

    public DGAdXCacheGroup(DGAdPlacementData placementData, DGAdRequestMgr requestMgr, IAdGroup.Listener listener) {
        mPlacementData = placementData;
        mRequestMgr = requestMgr;
        mListener = listener;
        DGAdStrategy[] strategies = mPlacementData.getStrategies();
        // The first strategy alone supplies the group's timing (start, request and round intervals
        // and the delay multiple), while the per-platform grade and freeze settings come from
        // getStrategy. At least one strategy is required.
        mStrategy = strategies[0];
        List<String> platforms = new ArrayList<String>();
        for (DGAdStrategy strategy : strategies) {
            platforms.addAll(Arrays.asList(strategy.getPlatforms()));
        }

        mPlatforms = platforms.toArray(new String[platforms.size()]);
        mTail = mPlatforms.length;
        List<DGAdPlatform> array = new ArrayList<DGAdPlatform>();
        for (String platform : platforms) {
            DGAdPlatform adPlatform = DGAdConfig.getAdPlatform(platform);
            if (!array.contains(adPlatform)) {
                array.add(adPlatform);
            }
        }

        // For example, three platform ids on two distinct platforms with ad_subs_max 2 (the
        // default) give a saturation of 2.
        mSaturation = Math.min(DGAdRemoteConfig.getInstance().getIntForKey("ad_subs_max", 2), array.size());
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public boolean hasCached() {
        // Checks the cache by each platform's SDK ad id, whereas hasCache checks by platform and
        // mask, and hasCacheByPlatforms filters platforms by the mask first.
        for (String platform : mPlatforms) {
            String adId = mPlacementData.getSdkId(platform);
            if (DGAdCacheDataBase.getInstance().hasCache(mPlacementData.getAdType(), adId)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasCache(long platformMask) {
        for (String platform : mPlatforms) {
            DGAdPlatform adPlatform = DGAdConfig.getAdPlatform(platform);
            if (DGAdCacheDataBase.getInstance().hasCache(mPlacementData.getAdType(), adPlatform, platformMask)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasCacheByPlatforms(long platformMask) {
        for (int index = 0; index < mPlatforms.length; index++) {
            String platform = mPlatforms[index];
            DGAdPlatform adPlatform = DGAdConfig.getAdPlatform(platform);
            if (adPlatform.isPlatformHit(platformMask)) {
                String adId = mPlacementData.getSdkId(platform);
                if (DGAdCacheDataBase.getInstance().hasCache(mPlacementData.getAdType(), adId)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void launch() {
        // A second launch while running is ignored.
        if (mRunning) {
            return;
        }

        mRunning = true;
        // The tick after the first one uses the plain request interval.
        mDelay = mStrategy.getRequestInterval();
        if (mStrategy.getStartInterval() > 0) {
            if (mLaunchTimer == null) {
                DGAdLog.d("DGAdXCacheGroup launch delay:%d %s", mStrategy.getStartInterval(), mStrategy.getGrade());
                mLaunchTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        // The timer reference is cleared before onSchedule, so a later resume goes
                        // to startSchedule instead of the spent launch timer.
                        mLaunchTimer = null;
                        onSchedule(null);
                    }
                }, mStrategy.getStartInterval(), false);
                mLaunchTimer.scheduleNow();
            }
        } else {
            onSchedule(null);
        }
    }

    private void startSchedule() {
        // If a timer is already pending this does nothing, so at most one schedule timer exists.
        // The timer fires once after mDelay, and onSchedule re-arms it.
        if (mScheduleTimer == null) {
            DGAdLog.d("DGAdXCacheGroup startSchedual with delay:%d", mDelay);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onSchedule(timer);
                }
            }, mDelay, false);
            mScheduleTimer.scheduleNow();
        }
    }

    private void onSchedule(DGAdTimer timer) {
        // Clears the fired timer first so that startSchedule below can create a new one. When the
        // group is saturated nothing is re-armed, and scheduling restarts only through
        // onCacheRemove or resume.
        stopSchedule();
        if (shouldCache()) {
            cacheNext();
            startSchedule();
        } else {
            DGAdLog.d("DGAdXCacheGroup 已饱和，不填充!");
        }
    }

    private void stopSchedule() {
        if (mScheduleTimer != null) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    private boolean shouldCache() {
        // Group-level check: the group must be running and below saturation.
        if (!mRunning) {
            return false;
        }

        return mCount < mSaturation;
    }

    private boolean shouldCache(String platform) {
        // Platform-level check. It refuses when better cached ads pause the platform's strategy
        // grade, when the SDK ad id is already in use by an adapter, or when an ad of that
        // platform is already cached for this ad type.
        DGAdStrategy strategy = getStrategy(platform);
        if (isPaused(strategy)) {
            return false;
        }

        String adId = mPlacementData.getSdkId(platform);
        if (DGAdAdapter.isIdInUse(adId)) {
            return false;
        }

        DGAdPlatform adPlatform = DGAdConfig.getAdPlatform(platform);
        return !DGAdCacheDataBase.getInstance().hasCache(mPlacementData.getAdType(), adPlatform);
    }

    private boolean isPaused(DGAdStrategy strategy) {
        DGAdCacheDataBase database = DGAdCacheDataBase.getInstance();
        // Middle pauses while any High ad is cached, or while a Middle Adsense or Facebook ad is
        // cached; Low pauses while any High or Middle ad is cached; other grades never pause.
        if (strategy.getGrade() == DGAdCacheGroupGrade.Middle) {
            if (database.hasCache(mPlacementData.getAdType(), DGAdCacheGroupGrade.High.getValue())) {
                DGAdLog.d("DGAdXCacheGroup isPaused:%s, Middle, ALL-High, subs", mPlacementData.getAdType());
                return true;
            }

            if (database.getCache(mPlacementData.getAdType(), DGAdPlatform.Adsense, DGAdCacheGroupGrade.Middle.getValue()) != null) {
                DGAdLog.d("DGAdXCacheGroup isPaused:%s, Middle, Adsense-Middle, subs", mPlacementData.getAdType());
                return true;
            }

            if (database.getCache(mPlacementData.getAdType(), DGAdPlatform.Facebook, DGAdCacheGroupGrade.Middle.getValue()) != null) {
                DGAdLog.d("DGAdXCacheGroup isPaused:%s, Middle, Facebook-Middle, subs", mPlacementData.getAdType());
                return true;
            }

            return false;
        }

        if (strategy.getGrade() == DGAdCacheGroupGrade.Low) {
            long mask = DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue();
            if (database.hasCache(mPlacementData.getAdType(), mask)) {
                DGAdLog.d("DGAdXCacheGroup isPaused:%s, High+Middle, subs", mPlacementData.getAdType());
                return true;
            }
        }

        return false;
    }

    private boolean isOnRequest(String platform) {
        String adId = mPlacementData.getSdkId(platform);
        return mRequestMgr.hasRequest(adId);
    }

    private boolean isOnCache(String platform) {
        String adId = mPlacementData.getSdkId(platform);
        return DGAdCacheDataBase.getInstance().hasCache(mPlacementData.getAdType(), adId);
    }

    private void cacheNext() {
        // Advances from mIndex, skipping platforms with an outstanding request, and stops after
        // the first queued request, so each tick adds at most one request.
        while (mIndex < mTail) {
            String platform = mPlatforms[mIndex++];
            if (isOnRequest(platform)) {
                continue;
            }

            if (cachePlatform(platform)) {
                break;
            }
        }

        if (mIndex < mTail) {
            // For example, a 3000 ms interval with multiple 2000 and something cached gives
            // 3000*2000/1000 = 6000 ms; with nothing cached, or a multiple of 1000, the delay
            // stays 3000.
            if (mStrategy.getDelayMultiple() > 1000 && hasCached()) {
                mDelay = mStrategy.getRequestInterval() * mStrategy.getDelayMultiple() / 1000;
                DGAdLog.d("DGAdXCacheGroup cacheNext delay: %s %d x %d -> %d", mPlacementData.getAdType(), mStrategy.getRequestInterval(), mStrategy.getDelayMultiple(), mDelay);
            } else {
                mDelay = mStrategy.getRequestInterval();
            }
        } else {
            // Reaching mTail ends the round, and the next round restarts from the top after the
            // round interval.
            mIndex = 0;
            mDelay = mStrategy.getRoundInterval();
        }
    }

    private DGAdStrategy getStrategy(String platform) {
        // Returns the first strategy that lists the platform, so a platform listed in several
        // strategies takes the earliest one's settings; returns null if none lists it.
        DGAdStrategy strategies[] = mPlacementData.getStrategies();
        for (DGAdStrategy strategy : strategies) {
            String[] platforms = strategy.getPlatforms();
            for (String plat : platforms) {
                if (plat.equals(platform)) {
                    return strategy;
                }
            }
        }

        return null;
    }

    private boolean cachePlatform(String platform) {
        // Returns true only when a request was handed to the manager. The adapter gets the
        // placement's price and its strategy's grade and freeze settings, and the request id is
        // the SDK ad id that isOnRequest later looks up.
        if (shouldCache(platform)) {
            DGAdLog.d("DGAdXCacheGroup cachePlatform:%s, ad=%s", platform, mPlacementData.getAdType());

            DGAdAdapter adapter = mListener.adapterForPlatform(platform);
            if (adapter != null) {
                DGAdStrategy strategy = getStrategy(platform);
                adapter.setIsSubs(mPlacementData.isSubs());
                adapter.setFloorEcpm(mPlacementData.getPrice(platform));
                adapter.setGrade(strategy.getGrade());
                adapter.setFrozenMs(strategy.getFrozenMs());
                adapter.setFrozenReqNums(strategy.getFrozenReqNums());
                DGAdRequest request = DGAdRequest.build(adapter,this, 0, DGAdCacheGroup.REQUEST_TIMEOUT);
                request.setRequestId(mPlacementData.getSdkId(platform));
                mRequestMgr.addRequest(request);
                return true;
            } else {
                DGAdLog.e("adapterForPlatform %s is null!", platform);
            }
        }

        return false;
    }

    @Override
    public void pause() {
        if (!mRunning) {
            return;
        }

        // The launch timer is paused and kept so that resume can continue it, whereas the schedule
        // timer is dropped and recreated with the full mDelay on resume.
        if (mLaunchTimer != null) {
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
            startSchedule();
        }
    }

    @Override
    public void stop() {
        // Cancels both timers and this group's requests; mIndex, mTail and mCount are kept.
        stopSchedule();
        if (mLaunchTimer != null) {
            mLaunchTimer.invalidate();
            mLaunchTimer = null;
        }
        mRunning = false;
        mRequestMgr.cancelAllRequestByLisener(this);
    }

    @Override
    public void invalidate() {
        stop();
        // Also pops and invalidates every cached adapter stored under this group's ad ids, then
        // drops the request manager.
        drainCache();
        mRequestMgr = null;
    }

    private void drainCache() {
        for (String platform : mPlatforms) {
            String adId = mPlacementData.getSdkId(platform);
            List<DGAdAdapter> adapters = DGAdCacheDataBase.getInstance().popAllCaches(mPlacementData.getAdType(), adId);
            if (adapters != null) {
                for (int i = 0; i < adapters.size(); i++) {
                    DGAdAdapter adapter = adapters.get(i);
                    adapter.invalidate();
                }
            }
        }
    }

    @Override
    public String[] getPlatforms() {
        return mPlatforms;
    }

    @Override
    public DGAdAdapter popCacheByPlatforms(long platformMask) {
        // Tries platforms in priority order and returns the first cached adapter whose platform
        // hits the mask, removing it from the cache.
        for (int index = 0; index < mPlatforms.length; index++) {
            String platform = mPlatforms[index];
            DGAdPlatform adPlatform = DGAdConfig.getAdPlatform(platform);
            if (adPlatform.isPlatformHit(platformMask)) {
                String adId = mPlacementData.getSdkId(platform);
                DGAdAdapter adapter = DGAdCacheDataBase.getInstance().popCache(mPlacementData.getAdType(), adId);
                if (adapter != null) {
                    return adapter;
                }
            }
        }

        return null;
    }

    public void onAdapterCached(DGAdAdapter adapter) {
        // Matches the first position of the adapter's platform, counts the cache, restarts the
        // round from the top, and drops this group's pending requests. Lowering mTail to that
        // position limits later rounds to higher-ranked platforms: with [A,B,C] and C cached,
        // mTail becomes 2. Scheduling itself is not restarted here.
        int index = 0;
        while (index < mPlatforms.length) {
            if (mPlatforms[index].equals(adapter.getPlatformId())) {
                mCount++;
                mIndex = 0;
                mRequestMgr.removePending(this);
                mTail = Math.min(mTail, index);
                break;
            }

            index++;
        }
    }

    public void onCacheRemove(DGAdAdapter adapter) {
        int index = 0;
        while (index < mPlatforms.length) {
            if (mPlatforms[index].equals(adapter.getPlatformId())) {
                // The count never goes below zero; an unexpected removal is recorded instead.
                if (mCount > 0) {
                    mCount--;
                } else {
                    DGAdSetting.recordException("DGAdXCacheGroup mCount <= 0");
                }
                mIndex = 0;
                mRequestMgr.removePending(this);
                // Reset to the full length first so that, when no platform is still cached, the
                // round covers every platform; with [A,B,C], A removed and C still cached, mTail
                // ends at 2.
                mTail = mPlatforms.length;
                // the round stops at the first platform that still has a cache
                int next = 0;
                while (next < mPlatforms.length) {
                    if (isOnCache(mPlatforms[next])) {
                        mTail = next;
                        break;
                    }
                    next++;
                }

                // Restarts scheduling once the removal drops the group below saturation;
                // startSchedule ignores this if a timer is pending.
                if (shouldCache()) {
                    startSchedule();
                }
                break;
            }

            index++;
        }
    }

    @Override
    public void onRequestLoaded(DGAdRequest request) {
        // The listener is told first. The adapter is then pushed to the shared cache unless it was
        // invalidated in the meantime, in which case the request is invalidated instead.
        if (mListener != null) {
            mListener.onRequestLoaded(request);
        }

        if (!request.getAdapter().isInvalidated()) {
            DGAdCacheDataBase.getInstance().pushCache(request.getAdapter());
        } else {
            request.invalidate();
        }
    }

    @Override
    public void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode code) {
        if (mListener != null) {
            mListener.onRequestFailedToLoad(request, code);
        }

        request.invalidate();
    }

    @Override
    public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {
        // Rechecked at send time because state may have changed since the request was queued. It
        // returns Discard when the group is stopped or saturated, Skip when the platform check
        // fails or its SDK placement is frozen, and Send otherwise.
        if (!shouldCache()) {
            DGAdLog.d("DGAdXCacheGroup AdTag %s Discard:%s", mPlacementData.getAdType(), request.getAdapter().getPlatformId());
            return DGAdRequest.Code.Discard;
        }

        if (!shouldCache(request.getAdapter().getPlatformId())) {
            DGAdLog.d("DGAdXCacheGroup AdTag %s Skip:%s", mPlacementData.getAdType(), request.getAdapter().getPlatformId());
            return DGAdRequest.Code.Skip;
        }

        if (DGAdAdapter.getSdkFrozenMs(request.getAdapter().sdkPlacementId()) > 0) {
            return DGAdRequest.Code.Skip;
        }

        return DGAdRequest.Code.Send;
    }

    @Override
    public void onRequestTimeout(DGAdRequest request) {
        DGAdLog.d("DGAdXCacheGroup AdTag %s 请求%s 1次超时后被移除", mPlacementData.getAdType(), request.getAdapter().getPlatformId());
        // Both timeout callbacks report the request to the listener as a NETWORK_TIMEOUT load
        // failure and invalidate it; only their log text differs.
        if (mListener != null) {
            mListener.onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
        }

        request.invalidate();
    }

    @Override
    public void onRequestDiscard(DGAdRequest request) {
        DGAdLog.d("DGAdXCacheGroup AdTag %s 请求%s 2次超时后被移除", mPlacementData.getAdType(), request.getAdapter().getPlatformId());
        if (mListener != null) {
            mListener.onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
        }

        request.invalidate();
    }
}
