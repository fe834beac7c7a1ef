/*
 * Manages one configured ad placement. The constructor reads the primary config and an optional
 * "subs" config. Lazily built helpers (request manager, optional bid request manager, cache
 * manager, subs cache group, banner loader) do the loading once enableCache or enableSubs launches
 * them. Banner types use a single loader; other types use the request manager and cache manager,
 * and the subs cache group shares both. popCache takes ads from the shared cache database, going
 * grade by grade while the persisted subs present quota is not used up; pause, resume and destroy
 * fan out to whichever helpers exist.
 */
package com.ixnotia.admediation;

import android.content.SharedPreferences;

import com.ixnotia.admediation.bidding.DGAdBidRequestMgr;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdStack;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.factory.DGAdFactory;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers itself as the cache manager's and the loader's listener, so their callbacks
 * (shouldCache, adapterForPlatform, onRefresh and so on) come back here.
 */
public class DGAdPlacement implements DGAdPlacementInterface, DGAdCacheMgr.DGAdCacheMgrListener, DGAdLoader.Listener {
    /**
     * Fallback for getRefreshTimeInterval when the "refresh_time" option is missing or not
     * positive.
     */
    private static final int DEF_REFRESH_SECS = 30;
    /**
     * Shared by all placements and read once per process by getRoundSubs; -1 means it has not been
     * read yet.
     */
    private static int sRoundSubs = -1;
    private DGAdType mAdType = DGAdType.Unknown;
    private DGAdTimer mRefreshTimer = null;
    private String mPlacement = null;
    private DGAdPlacementData mPlacementData = null;
    /**
     * Stays null when the ad type does not support subs or the config has no "subs" object; most
     * subs logic treats null as "no subs".
     */
    private DGAdPlacementData mPlacementDataSubs = null;
    private DGAdCacheMgr mCacheMgr = null;
    private DGAdLoader mAdLoader = null;
    private DGAdRequestMgr mRequestMgr = null;
    private DGAdBidRequestMgr mBidRequestMgr = null;
    /**
     * Held adapter is flagged in use until setCurrentAdapter replaces it or destroy clears it.
     */
    private DGAdAdapter mCurrentAdpater = null;

    private DGAdXCacheGroup mCacheGroup;

    protected DGAdPlacementListener mListener = null;
    private boolean mAutoRefresh = false;
    private boolean mEnableSubs = false;
    private DGAdStack<String> mTokens = new DGAdStack<>();
    /**
     * Zero means no override; it is kept even before a cache manager exists so getCacheMgrEx can
     * apply it later.
     */
    private long mOverrideSaturation = 0;

    public DGAdPlacement(String placment) {
        mPlacement = placment;
        mAdType    = DGAdConfig.getAdType(placment);

        JSONObject placementJson = DGAdConfig.getInstance().getPlacementData(placment);
        mPlacementData = DGAdPlacementData.build(placementJson, mAdType, false);
        // The subs config is built only if the ad type supports subs and the key exists;
        // optJSONObject gives null when "subs" is not an object, which leaves subs null.
        if (DGAdConfig.isSubsSupports(mAdType) && placementJson.has("subs")) {
            JSONObject subsJson = placementJson.optJSONObject("subs");
            if (subsJson != null) {
                mPlacementDataSubs = DGAdPlacementData.build(subsJson, mAdType, true);
            }
        }
    }

    /**
     * Setting the same value again does nothing. Only positive values are pushed to the cache
     * manager, now or when getCacheMgrEx creates it; a value of zero or less is stored but not
     * forwarded.
     */
    public void overridePlacementSaturation(long saturation) {
        if (mOverrideSaturation != saturation)  {
            mOverrideSaturation = saturation;
            if (mOverrideSaturation > 0 && mCacheMgr != null) {
                mCacheMgr.overridePlacementSaturation(mOverrideSaturation);
            }
        }
    }

    public DGAdAdapter getCurrentAdapter() {
        return mCurrentAdpater;
    }

    /**
     * Clears the in-use flag before invalidating and then drops the reference, so a second call
     * does nothing.
     */
    protected void invalidateCurrentAdapter() {
        if (mCurrentAdpater != null) {
            DGAdAdapter.setIsInUse(mCurrentAdpater, false);
            mCurrentAdpater.invalidate();
            mCurrentAdpater = null;
        }
    }

