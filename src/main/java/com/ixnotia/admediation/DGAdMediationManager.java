/*
 * Coordinates an ad mediation layer for an Android activity. A lazily created singleton receives
 * the host's lifecycle calls, starts device and config loading in onCreate, and builds the
 * placement objects in launchEcpm only after both load callbacks have arrived and auto launch is
 * allowed. Before launch, per-placement settings such as tokens, enable flags, saturation
 * overrides and banner positions are parked in maps and applied when the placements are created.
 * Afterwards the public methods look placements up by name and delegate to them. Cache, network,
 * placement and ad load events flow back through this class to the placements or to the host's
 * listener, and connectivity plus a one-minute background timer drive a shared pause and resume.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdConsentDialog;
import com.ixnotia.admediation.common.DGAdLifecycleManager;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdNetwork;
import com.ixnotia.admediation.common.DGAdNetworkListener;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.extent.DGS3Devices;
import com.ixnotia.admediation.natives.DGAdNativeRendererRegistry;
import com.ixnotia.admediation.natives.DGAdStaticNativeAdRenderer;
import com.ixnotia.admediation.natives.DGAdViewBinder;
import com.ixnotia.admediation.placement.DGAdBannerPlacement;
import com.ixnotia.admediation.placement.DGAdInterstitialPlacement;
import com.ixnotia.admediation.placement.DGAdNativePlacement;
import com.ixnotia.admediation.placement.DGAdRewardedVideoPlacement;
import com.ixnotia.admediation.placement.DGAdSplashPlacement;
import com.ixnotia.admediation.type.DGAdAnchor;
import com.ixnotia.admediation.type.DGAdBrowserAgent;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener of the cache database, the device loader, the config loader,
 * each placement and the network monitor, so the callbacks in the lower half of the class all land
 * here.
 */
