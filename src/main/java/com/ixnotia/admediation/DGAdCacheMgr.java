/*
 * Manages one placement's ad caching by building graded cache groups from the placement's
 * strategies, plus an optional bidding group, and fanning lifecycle calls (pause, resume, stop,
 * invalidate) and cache queries out to all of them. Cache groups are kept sorted by grade value,
 * and queries walk them in that order before the bidding group. Groups call back into this manager
 * through the listener interface to ask whether they should pause or cache an adapter; the answers
 * depend on what the shared cache database already holds, the subscriber flag and the Low group's
 * lock. Load results pass through handleAdLoad, which may unlock the Low group and starts the
 * bidding group once the High group has run enough rounds or has cached.
 */
package com.ixnotia.admediation;

import androidx.annotation.Nullable;

import com.ixnotia.admediation.bidding.DGAdBidCacheGroup;
import com.ixnotia.admediation.bidding.DGAdBidRequest;
import com.ixnotia.admediation.bidding.DGAdBidRequestMgr;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DGAdCacheMgr implements DGAdBidCacheGroup.Listener {

    /**
     * Starts as an empty array so every loop over it does nothing until the constructor fills it,
     * and again after invalidate.
     */
    private DGAdCacheGroup[] mGroups = new DGAdCacheGroup[0];
    private DGAdCacheMgrListener mListener = null;
    private DGAdPlacementData mPlacementData;
    private DGAdType mAdType;
    private String mPlacementId;
    /**
     * -1 means the bidding round threshold has not been read yet; see getRoundFB.
     */
    private int mRoundFB = -1;

    private DGAdRequestMgr mRequestMgr;

    public DGAdType getAdType() {
        return mAdType;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public DGAdPlacementData getPlacementData() {
        return mPlacementData;
    }

    public DGAdCacheMgrListener getListener() {
        return mListener;
    }

    public void setListener(DGAdCacheMgrListener listener) {
        mListener = listener;
    }

    /**
     * Holds at most one entry, the bidding group, and only when the placement data reports
     * bidding.
     */
    private IAdGroup[] mBidGroups = new IAdGroup[0];
    private DGAdBidCacheGroup mBidGroup;

    /**
     * Groups are built only for strategies with at least one platform; if the strategy list is
     * null or empty, both group arrays stay empty and no bidding group is built either.
     */
    public DGAdCacheMgr(String placementId, DGAdPlacementData placementData, DGAdRequestMgr requestMgr, DGAdBidRequestMgr bidRequestMgr) {
        mPlacementData = placementData;
        mPlacementId = placementId;
        mRequestMgr = requestMgr;
        mAdType = DGAdConfig.getAdType(placementId);
        DGAdStrategy[] strategies = mPlacementData.getStrategies();
        if (null != strategies && 0 != strategies.length) {
            List<DGAdCacheGroup> groups = new ArrayList<>();
            for (int i = 0; i < strategies.length; ++i) {
                DGAdStrategy strategy = strategies[i];
                if (0 != strategy.getPlatforms().length) {
                    DGAdCacheGroup group = DGAdCacheGroup.build(mAdType, strategy, mRequestMgr, this);
                    group.setPlacementData(mPlacementData);
                    // Subscribers get discard timeout turned on; the bidding group below always
                    // has it turned off.
                    group.setDiscardTimeout(mPlacementData.isSubs());
                    // 非订阅用户的低级组默认加锁
                    if (!mPlacementData.isSubs() && group.getStrategy().getGrade() == DGAdCacheGroupGrade.Low) {
                        group.setLock(true);
                        DGAdLog.d("AdTag %s admob低级组锁默认打开! lock=%s", mAdType, group.isLock());
                    }
                    groups.add(group);
                }
            }
            // Sorts by ascending grade value, so getGroup, popCacheByPlatforms and handleAdLoad
            // meet groups in that order.
            Collections.sort(groups, new Comparator<DGAdCacheGroup>() {
                @Override
                public int compare(DGAdCacheGroup g0, DGAdCacheGroup g1) {
                    return (int)(g0.getStrategy().getGrade().getValue() - g1.getStrategy().getGrade().getValue());
                }
            });
            mGroups = groups.toArray(new DGAdCacheGroup[groups.size()]);

            // bid groups
            List<IAdGroup> bidGroups = new ArrayList<>();
            if (placementData.hasBidding()) {
                mBidGroup = DGAdBidCacheGroup.build(mAdType, mPlacementData, mRequestMgr, bidRequestMgr, this);
                mBidGroup.setDiscardTimeout(false);
                bidGroups.add(mBidGroup);
            }
            mBidGroups = bidGroups.toArray(new IAdGroup[bidGroups.size()]);
        } else {
            DGAdLog.e("getStrategies is empty");
        }
    }

    public void destroy() {
        invalidate();
        mListener = null;
        mRequestMgr = null;
    }

    /**
     * Overwrites saturation on each cache group's strategy object in place; the bidding group is
     * not touched.
     */
    public void overridePlacementSaturation(long saturation) {
        for (DGAdCacheGroup g : mGroups) {
            g.getStrategy().setSaturation(saturation);
        }
    }

    public boolean isRunning() {
        for (DGAdCacheGroup group : mGroups) {
            if (group.isRunning()) {
                return true;
            }
        }
        for (IAdGroup group : mBidGroups) {
            if (group.isRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the graded cache groups are launched here; the bidding group is launched later from
     * handleAdLoad once its start condition holds.
     */
    public void launch() {
        for (DGAdCacheGroup group : mGroups) {
            group.launch();
        }
    }

    public void pause() {
        for (DGAdCacheGroup group : mGroups) {
            group.pause();
        }
        for (IAdGroup group : mBidGroups) {
            group.pause();
        }
    }

    public void resume() {
        for (DGAdCacheGroup group : mGroups) {
            group.resume();
        }
        for (IAdGroup group : mBidGroups) {
            group.resume();
        }
    }


    public void stop() {
        for (DGAdCacheGroup group : mGroups) {
            group.stop();
        }
        for (IAdGroup group : mBidGroups) {
            group.stop();
        }
    }

    /**
     * Returns the rounds of the first group with that grade, or 0 when no group has it.
     */
    public long getRounds(DGAdCacheGroupGrade grade) {
        for (DGAdCacheGroup group : mGroups) {
            if (group.getStrategy().getGrade() == grade) {
                return group.getRounds();
            }
        }
        return 0;
    }

    /**
     * After the groups are invalidated the arrays are replaced with empty ones and the bidding
     * group is dropped, so later calls find no groups and hasBidding returns false.
     */
    public void invalidate() {
        for (DGAdCacheGroup group : mGroups) {
            group.invalidate();
        }
        for (IAdGroup group : mBidGroups) {
            group.invalidate();
        }
        mBidGroup = null;
        mGroups = new DGAdCacheGroup[0];
        mBidGroups = new IAdGroup[0];
    }

    public boolean hasCached() {
        for (DGAdCacheGroup group : mGroups) {
            if (group.hasCached()) {
                return true;
            }
        }
        for (IAdGroup group : mBidGroups) {
            if (group.hasCached()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCacheByPlatforms(long platforms) {
        for (DGAdCacheGroup group : mGroups) {
            if (group.hasCacheByPlatforms(platforms)) {
                return true;
            }
        }

        for (IAdGroup group : mBidGroups) {
            if (group.hasCacheByPlatforms(platforms)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCached(long platform) {
        for (DGAdCacheGroup group : mGroups) {
            if (group.hasCache(platform)) {
                return true;
            }
        }
        for (IAdGroup group : mBidGroups) {
            if (group.hasCache(platform)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRequest(String sdkPlacementId) {
        if (null != mRequestMgr) {
            return mRequestMgr.hasRequest(sdkPlacementId);
        } else {
            return false;
        }
    }

    public boolean hasRequest(DGAdType adType, DGAdPlatform platform) {
        if (null != mRequestMgr) {
            return mRequestMgr.hasRequestAd(adType, platform);
        } else {
            return false;
        }
    }
    /**
     * Under the Min cache strategy only this manager's request manager is asked; otherwise a
     * request reported by the listener also counts.
     */
    private boolean hasAdRequest(DGAdType adType, DGAdPlatform platform) {
        if (DGAdCacheStrategy.Min == DGAdConfig.getInstance().getStrategy()) {
            return hasRequest(adType, platform);
        } else {
            if (hasRequest(adType, platform)) {
                return true;
            }
            if (null != mListener) {
                return mListener.hasRequestAd(adType, platform);
            }
            return false;
        }
    }

    protected DGAdCacheGroup getGroup(DGAdCacheGroupGrade grade) {
        for (int i = 0; i < mGroups.length; ++i) {
            DGAdCacheGroup group = mGroups[i];
            if (group.getStrategy().getGrade() == grade) {
                return group;
            }
        }
        return null;
    }

    /**
     * Platforms of every cache group are always included, but the bidding group's platforms only
     * when it currently holds a cache.
     */
    protected ArrayList<String> getPlatforms() {
        ArrayList<String> platforms = new ArrayList<>();
        for (DGAdCacheGroup group : mGroups) {
            platforms.addAll(Arrays.asList(group.getPlatforms()));
        }
        for (IAdGroup group : mBidGroups) {
            if (group.hasCached()) {
                platforms.addAll(Arrays.asList(group.getPlatforms()));
            }
        }
        return platforms;
    }

    /**
     * Picks the best cached adapter across all this manager's platforms by sorting the database
     * results and taking the first, then pops it from the database by its SDK placement id;
     * returns null when nothing is cached.
     */
    public DGAdAdapter popCache() {
        ArrayList<DGAdAdapter> tempList = DGAdCacheDataBase.getInstance().getCaches(mAdType, getPlatforms());
        if (tempList.isEmpty()) {
            return null;
        }
        DGAdCacheDataBase.sort(tempList);
        DGAdAdapter adapter = tempList.get(0);
        return DGAdCacheDataBase.getInstance().popCache(mAdType, adapter.sdkPlacementId());
    }

    /**
     * Cache groups are tried first in grade order, then the bidding group; the first non-null
     * adapter wins.
     */
    public DGAdAdapter popCacheByPlatforms(long realPlatforms) {
        for (DGAdCacheGroup group : mGroups) {
            DGAdAdapter adapter = group.popCacheByPlatforms(realPlatforms);
            if (null != adapter) {
                return adapter;
            }
        }
        for (IAdGroup group : mBidGroups) {
            DGAdAdapter adapter = group.popCacheByPlatforms(realPlatforms);
            if (null != adapter) {
                return adapter;
            }
        }
        return null;
    }

    /**
     * The grade and bidding bookkeeping in handleAdLoad runs before the request manager is told;
     * after destroy the request manager is null, so the adapter is invalidated here instead.
     */
    public void onAdLoaded(DGAdAdapter adapter) {
        handleAdLoad(adapter, null);
        if (null != mRequestMgr) {
            mRequestMgr.onAdRequestLoaded(adapter);
        } else {
            adapter.invalidate();
            DGAdAssert.checkState(false);
        }
    }

    public void onAdFailedToLoad(DGAdAdapter adapter, DGAdErrorCode errorCode) {
        handleAdLoad(adapter, errorCode);
        if (null != mRequestMgr) {
            mRequestMgr.onAdRequestFailed(adapter, errorCode);
        } else {
            adapter.invalidate();
            DGAdAssert.checkState(false);
        }
    }

    /**
     * When the database did not hold the adapter it could not invalidate it, so the adapter is
     * invalidated directly.
     */
    public void onCacheExpired(DGAdAdapter adapter) {
        if (!DGAdCacheDataBase.getInstance().invalidate(adapter)) {
            DGAdLog.e("onCacheExpired: %s is not in cache!", adapter.getPlatformId());
            adapter.invalidate();
        }
    }

    /**
     * Any cached adapter locks the Low group; for the Adsense platform the pending entry with the
     * adapter's price is also removed from the request manager.
     */
    public void onAdapterCached(DGAdAdapter adapter) {
        DGAdCacheGroup group = getGroup(DGAdCacheGroupGrade.Low);
        if (null != group && !group.isLock()) {
            group.setLock(true);
            DGAdLog.d("AdTag %s 已有填充打开低级组的锁 lock=%s", mAdType, group.isLock());
        }
        if (null != mRequestMgr && adapter.getPlatform() == DGAdPlatform.Adsense) {
            mRequestMgr.removePending(adapter.getPlatform(), adapter.getPrice());
        }
    }

    public void onCacheRemove(DGAdAdapter adapter) {
        if (null != mBidGroup) {
            mBidGroup.onCacheRemove(adapter);
        }
    }

    /**
     * Runs for every load result, success or failure, and for network timeouts reported through
     * onRequestFailedToLoad.
     */
    private void handleAdLoad(DGAdAdapter adapter, @Nullable DGAdErrorCode errorCode) {
        // 非订阅用户：中级组请求返回后可能解开低级组的锁
        if (!mPlacementData.isSubs() && adapter.getGrade() == DGAdCacheGroupGrade.Middle) {
            // The Low group is unlocked only when all of these hold: non-subscriber, a
            // Middle-grade adapter, the Low group locked, the adapter is the Middle group's last
            // platform, and the database holds no cache for this ad type.
            DGAdCacheGroup lowGroup = getGroup(DGAdCacheGroupGrade.Low);
            if (null != lowGroup && lowGroup.isLock()) {
                DGAdCacheGroup group = getGroup(DGAdCacheGroupGrade.Middle);
                String[] adsenses = group.getPlatforms();
                String adapterPlatformId = adapter.getPlatformId();
                if ( adsenses.length > 0
                        && adapterPlatformId.equals(adsenses[adsenses.length -1])
                        && !DGAdCacheDataBase.getInstance().hasCache(mAdType)) { // 最后一个admob请求返回，且没有缓存
                    lowGroup.setLock(false);
                    DGAdLog.d("AdTag %s admob中级%s请求返回,关闭低级组的锁 lock=%s", mAdType, adapter.getPlatformId(), lowGroup.isLock());
                }
            }
        }

        // 启动核心竞价组
        if (null != mBidGroup && !mBidGroup.isRunning()) {
           // Only the High group decides. With a threshold of 3, a High group at 2 rounds and no
           // cache returns without launching; at 3 rounds, or with any cache, the bidding group is
           // launched. Without a High group the bidding group is never launched here.
           for (DGAdCacheGroup group : mGroups) {
               if (group.getStrategy().getGrade() == DGAdCacheGroupGrade.High) {
                   if (group.getRounds() < getRoundFB() && !group.hasCached()) { // 开启核心竞价条件：请求轮数达到阈值或有admob缓存
                       return;
                   } else {
                       if (group.getRounds() >= getRoundFB()) {
                           DGAdLog.d("AdTag %s admob %s 请求次数 %d >= %d, 启动fb!", mAdType, group.getStrategy().getGrade(), group.getRounds(), getRoundFB());
                       } else if (group.hasCached()) {
                           DGAdLog.d("AdTag %s admob %s 已有缓存, 启动fb!", mAdType, group.getStrategy().getGrade(), group.getRounds(), getRoundFB());
                       }
                       DGAdLog.d("AdTag 启动核心竞价组: %s", mAdType, mBidGroup.getPlatforms());
                       mBidGroup.launch();
                       break;
                   }
               }
           }
        }
    }

    /**
     * Non-full-screen ads pause only the Low group, and only while a High or Middle cache exists;
     * the grade values are OR-ed into one mask for the database query.
     */
    @Override
    public boolean isPaused(DGAdCacheGroup requester) {
        DGAdCacheDataBase instance = DGAdCacheDataBase.getInstance();
        if (!mAdType.isFullScreenAd()) { // 非全屏广告
            if (requester.getStrategy().getGrade() == DGAdCacheGroupGrade.Low) {
                if (instance.hasCache(mAdType, DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue())) {
                    DGAdLog.d("isPaused:%s, High+Middle", mAdType);
                    return true;
                }
            }
            return false;
        }

        // Subscribers: High never pauses, Middle pauses on any High cache or a Middle cache from
        // either of the two named platforms, and Low pauses on any High or Middle cache.
        if (requester.isSubs()) { // 订阅用户
            if (requester.getStrategy().getGrade() == DGAdCacheGroupGrade.High) {
                return false; // never paused
            } else if (requester.getStrategy().getGrade() == DGAdCacheGroupGrade.Middle) {
                if (instance.hasCache(mAdType, DGAdCacheGroupGrade.High.getValue())) {
                    DGAdLog.d("isPaused:%s, Middle, ALL-High, subs", mAdType);
                    return true;
                } else if (instance.getCache(mAdType, DGAdPlatform.Adsense, DGAdCacheGroupGrade.Middle.getValue()) != null) {
                    DGAdLog.d("isPaused:%s, Middle, Adsense-Middle, subs", mAdType);
                    return true;
                } else if (instance.getCache(mAdType, DGAdPlatform.Facebook, DGAdCacheGroupGrade.Middle.getValue()) != null) {
                    DGAdLog.d("isPaused:%s, Middle, Facebook-Middle, subs", mAdType);
                    return true;
                }
            } else if (requester.getStrategy().getGrade() == DGAdCacheGroupGrade.Low) {
                if (instance.hasCache(mAdType, DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue())) {
                    DGAdLog.d("isPaused:%s, High+Middle, subs", mAdType);
                    return true;
                }
            }
        } else { // 非订阅用户
            // Non-subscribers: High never pauses; Middle pauses until bidding has started, or
            // while a High cache from either named platform exists.
            if (requester.getStrategy().getGrade() == DGAdCacheGroupGrade.High) {
                return false; // never paused
            } else if (requester.getStrategy().getGrade() == DGAdCacheGroupGrade.Middle) {
                // 存在fb竞价组，且没有开启竞价
                if (hasBidding() && !isBidding()) {
                    DGAdLog.d("AdTag %s fb 未请求过, 不请求中级组", mAdType);
                    return true;
                }
                if (instance.getCache(mAdType, DGAdPlatform.Adsense, DGAdCacheGroupGrade.High.getValue()) != null) {
                    DGAdLog.d("AdTag %s 已有admob高级填充, 不请求中级组", mAdType);
                    return true;
                }
                if (instance.getCache(mAdType, DGAdPlatform.Facebook, DGAdCacheGroupGrade.High.getValue()) != null) {
                    DGAdLog.d("AdTag %s 已有fb高级填充, 不请求中级组", mAdType);
                    return true;
                }
            }
            // Non-subscriber Low pauses while locked or while any High or Middle cache exists; the
            // lock is set at construction and by onAdapterCached and cleared only by handleAdLoad.
            if (requester.getStrategy().getGrade() == DGAdCacheGroupGrade.Low) {
                if (requester.isLock()) {
                    DGAdLog.d("AdTag %s admob低级组已锁, 不请求低级组", mAdType);
                    return true;
                }
                int cacheCount = instance.cacheCount(mAdType, DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue());
                if (cacheCount > 0) {
                    DGAdLog.d("AdTag %s 高中级填充(%d个),不请求低级组", mAdType, cacheCount);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean shouldCache(String platform) {
        if (null != mListener) {
            return mListener.shouldCache(platform);
        } else {
            return false;
        }
    }

    /**
     * A Low-grade adapter is refused when a subscriber already has any cache for this ad type, or
     * a non-subscriber has a High or Middle cache.
     */
    @Override
    public boolean shouldCacheAdpater(DGAdAdapter adapter) {
        // priority
        if (adapter.getGrade() == DGAdCacheGroupGrade.Low
                && (adapter.getIsSubs() ? DGAdCacheDataBase.getInstance().hasCache(mAdType)
                    : DGAdCacheDataBase.getInstance().hasCache(mAdType, DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue()))) {
            DGAdLog.d("pause low %s req subs=%s %s", mAdType, adapter.getIsSubs(), adapter.getPlatformId());
            return false;
        }
        // singleton
        if (adapter.isSingleton()) {
            if (!DGAdAdapter.isInUse(adapter)
                    && !DGAdCacheDataBase.getInstance().hasCache(mAdType, adapter.getPlatform())
                    && !hasAdRequest(adapter.getAdType(), adapter.getPlatform())) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platform) {
        if (null != mListener) {
            return mListener.adapterForPlatform(platform);
        } else {
            return null;
        }
    }

    @Override
    public void onBidRequestLoaded(DGAdBidRequest request) {
        DGAdLog.d("onBidRequestLoaded:%s %s price=%f",
                request.getAdapter().getPlatformId(),
                request.getAdapter().getAdType(),
                request.getAdapter().getBid().getPrice());
    }

    @Override
    public void onBidRequestFailed(DGAdBidRequest request, String errorCode) {

    }

    @Override
    public void onRequestLoaded(DGAdRequest request) {

    }

    /**
     * Only a network timeout is forwarded to handleAdLoad; other failures arrive through
     * onAdFailedToLoad.
     */
    @Override
    public void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode errorCode) {
        if (DGAdErrorCode.NETWORK_TIMEOUT == errorCode) {
            handleAdLoad(request.getAdapter(), errorCode);
        }
    }

    /**
     * Implemented by the owner of this manager; each method is asked only while a listener is set,
     * and the callers here fall back to false or null when it is not.
     */
    public interface DGAdCacheMgrListener {
        boolean hasRequestAd(DGAdType adType, DGAdPlatform platform);
        boolean shouldCache(String platform);
        DGAdAdapter adapterForPlatform(String platform);
    }

    /**
     * Reads the remote config key once with a default of 3 and keeps the value for later calls.
     */
    private int getRoundFB() {
        if (-1 == mRoundFB) {
            mRoundFB = DGAdRemoteConfig.getInstance().getIntForKey("ad_round_fb", 3);
        }
        return mRoundFB;
    }

    public boolean hasBidding() {
        return null != mBidGroup;
    }

    /**
     * True only while a bidding group exists and reports that it is bidding; the Middle-grade
     * pause check uses this to hold Middle requests until bidding has begun.
     */
    public boolean isBidding() {
        return hasBidding() && mBidGroup.isBidding();
    }
}