    /**
     * The previous adapter is always released first, and null only releases it. When the new
     * adapter's platform is in the subs config, the persisted present count is incremented. For
     * example, a count of 2 becomes 3 with the window time untouched, while a count of 0 becomes 1
     * and the current time is stamped as the window start.
     */
    public void setCurrentAdapter(DGAdAdapter adapter) {
        invalidateCurrentAdapter();

        if (adapter == null) {
            return;
        }

        mCurrentAdpater = adapter;
        DGAdAdapter.setIsInUse(mCurrentAdpater, true);

        if (mPlacementDataSubs != null && mPlacementDataSubs.contains(adapter.getPlatformId())) {
            String key = keyForSubsLimitPresent();
            // getSubsLimitPresent resets an expired window to 0, so the present == 0 branch also
            // starts a fresh window after expiry.
            int present = getSubsLimitPresent();

            SharedPreferences.Editor editor = DGAdUtils.getSharedPreferences().edit();
            editor.putInt(key, present + 1);

            if (present == 0) {
                editor.putLong(keyForSubsLimitMills(), System.currentTimeMillis());
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next getSubsLimitPresent already sees the new count.
            editor.apply();
        }
    }

    /**
     * Stops caching and the refresh timer before releasing the current adapter.
     */
    public void destroy() {
        enableCache(false);
        stopRefreshTimer();
        setCurrentAdapter(null);
    }

    /**
     * Only helpers that were already created are paused. The timer is paused, not invalidated, so
     * resume can continue it.
     */
    public void pause() {
        if (mRequestMgr != null) {
            mRequestMgr.pause();
        }
        if (mBidRequestMgr != null) {
            mBidRequestMgr.pause();
        }
        if (mAdLoader != null) {
            mAdLoader.pause();
        }
        if (mCacheMgr != null) {
            mCacheMgr.pause();
        }
        if (mCacheGroup != null) {
            mCacheGroup.pause();
        }
        pauseRefreshTimer();
    }

    public void resume() {
        if (mRequestMgr != null) {
            mRequestMgr.resume();
        }
        if (mBidRequestMgr != null) {
            mBidRequestMgr.resume();
        }
        if (mAdLoader != null) {
            mAdLoader.resume();
        }
        if (mCacheMgr != null) {
            mCacheMgr.resume();
        }
        if (mCacheGroup != null) {
            mCacheGroup.resume();
        }
        resumeRefreshTimer();
    }

    /**
     * Looks in the primary platforms first and falls back to the subs config; returns null when
     * the key is not primary and there is no subs config.
     */
    protected Map<String, Object> getPlatformInfo(String key) {
        if (mPlacementData.getPlatforms().has(key)) {
            return mPlacementData.getPlatformInfo(key);
        } else {
            if (mPlacementDataSubs != null) {
                return mPlacementDataSubs.getPlatformInfo(key);
            }
        }
        return null;
    }

    public boolean isAutoRefresh() {
        return mAutoRefresh;
    }

    /**
     * Turning auto refresh on does not start the timer; startRefreshTimer does that. Turning it
     * off stops and drops the timer.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        if (mAutoRefresh != autoRefresh) {
            mAutoRefresh = autoRefresh;
            if (!mAutoRefresh) {
                stopRefreshTimer();
            }
        }
    }

    public DGAdType getAdtype() {
        return mAdType;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public DGAdStack<String> getTokens() {
        return mTokens;
    }

    public DGAdPlacementListener getListener() {
        return mListener;
    }

    public void setListener(DGAdPlacementListener listener) {
        mListener = listener;
    }

    /**
     * These cache checks query the shared database by ad type, with no placement passed.
     */
    public boolean hasCached() {
        return DGAdCacheDataBase.getInstance().hasCache(mAdType);
    }

    public boolean hasCached(long expectplatforms) {
        return DGAdCacheDataBase.getInstance().hasCache(mAdType, expectplatforms);
    }

    public boolean hasCacheByPlatforms(long expectplatforms) {
        return DGAdCacheDataBase.getInstance().hasCacheByPlatforms(mAdType, expectplatforms);
    }

    /**
     * False while no cache manager has been created.
     */
    public boolean hasRequest(String sdkPlacementId) {
        return mCacheMgr != null && mCacheMgr.hasRequest(sdkPlacementId);
    }

    public boolean hasRequest(DGAdType expectAdType, DGAdPlatform expectPlatform) {
        return mCacheMgr != null && mCacheMgr.hasRequest(expectAdType, expectPlatform);
    }

    /**
     * The primary config wins when both configs map the id; null when neither does.
     * platformToSdkId below follows the same order.
     */
    public String sdkIdToPlatformId(String sdkId) {
        String platformId = mPlacementData.getPlatformId(sdkId);
        if (platformId == null && mPlacementDataSubs != null) {
            platformId = mPlacementDataSubs.getPlatformId(sdkId);
        }
        return platformId;
    }

    public String platformToSdkId(String platformId) {
        String sdkId = mPlacementData.getSdkId(platformId);
        if (sdkId == null && mPlacementDataSubs != null) {
            sdkId = mPlacementDataSubs.getSdkId(platformId);
        }
        return sdkId;
    }

    /**
     * Takes one grade's caches from the database, orders them with the database sort and pops the
     * first by its sdk placement id; null when the grade is empty.
     */
    private DGAdAdapter popCacheByGrade(DGAdCacheGroupGrade grade) {
        ArrayList<DGAdAdapter> caches = DGAdCacheDataBase.getInstance().getCaches(mAdType, grade.getValue());
        if (caches.isEmpty()) {
            return null;
        }

        DGAdCacheDataBase.sort(caches);

        DGAdAdapter adapter = caches.get(0);
        return DGAdCacheDataBase.getInstance().popCache(mAdType, adapter.sdkPlacementId());
    }

    public DGAdAdapter popCache() {
        // Pop grade by grade when subs are due or nothing else is cached;
        // otherwise pop the best of all grades.
        if (!DGAdCacheDataBase.getInstance().hasCache(mAdType, false) || shouldPresentSubs()) {
            // The first non-empty grade wins, even if a lower grade holds an entry that would sort
            // higher. For example, with High empty and Middle holding two entries, the better of
            // the two Middle entries is popped.
            DGAdCacheGroupGrade[] grades    = new DGAdCacheGroupGrade[]{
                    DGAdCacheGroupGrade.High, DGAdCacheGroupGrade.Middle, DGAdCacheGroupGrade.Low};
            
            for (int i = 0; i < grades.length; i++) {
                DGAdAdapter adapter = popCacheByGrade(grades[i]);
                if (adapter != null) {
                    return adapter;
                }
            }

            // Reached when none of the three grades yields an adapter, and the caller gets null.
            DGAdLog.e("popCache: an unexpected reach code has occurred!");
            return null;
        } else {
            // All grades are pooled here, so the sort alone picks the winner across grades.
            ArrayList<DGAdAdapter> caches = DGAdCacheDataBase.getInstance().getCaches(mAdType, DGAdCacheGroupGrade.allValues(), false);
            if (caches.isEmpty()) {
                return null;
            }

            DGAdCacheDataBase.sort(caches);

            DGAdAdapter adapter = caches.get(0);
            return DGAdCacheDataBase.getInstance().popCache(mAdType, adapter.sdkPlacementId());
        }
    }

    /**
     * Limited to caches matching the expected platform mask; the best one after sorting is popped,
     * or null when none match.
     */
    public DGAdAdapter popCache(long expectplatforms) {
        ArrayList<DGAdAdapter> caches = DGAdCacheDataBase.getInstance().getCachesByPlatforms(mAdType, expectplatforms);
        if (caches.isEmpty()) {
            return null;
        }

        DGAdCacheDataBase.sort(caches);

        DGAdAdapter adapter = caches.get(0);
        return DGAdCacheDataBase.getInstance().popCache(mAdType, adapter.sdkPlacementId());
    }

    /**
     * Forwarded to the cache manager and the subs group, each only if it currently exists.
     */
    public void onAdapterCached(DGAdAdapter adapter) {
        if (mCacheMgr != null) {
            mCacheMgr.onAdapterCached(adapter);
        }
        if (mCacheGroup != null) {
            mCacheGroup.onAdapterCached(adapter);
        }
    }

    public void onAdapterRemoved(DGAdAdapter adapter) {
        if (mCacheMgr != null) {
            mCacheMgr.onCacheRemove(adapter);
        }
        if (mCacheGroup != null) {
            mCacheGroup.onCacheRemove(adapter);
        }
    }

    public boolean hasSubs() {
        return mPlacementDataSubs != null;
    }

    public boolean isSubsEnabled() {
        return mEnableSubs;
    }

    /**
     * Disabling always clears the flag and stops the group but keeps it for a later relaunch.
     * Enabling takes effect only if subs are not already on and both a cache manager and a subs
     * group are available. getCacheGroupEx hands the group the current cache manager, so
     * enableCache(true) must come first; otherwise the flag stays false and only a log entry is
     * written.
     */
    public void enableSubs(boolean b) {
        if (!b) {
            mEnableSubs = b;
            if (mCacheGroup != null) {
                mCacheGroup.stop();
            }
        } else {
            if (!mEnableSubs) {
                if (mCacheMgr != null && getCacheGroupEx() != null) {
                    mEnableSubs = b;
                    getCacheGroupEx().launch();
                } else {
                    if (hasSubs()) {
                        DGAdLog.e("第三方缓存启动失败!");
                    } else {
                        DGAdLog.d("无第三方配置!");
                    }
                }
            } else {
                DGAdLog.d("第三方缓存已启动过了!");
            }
        }
    }

    /**
     * Turns subs on automatically once the cache manager's High-grade rounds reach the
     * getRoundSubs threshold. With a threshold of 3, a round count of 3 enables subs and a count
     * of 2 does nothing yet.
     */
    public void checkSubs() {
        if (hasSubs() && !isSubsEnabled()) {
            if (mCacheMgr != null && mCacheMgr.getRounds(DGAdCacheGroupGrade.High) >= getRoundSubs()) {
                DGAdLog.d("AdTag %s admob高级请求次数%d >= %d,启动第三方!", mAdType, mCacheMgr.getRounds(DGAdCacheGroupGrade.High), getRoundSubs());
                enableSubs(true);
            }
        }
    }

    /**
     * Banner types use only the loader. Other types launch the request manager before the cache
     * manager, which is built on top of it. On disable, the banner loader is stopped but kept,
     * while the cache manager and subs group are torn down and dropped, so the next enable builds
     * new ones.
     */
    public void enableCache(boolean b) {
        if (b) {
            if (mAdType.isBanner()) {
                getAdLoaderEx().launch();
            } else {
                getRequestMgrEx().launch();
                getCacheMgrEx().launch();
            }
        } else {
            if (mAdType.isBanner()) {
                if (mAdLoader != null) {
                    mAdLoader.stop();
                }
            } else {
                if (mCacheMgr != null) {
                    // The listener is cleared before destroy so the manager has no placement to
                    // call back into during or after teardown.
                    mCacheMgr.setListener(null);
                    mCacheMgr.destroy();
                    mCacheMgr = null;
                }

                if (mCacheGroup != null) {
                    mCacheGroup.invalidate();
                    mCacheGroup = null;
                }
            }
            stopRefreshTimer();
        }
    }

    @Override
    public void hideAD() {};

    /**
     * The base version fails its state check; subclasses must override it because
     * adapterForPlatform delegates here.
     */
    @Override
    public DGAdAdapter buildAdapter(String key) {
        DGAdAssert.checkState(false,"override me!");
        return null;
    }

    @Override
    public void showAD(boolean b) {}

    @Override
    public void showADByPlatforms(long expectfilters) {}

    @Override
    public void onRefresh(DGAdTimer timer) {
        DGAdLog.v("DGAdPlacement onRefresh:%s", mPlacement);
    }

    /**
     * Refuses platforms the factory does not support for this ad type. Under any strategy other
     * than Min, the listener decides, and caching goes ahead only if no request for the mapped sdk
     * id is already active. With Min or no listener, the result is true.
     */
    @Override
    public boolean shouldCache(String key) {
        if (!DGAdFactory.isAdSupported(DGAdConfig.getAdPlatform(key), mAdType)) {
            return false;
        }

        if (DGAdCacheStrategy.Min != DGAdConfig.getInstance().getStrategy()) {
            if (mListener != null) {
                String sdkId = platformToSdkId(key);
                return !mListener.hasRequest(this, sdkId);
            }
        }

        return true;
    }

    /**
     * False when no listener is set.
     */
    @Override
    public boolean hasRequestAd(DGAdType adtype, DGAdPlatform platform) {
        if (mListener != null) {
            return mListener.hasRequestAd(this, adtype, platform);
        }
        return false;
    }

    /**
     * Base version returns null.
     */
    public DGAdAdapter onAdDidLoadEvent(DGAdEvent event) {
        return null;
    }

    @Override
    public DGAdAdapter adapterForPlatform(final String key) {
        return buildAdapter(key);
    }

    /**
     * Only acts when auto refresh is on. It builds a repeating timer with the placement option's
     * refresh interval and runs it immediately; an interval of zero or less creates no timer. A
     * timer that is still valid is resumed instead of rebuilt.
     */
    protected void startRefreshTimer() {
        if (mAutoRefresh) {
            if (mRefreshTimer == null || !mRefreshTimer.isValid()) {
                long refreshInterval = mPlacementData.getOption().getRefreshInterval();
                if (refreshInterval > 0) {
                    mRefreshTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                        @Override
                        public void run(DGAdTimer timer) {
                            // Calls through the outer instance so a subclass override of onRefresh
                            // is the one that runs.
                            DGAdPlacement.this.onRefresh(timer);
                        }
                    }, refreshInterval, true);
                    mRefreshTimer.scheduleNow();
                }
            } else {
                resumeRefreshTimer();
            }
        }
    }

    /**
     * Does nothing without a valid, running timer; resumeRefreshTimer below mirrors this for
     * paused timers.
     */
    public void pauseRefreshTimer() {
        if (mRefreshTimer != null && mRefreshTimer.isValid()) {
            if (!mRefreshTimer.isPaused()) {
                mRefreshTimer.pause();
            }
        }
    }

    public void resumeRefreshTimer() {
        if (mRefreshTimer != null && mRefreshTimer.isValid()) {
            if (mRefreshTimer.isPaused()) {
                mRefreshTimer.resume();
            }
        }
    }

    /**
     * Dropping the reference lets the next startRefreshTimer build a fresh timer.
     */
    protected void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.invalidate();
            mRefreshTimer = null;
        }
    }

    /**
     * For example, refresh_time 45 returns 45, while 0 or a negative value returns 30.
     */
    protected long getRefreshTimeInterval() {
        long l = DGAdConfig.getInstance().getPlacementOptionNumber(mPlacement, "refresh_time");
        if (l > 0) {
            return l;
        }
        return DEF_REFRESH_SECS;
    }

    protected long getReplaceTimeInterval() {
        return DGAdConfig.getInstance().getPlacementOptionNumber(getPlacement(), "b_replace_time");
    }

    /**
     * Reads "ad_round_subs" with a default of 3. If the remote value itself is -1, the sentinel
     * stays and the lookup repeats on every call.
     */
    private static int getRoundSubs() {
        if (-1 == sRoundSubs) {
            sRoundSubs = DGAdRemoteConfig.getInstance().getIntForKey("ad_round_subs", 3);
        }
        return sRoundSubs;
    }

    /**
     * Keys are per placement; for example, placement "home" gives "home_tp_queue_time" here and
     * "home_tp_max_show" below.
     */
    protected String keyForSubsLimitMills() {
        return String.format("%s_tp_queue_time", mPlacement);
    }

    protected String keyForSubsLimitPresent() {
        return String.format("%s_tp_max_show", mPlacement);
    }

    /**
     * A positive count is reset to 0, and the reset is persisted, once more than getSubsLimitSecs
     * seconds have passed since the window stamp. For example, with a 3600 s limit, a count of 5
     * and a stamp two hours old, the method returns 0. A positive count needs the subs config to
     * be non-null.
     */
    protected int getSubsLimitPresent() {
        String key = keyForSubsLimitPresent();
        SharedPreferences sharedPreferences = DGAdUtils.getSharedPreferences();
        int value = sharedPreferences.getInt(key, 0);

        if (value > 0) {
            long t = sharedPreferences.getLong(keyForSubsLimitMills(), 0);
            if (System.currentTimeMillis() - t > mPlacementDataSubs.getOption().getSubsLimitSecs() * 1000) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(key, 0);
                editor.apply();

                value = 0;
            }
        }

        return value;
    }

    /**
     * True only with a subs config, a positive max and a count below it. With a max of 2, counts 0
     * and 1 give true; at 2 it stays false until the window expires.
     */
    protected boolean shouldPresentSubs() {
        return mPlacementDataSubs != null &&
               mPlacementDataSubs.getOption().getSubsMaxPresents() > 0 &&
               getSubsLimitPresent() < mPlacementDataSubs.getOption().getSubsMaxPresents();
    }

    protected DGAdLoader getAdLoader() {
        return mAdLoader;
    }

    /**
     * Built once. The config must hold exactly one strategy, which becomes the loader's only
     * group.
     */
    protected DGAdLoader getAdLoaderEx() {
        if (mAdLoader == null) {
            DGAdStrategy[] strategies = mPlacementData.getStrategies();
            DGAdAssert.checkState(strategies.length == 1);

            {// Banner
                DGAdLoaderGroup group = DGAdLoaderGroup.build(strategies[0]);
                mAdLoader = DGAdLoader.build(this, mPlacementData, group);
            }
        }
        return mAdLoader;
    }

    protected DGAdCacheMgr getCacheMgr() {
        return mCacheMgr;
    }

    /**
     * Built only when the primary config has priorities, otherwise null. It is wired to the
     * request manager and the bid manager, which is null without bidding, takes this placement as
     * listener and receives any pending positive saturation override.
     */
    protected DGAdCacheMgr getCacheMgrEx() {
        if (mCacheMgr == null) {
            if (mPlacementData != null && mPlacementData.getPriorities() != null && mPlacementData.getPriorities().length > 0) {
                mCacheMgr = new DGAdCacheMgr(mPlacement, mPlacementData, getRequestMgrEx(), getBidRequestMgrEx());
                mCacheMgr.setListener(this);
                if (mOverrideSaturation > 0) {
                    mCacheMgr.overridePlacementSaturation(mOverrideSaturation);
                }
            }
        }

        return mCacheMgr;
    }

    protected DGAdXCacheGroup getCacheGroup() {
        return mCacheGroup;
    }

    /**
     * Needs a subs config with both strategies and priorities. It shares the request manager and
     * whatever cache manager exists at that moment, which may be null.
     */
    protected DGAdXCacheGroup getCacheGroupEx() {
        if (mCacheGroup == null) {
            if (mPlacementDataSubs != null && mPlacementDataSubs.getStrategies().length > 0 && mPlacementDataSubs.getPriorities().length > 0) {
                mCacheGroup = new DGAdXCacheGroup(mPlacementDataSubs, getRequestMgrEx(), mCacheMgr);
            }
        }

        return mCacheGroup;
    }

    /**
     * Under Min, every placement uses the shared default instance without setting timing.
     * Otherwise, banner types share the banner instance, and each of them applies its own launch
     * delay and interval to that shared instance, while other types get their own manager. In
     * every case, this placement is registered with the manager once.
     */
    protected DGAdRequestMgr getRequestMgrEx() {
        if (mRequestMgr == null) {
            if (DGAdCacheStrategy.Min == DGAdConfig.getInstance().getStrategy()) {
                mRequestMgr = DGAdRequestMgr.getInstance();
            } else {
                if (DGAdType.Banner == mAdType
                        || DGAdType.Hbanner == mAdType
                        || DGAdType.Bbanner == mAdType) {
                    mRequestMgr = DGAdRequestMgr.getBannerInstance();
                } else {
                    mRequestMgr = new DGAdRequestMgr();
                }
                mRequestMgr.setLaunchDelay(mPlacementData.getOption().getLaunchDelay());
                mRequestMgr.setScheduleInterval(mPlacementData.getOption().getSchedualInterval());
            }

            mRequestMgr.addPlacemnt(mPlacement);
        }

        return mRequestMgr;
    }

    /**
     * Created only when the config has bidding; otherwise it stays null and the cache manager is
     * given null.
     */
    protected DGAdBidRequestMgr getBidRequestMgrEx() {
        if (mBidRequestMgr == null && mPlacementData.hasBidding()) {
            mBidRequestMgr = DGAdBidRequestMgr.getInstance();
        }
        return mBidRequestMgr;
    }

    /**
     * Callbacks from a placement to its owner; hasRequest and hasRequestAd are consulted by
     * shouldCache and hasRequestAd before a request is allowed.
     */
    public interface DGAdPlacementListener {

        void onPlacementFilled(DGAdPlacement placement, DGAdInfo adInfo);

        void onPlacementImpression(DGAdPlacement placement, DGAdInfo adInfo, Object interceptor);

        void onPlacementClick(DGAdPlacement placement, DGAdInfo adInfo, Object interceptor);

        void onPlacementDismissed(DGAdPlacement placement, DGAdInfo adInfo);

        void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo adInfo);

        void onRewardedAdPlayCompleted(DGAdPlacement placement, DGAdInfo adInfo);

        void onBannerDidFailToRefresh(DGAdPlacement placement, String key);

        void onBannerDidRefresh(DGAdPlacement placement, String key);

        void onRewardedAdDidFailToPlay(DGAdPlacement placement, DGAdInfo adInfo);

        boolean hasRequest(DGAdPlacement placement, String platform);

        boolean hasRequestAd(DGAdPlacement placement, DGAdType adtype, DGAdPlatform platform);
    }
}