public class DGAdMediationManager
        implements DGAdConfig.DGAdConfigListener, DGS3Devices.DGS3DevicesListener, DGAdCacheDataBase.DGAdCacheDataBaseListener, DGAdPlacement.DGAdPlacementListener, DGAdEventListener, DGAdNetworkListener {

    public static final String VERSION_STRING = "7.6.6";
    /**
     * Delay in milliseconds before a backgrounded app pauses all placements: 1000 * 60 = 60000,
     * one minute.
     */
    public static final int EnterBackgroundDelay = 1000 * 60;
    /**
     * Created lazily by getInstance and never reassigned afterwards.
     */
    private static DGAdMediationManager mInstance;
    /**
     * Static, so the value is shared by every caller of getBrowserAgent; it stays IN_APP until
     * setBrowserAgent is called.
     */
    private static DGAdBrowserAgent mBrowserAgent = DGAdBrowserAgent.IN_APP;
    /**
     * Weak reference so this process-wide singleton does not keep the activity alive; getActivity
     * returns null before onCreate or once the activity has been collected.
     */
    private WeakReference<Activity> mActivity = null;
    /**
     * Null until launchEcpm runs, so every lookup and loop checks for null first; it holds only
     * placements whose config had platform data and a known ad type.
     */
    private DGAdPlacement[] mPlacements = null;
    private DGAdMediationManagerListener mListener = null;
    /**
     * Set by setNoAdDefault and checked at the end of launchEcpm, so the no-ad rule survives the
     * default enabling done there.
     */
    private boolean mNoAd = false;
    /**
     * Guards pause and resume so the placements are paused or resumed at most once per state
     * change.
     */
    private boolean mPaused = false;
    /**
     * Set once by launchEcpm; it makes later launches no-ops and turns on the background and
     * banner handling in onPause and onResume.
     */
    private boolean mLaunched = false;
    /**
     * When false, the load callbacks do not launch and the host must call launch itself.
     */
    private boolean mAutoLaunch = true;
    /**
     * Set by onConfigLoaded; launching needs this and mDevicesLoaded.
     */
    private boolean mEcpmLoaded = false;
    private boolean mDevicesLoaded = false;
    /**
     * True between onPause and onResume; it keeps network reconnects from resuming placements
     * while the app is in the background.
     */
    private boolean mEnterbackground = false;
    private DGAdTimer mEnterbackgroundTimer = null;
    /**
     * Pre-launch settings keyed by placement name; they are written when getPlacement finds
     * nothing and are read only by launchEcpm as it builds the placements.
     */
    private HashMap<String, String> mTokens = new HashMap<>();
    private HashMap<String, Boolean> mEnableds = new HashMap<>();
    /**
     * Banner positions requested before launch. They are replayed at launch for Banner and Hbanner
     * placements and dropped by hidePlacement.
     */
    private HashMap<String, BannerPos> mVisibles = new HashMap<>();
    private HashMap<String, Long> mSaturations = new HashMap<>();
    private boolean mDebugToast = false;
    /**
     * Optional unit merged into the config of each Banner placement at launch; see launchEcpm.
     */
    private JSONObject mFbBannerUnit = null;

    public static boolean needConsent() {
        return DGAdUtils.needConsent();
    }

    public static void grantConsent() {
        DGAdUtils.setGDPRConsent(1);
    }

    public static void revokeConsent() {
        DGAdUtils.setGDPRConsent(-1);
    }

    /**
     * Wraps the caller's listener so the result is stored first (1 for granted, -1 for revoked)
     * and then forwarded; with a null listener the result is only recorded.
     */
    public static void showConsent(Context context, final DGAdConsentDialog.Listener listener) {
        DGAdConsentDialog.showConsent(context, new DGAdConsentDialog.Listener() {
            @Override
            public void onDismissWithConsent(boolean isConsent) {
                if (isConsent) {
                    grantConsent();
                } else {
                    revokeConsent();
                }
                if (listener != null) {
                    listener.onDismissWithConsent(isConsent);
                }
            }
        });
    }

    public Activity getActivity() {
        if (mActivity != null) {
            return mActivity.get();
        }
        return null;
    }

    /**
     * Linear search by exact name. It returns null before launch or for a name without a
     * placement, which makes most public methods fall back to the pre-launch maps or do nothing.
     */
    public DGAdPlacement getPlacement(final String placement) {
        if (mPlacements != null) {
            for (DGAdPlacement p : mPlacements) {
                if (p.getPlacement().equals(placement)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized DGAdMediationManager getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdMediationManager();
        }
        return mInstance;
    }

    public static String getVersion() {
        return VERSION_STRING;
    }

    public DGAdMediationManagerListener getListener() {
        return mListener;
    }

    public void setListener(DGAdMediationManagerListener listener) {
        mListener = listener;
    }

    public void setContentView(View view) {
        DGAdUtils.setContentView(view);
    }

    public void showPlacement(final String placement) {
        showPlacement(placement, false);
    }

    public void showPlacement(final String placement, final boolean showBackground) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null) {
            p.showAD(showBackground);
        }
    }

    public void showPlacementByPlatforms(String placement, long platform_bits) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null) {
            p.showADByPlatforms(platform_bits);
        }
    }

    public void hidePlacement(final String placement) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null) {
            p.hideAD();
        } else {
            // With no placement yet, any banner position queued by showBanner is forgotten, so
            // launch does not replay it.
            mVisibles.remove(placement);
        }
    }

    public void pauseRefreshTimer(final String placement) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null) {
            p.pauseRefreshTimer();
        }
    }

    public void resumeRefreshTimer(final String placement) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null) {
            p.resumeRefreshTimer();
        }
    }

    public boolean hasCached(final String placement) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null) {
            return p.hasCached();
        } else {
            return false;
        }
    }

    public boolean hasCached(final String placement, long totalGrade) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null) {
            return p.hasCached(totalGrade);
        } else {
            return false;
        }
    }

    public void enablePlacementSubs(final String placement) {

    }

    public boolean hasCacheByPlatforms(final String placement, long platform_bits) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null) {
            return p.hasCacheByPlatforms(platform_bits);
        } else {
            return false;
        }
    }

    public int cacheCount(DGAdType adtype) {
        return DGAdCacheDataBase.getInstance().cacheCount(adtype);
    }

    public int cacheCount(DGAdType adtype, long totalGrade) {
        return DGAdCacheDataBase.getInstance().cacheCount(adtype, totalGrade);
    }

    /**
     * Price of the top adapter in the shared cache for this ad type, or 0 when that type has
     * nothing cached.
     */
    public double getPrice(DGAdType adtype) {
        double ecpm = 0;
        DGAdAdapter adapter = DGAdCacheDataBase.getInstance().top(adtype);
        if (adapter != null) {
            ecpm = adapter.getPrice();
        }
        return ecpm;
    }

    public boolean shouldPresentSubs(final String placement) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null) {
            return p.shouldPresentSubs();
        } else {
            return false;
        }
    }

    /**
     * A live placement keeps tokens in its own store and reports the top one; before launch the
     * single queued token is returned.
     */
    public String getToken(final String placement) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null) {
            return p.getTokens().top();
        } else {
            return mTokens.get(placement);
        }
    }

    public void setToken(final String placement, final String token) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null) {
            p.getTokens().set(token);
        } else {
            // A null token removes the queued entry, so launch then sets a null token on the
            // placement.
            if (token != null) {
                mTokens.put(placement, token);
            } else {
                mTokens.remove(placement);
            }
        }
    }

    /**
     * Before launch the flag is queued. At launch only an explicit false disables the cache, and a
     * missing entry counts as enabled.
     */
    public void enablePlacement(final String placement, boolean enable) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null) {
            p.enableCache(enable);
        } else {
            mEnableds.put(placement, enable);
        }
    }

    /**
     * Queued saturations are applied at launch only to placements that end up enabled.
     */
    public void overridePlacementSaturation(String placement, long saturation) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null) {
            p.overridePlacementSaturation(saturation);
        } else {
            mSaturations.put(placement, saturation);
        }
    }

    public void overrideSchedualInterval(long interval) {
    }

    /**
     * Also switches DGAdSetting's test ad model, so the toast flag and that model change together.
     */
    public void enableToastDebug(boolean enable) {
        mDebugToast = enable;
        DGAdSetting.setTestAdModel(mDebugToast);
    }

    public void debugToast(final String text, final Object... args) {
        if (mDebugToast) {
            DGAdUtils.toast(text, args);
        }
    }

    public DGAdNativeAdapter getNativeAd(String placement) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null && p instanceof DGAdNativePlacement) {
            return ((DGAdNativePlacement) p).getNativeAd();
        }
        return null;
    }

    public void setNativeLayoutParams(String placement, RelativeLayout.LayoutParams layoutParams) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null && p instanceof DGAdNativePlacement) {
            DGAdNativePlacement np = (DGAdNativePlacement) p;
            np.setLayoutParams(layoutParams);
        }
    }

    public void showBanner(final String placement, boolean top, boolean show) {
        showBanner(placement, top, show, DGAdAnchor.Right);
    }

    /**
     * If the placement is missing or is not a banner placement, only the position is queued and
     * the show flag is dropped; launch later replays the position with show set to false.
     */
    public void showBanner(final String placement, boolean top, boolean show, DGAdAnchor anchor) {
        DGAdPlacement p = getPlacement(placement);
        if (p == null || !(p instanceof DGAdBannerPlacement)) {
            mVisibles.put(placement, new BannerPos(top, anchor));
        } else {
            DGAdBannerPlacement banner = (DGAdBannerPlacement) p;
            banner.setPosition(top, anchor);
            banner.showAD(show);
        }
    }

    /**
     * Acts only on Bbanner placements. The rectangle is passed on as left, top, width and height
     * before showAD(false) is called.
     */
    public void showBbanner(final String placement, final Rect frame, boolean hideWebviewBeforePresent) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null && p.getAdtype() == DGAdType.Bbanner) {
            DGAdBannerPlacement bannerPlacement = (DGAdBannerPlacement) p;
            bannerPlacement.setFrame(
                    frame.left,
                    frame.top,
                    frame.width(),
                    frame.height(),
                    hideWebviewBeforePresent);
            bannerPlacement.showAD(false);
        }
    }

    /**
     * On a Bbanner placement, clean picks cleanAd over hideAD; other types and unknown names are
     * ignored.
     */
    public void hideBbanner(final String placement, boolean clean) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null && p.getAdtype() == DGAdType.Bbanner) {
            DGAdBannerPlacement bannerPlacement = (DGAdBannerPlacement) p;
            if (clean) {
                bannerPlacement.cleanAd();
            } else {
                bannerPlacement.hideAD();
            }
        }
    }

    public void resumeBbanner(final String placement) {
        resumeBbanner(placement, null);
    }

    /**
     * A non-empty URL is pushed onto the placement's token stack only when it differs from the
     * top, so repeated resumes do not stack duplicates. For example, with top "a", resuming with
     * "a" pushes nothing and resuming with "b" pushes "b".
     */
    public void resumeBbanner(final String placement, final String activityUrl) {
        DGAdPlacement p = getPlacement(placement);
        if (p != null && p.getAdtype() == DGAdType.Bbanner) {
            DGAdBannerPlacement bannerPlacement = (DGAdBannerPlacement) p;
            if (activityUrl != null && !activityUrl.isEmpty()) {
                String top = bannerPlacement.getTokens().top();
                if (top == null || !activityUrl.equals(top)) {
                    bannerPlacement.getTokens().push(activityUrl);
                }
            }
            bannerPlacement.showAD(true);
        }
    }

    /**
     * Unlocks the loader of every banner-type placement that has one; onPlacementImpression calls
     * this after any full-screen impression.
     */
    public void unlockBanner() {
        if (null == mPlacements) {
            return;
        }
        for (DGAdPlacement placement : mPlacements) {
            if (placement.getAdtype().isBanner() && placement.getAdLoader() != null) {
                placement.getAdLoader().unlock();
            }
        }
    }

    public void setFacebookBannerUnit(JSONObject unit) {
        mFbBannerUnit = unit;
    }

    /**
     * Disables only placements whose type reports disabledByNoAd. It goes through enablePlacement,
     * so before launch the flags land in mEnableds, and mNoAd makes launchEcpm repeat this after
     * its own enabling.
     */
    public void setNoAdDefault() {
        mNoAd = true;
        if (mPlacements != null) {
            for (DGAdPlacement p : mPlacements) {
                if (p.getAdtype().disabledByNoAd()) {
                    enablePlacement(p.getPlacement(), false);
                }
            }
        }
    }

    public static DGAdBrowserAgent getBrowserAgent() {
        return mBrowserAgent;
    }

    public static void setBrowserAgent(DGAdBrowserAgent agent) {
        mBrowserAgent = agent;
    }

    public boolean isAutoLaunch() {
        return mAutoLaunch;
    }

    public void setAutoLaunch(boolean b) {
        mAutoLaunch = b;
    }

    /**
     * Must run before any launch can happen. It stores the activity, gives DGAdUtils the context
     * and a main-looper handler, and sets the package name on both loaders when it is non-empty.
     * It also registers this instance as cache and device listener before the config update is
     * queued, so the load callbacks reach it.
     */
    public void onCreate(Activity activity, final String packageName) {
        Log.i("DGAd", "VERSION_STRING=" + VERSION_STRING);
        mActivity = new WeakReference<>(activity);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        DGAdUtils.setContext(activity);
        DGAdUtils.setHandler(mainHandler);
        DGAdNetwork.getInstance(activity);  // create singleton

        if (packageName != null && !packageName.isEmpty()) {
            DGAdConfig.setPackageName(packageName);
            DGS3Devices.setPackageName(packageName);
        }

        // Create Native Ad layout
        try {
            // If the layout or a view id is missing from the generated resource class at runtime,
            // the NoSuchFieldError is printed, no static renderer is registered, and creation
            // continues.
            DGAdStaticNativeAdRenderer renderer = new DGAdStaticNativeAdRenderer(
                    new DGAdViewBinder.Builder(R.layout.native_ad_layout)
                            .titleId(R.id.native_title)
                            .textId(R.id.native_text)
                            .mediaLayoutId(R.id.native_mediaLayout)
                            .iconImageId(R.id.native_icon_image)
                            .callToActionId(R.id.native_cta)
                            .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                            .build());
            DGAdNativeRendererRegistry.getInstance().registerAdRenderer(renderer);
        } catch (NoSuchFieldError e) {
            e.printStackTrace();
        }

        // cache manager
        DGAdCacheDataBase.getInstance().setListener(this);
        DGS3Devices.getInstance().setListener(this);

        DGAdLifecycleManager.getInstance().onCreate(activity);

        // Device and config loading start through the UI-thread runner with zero delay; each one
        // ends in onDevicesLoaded or onConfigLoaded.
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                updateConfigs();
            }
        }, 0);

        if (DGAdSetting.getExceptionHandler() == null) {
            debugToast("未注册广告聚合异常处理！");
        }
    }

    public void onStart(Activity activity) {
        DGAdLifecycleManager.getInstance().onStart(activity);
    }

    public void onStop(Activity activity) {
        DGAdLifecycleManager.getInstance().onStop(activity);
    }

    /**
     * mEnterbackground is set even before launch so that launchEcpm can start the timer later.
     * After launch, this also restarts the background timer and pauses banner placements and their
     * refresh timers; pausing banners here does not set mPaused.
     */
    public void onPause(Activity activity) {
        mEnterbackground = true;
        if (mLaunched) {
            stopEnterBackgroundTimer();
            startEnterBackgroundTimer();
            if (mPlacements != null) {
                for (DGAdPlacement p : mPlacements) {
                    if (p.getAdtype().isBanner()) {
                        p.pause();
                        p.pauseRefreshTimer();
                    }
                }
            }
        }
        DGAdLifecycleManager.getInstance().onPause(activity);
    }

    /**
     * Cancels any pending background pause. After launch, everything is resumed only when the
     * network is connected; otherwise placements stay as they are until onNetworkStatusDidChange
     * reports a connection.
     */
    public void onResume(Activity activity) {
        mEnterbackground = false;
        stopEnterBackgroundTimer();
        if (mLaunched) {
            NetworkInfo info = DGAdNetwork.getInstance(activity).getNetworkInfo();
            if (info != null && info.isConnected()) {
                resume();
                if (mPlacements != null) {
                    for (DGAdPlacement p : mPlacements) {
                        if (p.getAdtype().isBanner()) {
                            p.resume();
                            p.resumeRefreshTimer();
                        }
                    }
                }
            }
        }
        DGAdLifecycleManager.getInstance().onResume(activity);
    }

    /**
     * Stops network monitoring, destroys every placement and cancels the background timer.
     */
    public void onDestroy(Activity activity) {
        DGAdNetwork.getInstance(activity).stopMonitoring();
        DGAdLifecycleManager.getInstance().onDestroy(activity);

        if (mPlacements != null) {
            for (DGAdPlacement p : mPlacements) {
                p.destroy();
            }
        }
        stopEnterBackgroundTimer();
    }

    public void onRestart(Activity activity) {
        DGAdLifecycleManager.getInstance().onRestart(activity);
    }

    public boolean onBackPressed(Activity activity) {
        return DGAdLifecycleManager.getInstance().onBackPressed(activity);
    }

    /**
     * Launches at once when both loads are done. Otherwise it turns on auto launch so that
     * whichever load callback arrives second does the launch; if auto launch was already on,
     * nothing changes.
     */
    public void launch() {
        if (mEcpmLoaded && mDevicesLoaded) {
            launchEcpm();
        } else if (!mAutoLaunch) {
            // launch as soon as config and devices are loaded
            mAutoLaunch = true;
        }
    }

    /**
     * Does nothing before launch or when already paused, and resume mirrors this. Calls from the
     * timer, the network monitor and the lifecycle methods can therefore overlap without pausing
     * or resuming twice.
     */
    public void pause() {
        if (!mPaused && mPlacements != null) {
            mPaused = true;
            for (DGAdPlacement p : mPlacements) {
                p.pause();
            }
        }
    }

    public void resume() {
        if (mPaused && mPlacements != null) {
            mPaused = false;
            for (DGAdPlacement p : mPlacements) {
                p.resume();
            }
        }
    }

    /**
     * Whichever of this and onConfigLoaded runs second performs the launch, provided auto launch
     * is on.
     */
    public void onDevicesLoaded(DGS3Devices devices) {
        DGAdLog.d("onDevicesLoaded");
        mDevicesLoaded = true;
        if (mEcpmLoaded && mAutoLaunch) {
            launchEcpm();
        }
    }

    public void onConfigLoaded(DGAdConfig config) {
        DGAdLog.d("onConfigLoaded");
        mEcpmLoaded = true;
        if (mDevicesLoaded && mAutoLaunch) {
            launchEcpm();
        }
    }

    private void updateConfigs() {
        DGS3Devices.getInstance().updateDevices();
        DGAdConfig.getInstance().updateConfig(DGAdMediationManager.this);
    }

    /**
     * Runs only once, guarded by mLaunched. It picks the Min cache strategy on low devices and Max
     * otherwise, builds one placement per configured name, applies queued settings, starts network
     * monitoring and notifies the host listener.
     */
    private void launchEcpm() {
        if (mLaunched) return;
        mLaunched = true;
        if (DGS3Devices.getInstance().isLowDevice()) {
            DGAdConfig.getInstance().setStrategy(DGAdCacheStrategy.Min);
        } else {
            DGAdConfig.getInstance().setStrategy(DGAdCacheStrategy.Max);
        }
        // Mediation
        String[] placements = DGAdConfig.getInstance().getPlacements();
        if (placements != null && placements.length > 0) {
            List<DGAdPlacement> lis = new ArrayList<>(placements.length);
            for (String placement : placements) {
                JSONObject data = DGAdConfig.getInstance().getPlatforms(placement);
                // Placements with no platform data are skipped entirely, so getPlacement returns
                // null for them.
                if (data == null || data.length() == 0) {
                    continue;
                }
                DGAdPlacement p = null;
                DGAdType adtype = DGAdConfig.getAdType(placement);
                if (DGAdType.Banner == adtype) {
                    // Merges the unit into this placement's config. It adds the unit's platform
                    // entry, copies optional loader parameters into DGAdLoaderGroup's static
                    // fields (keeping current values where keys are absent), appends a country
                    // entry and inserts that entry's index into each request sequence. A
                    // JSONException stops the merge at that point, and the placement is still
                    // created.
                    if (mFbBannerUnit != null) {
                        try {
                            JSONObject config = DGAdConfig.getInstance().getPlacementData(placement);
                            // update platforms
                            JSONObject platforms = config.getJSONObject("platforms");
                            platforms.put("facebook_0", mFbBannerUnit.getJSONObject("facebook_0"));

                            // update fb loader parameters
                            DGAdLoaderGroup.fbRequestInterval = mFbBannerUnit.optInt("request_interval", DGAdLoaderGroup.fbRequestInterval);
                            DGAdLoaderGroup.fbRequestIntervalFilled = mFbBannerUnit.optInt("filled_interval", DGAdLoaderGroup.fbRequestIntervalFilled);
                            DGAdLoaderGroup.fbAdmobIndex = mFbBannerUnit.optInt("admob_index", DGAdLoaderGroup.fbAdmobIndex);
                            DGAdLoaderGroup.fbAdmobPercent = mFbBannerUnit.optDouble("admob_percent", DGAdLoaderGroup.fbAdmobPercent);

                            JSONObject countries = config.getJSONObject("countries");
                            // Only the country list under the first key is read and extended.
                            String key = countries.keys().next();
                            JSONArray countryArray = countries.getJSONArray(key);
                            // Highest ecpm in that list; it starts at 0, so an empty list or one
                            // with no positive ecpm gives 0.
                            double admobMax = 0.0;
                            JSONObject obj;
                            for (int i = 0; i < countryArray.length(); i++) {
                                obj = countryArray.getJSONObject(i);
                                double ecpm = obj.getDouble("ecpm");
                                if (ecpm > admobMax) {
                                    admobMax = ecpm;
                                }
                            }

                            // insert fb ecpm
                            double fbEcpm = admobMax * DGAdLoaderGroup.fbAdmobPercent;
                            obj = new JSONObject();
                            obj.put("platform", "facebook_0");
                            obj.put("ecpm", fbEcpm);
                            countryArray.put(obj);

                            // insert request sequence
                            JSONObject adIds = config.getJSONArray("strategies").getJSONObject(0).getJSONObject("ad_ids");
                            Iterator<String> it = adIds.keys();
                            while (it.hasNext()) {
                                String keyId = it.next();
                                JSONArray array = adIds.getJSONArray(keyId);
                                // The index goes right after position fbAdmobIndex, clamped to the
                                // array end. For a four-element array and fbAdmobIndex 1: min(1,
                                // 3) + 1 = 2, the elements at 3 and 2 shift to 4 and 3, and slot 2
                                // receives the index. With fbAdmobIndex 9 it lands at 4, the end,
                                // and an empty array gets it at 0.
                                int insertIndex = Math.min(DGAdLoaderGroup.fbAdmobIndex, array.length()-1);
                                insertIndex += 1;   // next to admob
                                for (int i = array.length(); i > insertIndex; --i) {
                                    array.put(i, array.get(i-1));
                                }
                                // countryArray.length() - 1 is the position of the entry appended
                                // above, so the request sequences refer to country entries by
                                // index.
                                array.put(insertIndex, countryArray.length()-1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Banner, Hbanner and Bbanner all use the banner placement class; later code
                    // tells them apart with getAdtype.
                    p = new DGAdBannerPlacement(placement);
                } else if (DGAdType.Hbanner == adtype) {
                    p = new DGAdBannerPlacement(placement);
                } else if (DGAdType.Bbanner == adtype) {
                    p = new DGAdBannerPlacement(placement);
                } else if (DGAdType.Interstitial == adtype) {
                    p = new DGAdInterstitialPlacement(placement);
                } else if (DGAdType.RewardedVideo == adtype) {
                    p = new DGAdRewardedVideoPlacement(placement);
                } else if (DGAdType.Native == adtype) {
                    p = new DGAdNativePlacement(placement);
                } else if (DGAdType.Splash == adtype) {
                    p = new DGAdSplashPlacement(placement);
                } else {
                    // Unknown types are logged and left out of mPlacements.
                    DGAdLog.e("unknown ad type=%s", adtype);
                }
                if (p != null) {
                    p.setListener(this);
                    lis.add(p);
                }
            }
            // Every built placement gets its queued token, possibly null, and its cache
            // enablement, where a missing enable entry means enabled.
            mPlacements = lis.toArray(new DGAdPlacement[lis.size()]);
            for (DGAdPlacement p : mPlacements) {
                String placement = p.getPlacement();
                String token = mTokens.get(placement);
                p.getTokens().set(token);
                Boolean enable = mEnableds.get(placement);
                if (enable != null && !enable) {
                    p.enableCache(false);
                } else {
                    p.enableCache(true);
                    if (mSaturations.containsKey(placement)) {
                        Long n = mSaturations.get(placement);
                        if (n != null) {
                            p.overridePlacementSaturation(n);
                        }
                    }
                }
                // Queued banner positions are replayed only for Banner and Hbanner placements.
                if (DGAdType.Banner == p.getAdtype() || DGAdType.Hbanner == p.getAdtype()) {
                    BannerPos pos = mVisibles.get(placement);
                    if (pos != null) {
                        showBanner(placement, pos.top, false, pos.anchor);
                    }
                }
            }
            // After the settings above, which enable every placement not disabled explicitly.
            if (mNoAd) {
                setNoAdDefault();
            }
        }
        // network
        Context ctx = DGAdUtils.getContext();
        // Monitoring starts even when no placement was built. The current status is applied at
        // once, so a launch without connectivity pauses every placement right away.
        DGAdNetwork.getInstance(ctx).registerListener(this);
        DGAdNetwork.getInstance(ctx).startMonitoring();
        onNetworkStatusDidChange(DGAdNetwork.getInstance(ctx).getNetworkInfo());

        if (mListener != null) {
            mListener.onAdMediationDidLaunch();
        }
        // If the app went to the background before launch, onPause skipped the timer, so it starts
        // here.
        if (mEnterbackground) {
            stopEnterBackgroundTimer();
            startEnterBackgroundTimer();
        }
    }

    /**
     * Forwards the adapter to every placement of its ad type on the UI thread; mPlacements is
     * checked again inside the runnable because the runnable may run later.
     */
    public void onCacheDidInsert(DGAdCacheDataBase cacheDataBase, final DGAdAdapter adapter) {
        if (mPlacements == null) {
            return;
        }
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                if (mPlacements == null) {
                    return;
                }
                for (DGAdPlacement p : mPlacements) {
                    if (p.getAdtype() == adapter.getAdType()) {
                        p.onAdapterCached(adapter);
                    }
                }
            }
        }, 0);
    }

    public void onCacheDidRemove(DGAdCacheDataBase cacheDataBase, final DGAdAdapter adapter) {
        if (mPlacements == null) {
            return;
        }
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                if (mPlacements == null) {
                    return;
                }
                for (DGAdPlacement p : mPlacements) {
                    if (p.getAdtype() == adapter.getAdType()) {
                        p.onAdapterRemoved(adapter);
                    }
                }
            }
        }, 0);
    }

    /**
     * Asks every placement except the caller whether it already has a request for this key.
     */
    public boolean hasRequest(DGAdPlacement placement, String key) {
        if (mPlacements == null) {
            return false;
        }
        for (DGAdPlacement p : mPlacements) {
            if (p != placement && p.hasRequest(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as hasRequest, but matches on ad type and platform; the calling placement is excluded.
     */
    public boolean hasRequestAd(DGAdPlacement placement, DGAdType adtype, DGAdPlatform platform) {
        if (mPlacements == null) {
            return false;
        }
        for (DGAdPlacement p : mPlacements) {
            if (p != placement && p.hasRequest(adtype, platform)) {
                return true;
            }
        }
        return false;
    }

    public void onPlacementClick(DGAdPlacement placement, DGAdInfo adinfo, Object owner) {
        DGAdLog.d("onPlacementClick:%s:%s", placement.getPlacement(), adinfo.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementClick(placement, adinfo, owner);
        }
    }

    public void onPlacementFilled(DGAdPlacement placement, DGAdInfo adinfo) {
        DGAdLog.d("onPlacementFilled:%s:%s", placement.getPlacement(), adinfo.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementFilled(placement, adinfo);
        }
    }

    public void onPlacementImpression(DGAdPlacement placement, DGAdInfo adinfo, Object owner) {
        DGAdLog.d("onPlacementImpression:%s:%s", placement.getPlacement(), adinfo.getPlatformId());
        debugToast("展示 %s,平台=%s,广告位=%s", adinfo.getAdType(), adinfo.getPlatform(), adinfo.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementImpression(placement, adinfo, owner);
        }
        // 全屏广告位展示后，解锁banner
        if (adinfo.getAdType().isFullScreenAd()) {
            unlockBanner();
        }
    }

    public void onBannerDidRefresh(DGAdPlacement placement, String owner) {
        DGAdLog.d("onBannerDidRefresh:%s:%s", placement.getPlacement(), owner);
        if (mListener != null) {
            mListener.onBannerDidRefresh(placement, owner);
        }
    }

    public void onBannerDidFailToRefresh(DGAdPlacement placement, String owner) {
        DGAdLog.d("onBannerDidFailToRefresh:%s", placement.getPlacement());
        if (mListener != null) {
            mListener.onBannerDidFailToRefresh(placement, owner);
        }
    }

    public void onPlacementDismissed(DGAdPlacement placement, DGAdInfo adinfo) {
        DGAdLog.d("onPlacementDismissed:%s:%s", placement.getPlacement(), adinfo.getPlatformId());
        debugToast("关闭 %s,平台=%s,广告位=%s", adinfo.getAdType(), adinfo.getPlatform(), adinfo.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementDismissed(placement, adinfo);
        }
    }

    public void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo adinfo) {
        DGAdLog.d("onPlacementFailedToShow:%s:%s", placement.getPlacement(), adinfo.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementFailedToShow(placement, adinfo);
        }
    }

    public void onRewardedAdPlayCompleted(DGAdPlacement placement, DGAdInfo adinfo) {
        DGAdLog.d("onRewardedAdPlayCompleted:%s:%s", placement.getPlacement(), adinfo.getPlatformId());
        debugToast("收到视频奖励:平台=%s,广告位=%s", adinfo.getPlatform(), adinfo.getPlatformId());
        if (mListener != null) {
            mListener.onRewardedAdPlayCompleted(placement, adinfo);
        }
    }

    public void onRewardedAdDidFailToPlay(DGAdPlacement placement, DGAdInfo adinfo) {
        DGAdLog.d("onRewardedAdDidFailToPlay:%s:%s", placement.getPlacement(), adinfo.getPlatformId());
        debugToast("奖励视频播放失败:平台=%s,广告位=%s", adinfo.getPlatform(), adinfo.getPlatformId());
        if (mListener != null) {
            mListener.onRewardedAdDidFailToPlay(placement, adinfo);
        }
    }

    /**
     * The first placement of the event's type that returns a non-null result claims the event;
     * later placements of that type are not asked.
     */
    public boolean onAdDidLoadEvent(DGAdEvent event) {
        if (mPlacements == null) {
            return false;
        }
        for (DGAdPlacement p : mPlacements) {
            if (p.getAdtype() == event.getAdType()) {
                if (p.onAdDidLoadEvent(event) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When connected, placements resume unless the app is in the background; when disconnected,
     * they pause, even in the background.
     */
    public void onNetworkStatusDidChange(NetworkInfo info) {
        if (info != null && info.isConnected()) {
            if (!mEnterbackground) {
                resume();
            }
        } else {
            pause();
        }
    }

    /**
     * Creates a timer only when none is pending, so callers stop it first to restart the full
     * minute. When it fires, it clears the field before pausing, which lets a later start create a
     * new timer.
     */
    private void startEnterBackgroundTimer() {
        if (mEnterbackgroundTimer == null) {
            mEnterbackgroundTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    mEnterbackgroundTimer = null;
                    pause();
                }
            }, EnterBackgroundDelay, false);
            mEnterbackgroundTimer.scheduleNow();
        }
    }

    /**
     * Invalidating and clearing the field lets startEnterBackgroundTimer create a fresh timer next
     * time.
     */
    private void stopEnterBackgroundTimer() {
        if (mEnterbackgroundTimer != null) {
            mEnterbackgroundTimer.invalidate();
            mEnterbackgroundTimer = null;
        }
    }

    /**
     * Top flag and anchor queued by showBanner before the banner placement exists.
     */
    static class BannerPos {
        public BannerPos(boolean t, DGAdAnchor a) {
            top = t;
            anchor = a;
        }

        public boolean top;
        public DGAdAnchor anchor;
    }

    /**
     * Host callbacks. Each forward in this class checks for a null listener, so setting one is
     * optional.
     */
    public interface DGAdMediationManagerListener {
        // launched
        void onAdMediationDidLaunch();

        void onPlacementFilled(DGAdPlacement placement, DGAdInfo adinfo);

        // display
        void onPlacementImpression(DGAdPlacement placement, DGAdInfo adinfo, Object owner);

        void onPlacementClick(DGAdPlacement placement, DGAdInfo adinfo, Object owner);

        void onBannerDidRefresh(DGAdPlacement placement, String owner);

        void onBannerDidFailToRefresh(DGAdPlacement placement, String owner);

        // dismiss
        void onPlacementDismissed(DGAdPlacement placement, DGAdInfo adinfo);

        void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo adinfo);

        // 激励视频奖励
        void onRewardedAdPlayCompleted(DGAdPlacement placement, DGAdInfo adinfo);

        void onRewardedAdDidFailToPlay(DGAdPlacement placement, DGAdInfo adinfo);
    }
}
