/*
 * A single shared object sits between the game and the ad mediation manager. Each show or check
 * call resolves a placement through placement(), and remembers in mSources the game's source name
 * for it. The mediation's fill, impression, click and dismissal callbacks turn the placement back
 * into that source before calling ADSupportListener. Full-screen shows pause the banner, the
 * native ad and the Bbanner through shared shown and paused flags, and the resume methods undo
 * those pauses. A banner asked for before the mediation launches is stored and shown again at
 * launch.
 */
package com.tinypiece.android.common.support;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bigc.solitaire.spider.R;
import com.cocos2d.melteno.template.NativeHelper;
import com.degoo.diguogameshow.MeltenoGameShow;
import com.degoo.diguogameshow.MeltenoGameShowDelegate;
import com.engin.UnityMessenger;
import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.DGChartboostUtils;
import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.placement.DGAdNativePlacement;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;
import com.melteno.billing.UnityIap;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The app's side of its ads: it runs the mediation over the game's view, shows each kind of ad
 * when the game asks, turns the mediation's events into the game's (ADSupportListener) and the
 * paid ones into revenue events (AdSupportListenerEx), and also serves the house ads, the
 * Tapjoy offerwall, and the exit and pause dialogs that carry a native ad. The game asks by
 * its own names ("sources"); each kind of ad is served by the config's first built placement of
 * its type, unless the source names a placement of that type.
 */
public class ADSupport implements DGAdMediationManager.DGAdMediationManagerListener {
    /**
     * Application meta-data key whose value loadEcpm passes to Tapjoy.connect as the SDK key.
     */
    static final String TAPJOY_KEY_META_DATA_KEY = "Tapjoy_SDK_Key";

    /**
     * Created lazily by getInstance and never reset, so every field here outlives any one
     * activity.
     */
    private static ADSupport sInstance;

    /**
     * Replaced by each Activity given to getInstance; activity() casts it, so the lifecycle and
     * show methods need an Activity here.
     */
    private Context mContext;
    /**
     * Posts the timed end of an Hbanner; setGameHandle can swap it for the game's own handler.
     */
    private Handler mGameHandler = new Handler(Looper.getMainLooper());
    private RelativeLayout mBannerLayout;
    private ADSupportListener mListener;
    private AdSupportListenerEx mAdListener;
    /**
     * When true, showBanner and resumeADBanner also show the house banner in mBannerLayout.
     */
    private boolean mAutoSpreadBanner = false;
    /**
     * Set through setSuspend and consumed once by the next onResume, whether or not a splash ad is
     * then shown.
     */
    private boolean mSuspended = false;
    /**
     * True from the show of an interstitial, splash or rewarded video until onFullScreenEnd; while
     * true, onResume shows no splash.
     */
    private boolean mFullScreenShowing = false;
    /**
     * Maps a placement name to the game source given at its last show, so that callbacks report
     * the game's name; a placement never shown through a source reports its own name.
     */
    private final Map<String, String> mSources = new HashMap<>();

    /**
     * Holds {showTime, isHBanner, autoFresh, gravity} boxed as Float, Boolean, Boolean and
     * Integer; onAdMediationDidLaunch casts them back in that order, so the order and types must
     * stay as they are.
     */
    private Object[] mBannerRequest;
    /**
     * Placement last passed to showBanner. It is null when no banner placement was built or after
     * hideBanners, and pause and resume then do nothing.
     */
    private String mBannerShown;
    private boolean mBannerPaused = false;
    /**
     * Pending task that swaps a timed Hbanner back to a plain banner; showBanner removes it, so an
     * old timeout cannot override a newer request.
     */
    private Runnable mHbannerEnd;
    /**
     * Placement of the Bbanner last shown or resumed; a silent hideBbanner sets it to null, and
     * pauseBbanner and resumeBbanner then do nothing.
     */
    private String mBbannerShown;
    private boolean mBbannerPaused = false;
    /**
     * True after showNativeAd found a native placement, and false after hideNativeAd;
     * pauseNativeAd and resumeNativeAd act only while it is true.
     */
    private boolean mNativeShown = false;
    private boolean mNativePaused = false;
    /**
     * Set by setNativeAdRect and handed to the mediation at each later showNativeAd.
     */
    private RelativeLayout.LayoutParams mNativeParams;
    /**
     * Set by setRewardedVideoToken and attached to every rewarded video shown, until it is set
     * again.
     */
    private String mVideoToken;
    /**
     * Non-null while the showNativeAdX dialog is open; onBackPressed dismisses it before doing
     * anything else.
     */
    private Dialog mPauseDialog;
    /**
     * Non-null from the show of the exit dialog until its dismissal, which keeps a second exit
     * dialog from opening.
     */
    private Dialog mExitDialog;
    private boolean mExitDialogPaused = false;
    /**
     * The Tapjoy offerwall placement; it is replaced by a fresh request after each dismissal.
     */
    private TJPlacement mOfferwall;

    /**
     * One paid ad event: its network, its eCPM price and currency, and whether it was a rewarded
     * ad.
     */
    public static class AdInfo {
        private final String mPlatform;
        private final double mPrice;
        private final String mCurrency;
        /**
         * Taken from the placement's ad type by adInfo, not from the network.
         */
        private final boolean mRewarded;

        public AdInfo(String platform, double price, String currency, boolean rewarded) {
            mPlatform = platform;
            mPrice = price;
            mCurrency = currency;
            mRewarded = rewarded;
        }

        public String getPlatform() {
            return mPlatform;
        }

        public double getPrice() {
            return mPrice;
        }

        public String getCurrency() {
            return mCurrency;
        }

        public boolean isRewardedAd() {
            return mRewarded;
        }
    }

    /**
     * The latest activity passed in is the one ads are shown over.
     */
    public static synchronized ADSupport getInstance(Context context) {
        // Because the method is synchronized, concurrent first calls still create just one
        // instance.
        if (sInstance == null) {
            sInstance = new ADSupport();
        }
        // Any Activity replaces the held context, while a non-Activity context is kept only when
        // nothing is held yet. An application context therefore never displaces an Activity.
        if (context instanceof Activity || sInstance.mContext == null) {
            sInstance.mContext = context;
        }
        return sInstance;
    }

    /**
     * Looked up on every call rather than cached in a field.
     */
    private DGAdMediationManager manager() {
        return DGAdMediationManager.getInstance();
    }

    /**
     * The cast throws ClassCastException when only a non-Activity context was ever passed to
     * getInstance.
     */
    private Activity activity() {
        return (Activity) mContext;
    }

    /**
     * The placement serving ads of this type: the one named, when it has the type, else the
     * config's first of the type that the mediation built.
     */
    private String placement(DGAdType type, String name) {
        // The name may be a game source that is not a placement at all; getPlacement then gives
        // null and the type lookup below is used instead. For example,
        // showGameInterstitialAd("level_end") with no placement of that name gets the first built
        // Interstitial.
        DGAdPlacement named = name != null ? manager().getPlacement(name) : null;
        // A named placement of another type is ignored, such as a Banner name passed for an
        // Interstitial.
        if (named != null && named.getAdtype() == type) {
            return name;
        }
        // Config order decides, and placements listed in the config but not built by the mediation
        // are skipped.
        for (String placement : DGAdConfig.getInstance().getPlacements()) {
            if (DGAdConfig.getAdType(placement) == type && manager().getPlacement(placement) != null) {
                return placement;
            }
        }
        // With no built placement of the type, the callers pass this null on to the manager or
        // into mSources.
        return null;
    }

    private String source(DGAdPlacement placement) {
        String source = mSources.get(placement.getPlacement());
        // A missing or empty source falls back to the placement name. For example, an interstitial
        // shown by showAdWithPlatforms stored its own name, so its events report that name.
        return source != null && !source.isEmpty() ? source : placement.getPlacement();
    }

    public void setGameHandle(Handler handler) {
        mGameHandler = handler;
    }

    /**
     * House banners go in this layout; mediation ads in the layout that holds it.
     */
    public void setBannerContentLayout(RelativeLayout layout) {
        // Kept for MeltenoGameShow.showBanner, so it must be set before any banner shows while
        // auto-spread is on.
        mBannerLayout = layout;
        ViewParent parent = layout.getParent();
        // The mediation draws in the layout's parent, so its banners sit beside the house banner
        // layout rather than inside it; with no View parent the layout itself is used.
        manager().setContentView(parent instanceof View ? (View) parent : layout);
    }

    public void setADSupportListener(ADSupportListener listener) {
        mListener = listener;
    }

    public void setAdListener(AdSupportListenerEx listener) {
        mAdListener = listener;
    }

    public void loadMeltenoGameShow(MeltenoGameShowDelegate delegate) {
        MeltenoGameShow.init(mContext, delegate);
    }

    /**
     * House banners show with the banners.
     */
    public void setAutoSpreadBanner(boolean autoSpread) {
        mAutoSpreadBanner = autoSpread;
    }

    /**
     * Starts the mediation, Chartboost and the offerwall.
     */
    public void loadEcpm() {
        // The listener is registered before the mediation starts, so onAdMediationDidLaunch can
        // replay a stored banner request.
        manager().setListener(this);
        manager().onCreate(activity(), null);
        DGChartboostUtils.getInstance().start(activity());
        // Only the amount reaches the game; the currency name is dropped.
        Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
            @Override
            public void onEarnedCurrency(String currencyName, int amount) {
                if (mListener != null) {
                    mListener.addTapjoyCurrency(amount);
                }
            }
        });
        // The offerwall is requested only once connect succeeds. A failed connect is logged and
        // never retried here, so hasTapjoyRewards then stays false.
        Tapjoy.connect(mContext.getApplicationContext(), DGAdUtils.getMetaData(mContext, TAPJOY_KEY_META_DATA_KEY),
                new Hashtable<String, Object>(), new TJConnectListener() {
                    @Override
                    public void onConnectSuccess() {
                        requestOfferwall();
                    }

                    @Override
                    public void onConnectFailure() {
                        DGAdLog.e("Tapjoy connect failed");
                    }
                });
    }

    // Banners

    /**
     * Shows the banner (or the Hbanner, for showTime seconds when given) at the top or bottom
     * edge the gravity names, and returns its height in pixels; 0 when ads are removed. A request
     * before the mediation has launched is carried out at its launch.
     */
    public float showBanner(final float showTime, boolean isHBanner, final boolean autoFresh, final int gravity, String introInfo, String logoURL) {
        // Cancels a pending Hbanner timeout, so it cannot replace the banner asked for now.
        if (mHbannerEnd != null) {
            mGameHandler.removeCallbacks(mHbannerEnd);
            mHbannerEnd = null;
        }
        // While UnityIap.isIAPNoAD() is true, the request is forgotten so that launch does not
        // replay it, both banner types are hidden, and the height is 0.
        if (UnityIap.isIAPNoAD()) {
            mBannerRequest = null;
            hideBanners();
            return 0;
        }
        // Stored before the lookup, so a call made before the mediation has built any placement is
        // replayed at launch.
        mBannerRequest = new Object[]{showTime, isHBanner, autoFresh, gravity};
        String name = placement(isHBanner ? DGAdType.Hbanner : DGAdType.Banner, null);
        // Only one of Banner and Hbanner is shown at a time, so the other type is hidden first.
        String other = placement(isHBanner ? DGAdType.Banner : DGAdType.Hbanner, null);
        if (other != null) {
            manager().hidePlacement(other);
        }
        if (name != null) {
            DGAdPlacement placement = manager().getPlacement(name);
            if (placement != null) {
                placement.setAutoRefresh(autoFresh);
            }
            // The vertical bits of the gravity choose the edge. Gravity.TOP |
            // Gravity.CENTER_HORIZONTAL gives the top, while Gravity.BOTTOM, CENTER_VERTICAL or no
            // vertical bits give the bottom.
            manager().showBanner(name, (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP, true);
        }
        // This may be null when no placement of the type was built, and onAdMediationDidLaunch
        // replays the request in that case.
        mBannerShown = name;
        mBannerPaused = false;
        if (mAutoSpreadBanner) {
            MeltenoGameShow.showBanner(mBannerLayout, name);
        }
        // A timed Hbanner is replaced by a plain banner with showTime 0, keeping autoFresh and
        // gravity. For example, a showTime of 1.5 posts the swap 1500 ms later.
        if (isHBanner && showTime > 0) {
            mHbannerEnd = new Runnable() {
                @Override
                public void run() {
                    mHbannerEnd = null;
                    showBanner(0, false, autoFresh, gravity, null, null);
                }
            };
            mGameHandler.postDelayed(mHbannerEnd, (long) (showTime * 1000));
        }
        // The banner size's y is scaled by the display density, so y 50 at density 3 gives 150.
        // The height is returned even when no placement was found.
        return DGAdBannerView.getBannerSize().y * mContext.getResources().getDisplayMetrics().density;
    }

    private void hideBanners() {
        // Both types are hidden whichever one was shown, and the house banner is hidden by the
        // last shown name.
        for (DGAdType type : new DGAdType[]{DGAdType.Banner, DGAdType.Hbanner}) {
            String name = placement(type, null);
            if (name != null) {
                manager().hidePlacement(name);
            }
        }
        MeltenoGameShow.hideBanner(mBannerShown);
        mBannerShown = null;
    }

    public void pauseADBanner() {
        // The paused flag makes repeated pauses harmless, and it lets resumeADBanner undo only a
        // real pause.
        if (mBannerShown != null && !mBannerPaused) {
            mBannerPaused = true;
            manager().hidePlacement(mBannerShown);
            MeltenoGameShow.hideBanner(mBannerShown);
        }
    }

    public void resumeADBanner() {
        if (mBannerShown != null && mBannerPaused) {
            mBannerPaused = false;
            manager().showPlacement(mBannerShown, true);
            // The house banner comes back only under auto-spread, as in showBanner.
            if (mAutoSpreadBanner) {
                MeltenoGameShow.showBanner(mBannerLayout, mBannerShown);
            }
        }
    }

    // Full-screen ads

    /**
     * The banners, native ad and Bbanner make way; the game's interstitial and splash callbacks
     * bring them back.
     */
    private void makeWayForFullScreen(String name, String source) {
        // The source is recorded before the show, so the impression and dismissal events carry the
        // game's name.
        mSources.put(name, source);
        mFullScreenShowing = true;
        // Each of these pauses does nothing for a surface that is not showing.
        pauseADBanner();
        pauseNativeAd();
        pauseBbanner();
    }

    public boolean showGameInterstitialAd(String placement, String options) {
        String name = placement(DGAdType.Interstitial, placement);
        // Returns false with nothing paused when no ad is cached, so the game keeps its banners.
        if (!manager().hasCached(name)) {
            return false;
        }
        // The caller's placement string serves both as the preferred placement name and as the
        // source reported back.
        makeWayForFullScreen(name, placement);
        manager().showPlacement(name);
        return true;
    }

    public boolean isGameInterstitialAdReady(String placement) {
        return manager().hasCached(placement(DGAdType.Interstitial, placement));
    }

    /**
     * "admob,fyber" (DGAdPlatform names, any case, separated by commas, bars or spaces) as a
     * platform mask.
     */
    private static long platformMask(String platforms) {
        long mask = 0;
        if (platforms != null) {
            // Splits on runs of commas, bars and whitespace. Tokens that match no DGAdPlatform
            // name add nothing, so a null or wholly unknown list gives a mask of 0, and a leading
            // separator's empty token is skipped.
            for (String name : platforms.split("[,|\\s]+")) {
                for (DGAdPlatform platform : DGAdPlatform.values()) {
                    if (platform.name().equalsIgnoreCase(name)) {
                        // Every matching platform's value is ORed in, so "a,b" gives the two bits
                        // combined and a repeated name adds nothing.
                        mask |= platform.getValue();
                    }
                }
            }
        }
        return mask;
    }

    /**
     * Whether the interstitial has an ad of these platforms cached; cached ads are shown at
     * once, so the timeout does not come into it.
     */
    public boolean hasAdWithPlatforms(String platforms, long timeout) {
        return manager().hasCacheByPlatforms(placement(DGAdType.Interstitial, null), platformMask(platforms));
    }

    public boolean showAdWithPlatforms(String token, String platforms, long timeout) {
        String name = placement(DGAdType.Interstitial, null);
        long mask = platformMask(platforms);
        if (!manager().hasCacheByPlatforms(name, mask)) {
            return false;
        }
        // The token is attached to the placement before the show.
        manager().setToken(name, token);
        // The source is the placement's own name, so its events report that name.
        makeWayForFullScreen(name, name);
        manager().showPlacementByPlatforms(name, mask);
        return true;
    }

    public boolean showRewardedGameInterstitialAd() {
        String name = placement(DGAdType.RewardedInterstitial, null);
        if (!manager().hasCached(name)) {
            return false;
        }
        // Unlike showGameInterstitialAd, this leaves the banners, the native ad and
        // mFullScreenShowing as they are.
        mSources.put(name, name);
        manager().showPlacement(name);
        return true;
    }

    public boolean isGameRewardedInterstitialAdReady() {
        return manager().hasCached(placement(DGAdType.RewardedInterstitial, null));
    }

    public boolean isRewardVideoReady() {
        return manager().hasCached(placement(DGAdType.RewardedVideo, null));
    }

    /**
     * Rewarded videos leave the other ads as they are.
     */
    public void showRewardVideo() {
        String name = placement(DGAdType.RewardedVideo, null);
        // mVideoToken may be null when setRewardedVideoToken was never called.
        manager().setToken(name, mVideoToken);
        // Set without pausing anything, so only the splash in onResume is held back.
        mFullScreenShowing = true;
        manager().showPlacement(name);
    }

    /**
     * Goes with the next rewarded video shown.
     */
    public void setRewardedVideoToken(String token) {
        mVideoToken = token;
    }

    // Native ads

    public boolean hasNativeAd() {
        return manager().hasCached(placement(DGAdType.Native, null));
    }

    public boolean hasAdmobNativeAd() {
        // True only for a cached native ad from the Adsense platform bit.
        return manager().hasCacheByPlatforms(placement(DGAdType.Native, null), DGAdPlatform.Adsense.getValue());
    }

    /**
     * Where the native ad goes, in pixels of the ad layout; it applies from the next show.
     */
    public void setNativeAdRect(float x, float y, float width, float height, boolean apply) {
        // The float values are truncated toward zero, so an x of 10.7 becomes a left margin of 10.
        mNativeParams = new RelativeLayout.LayoutParams((int) width, (int) height);
        mNativeParams.leftMargin = (int) x;
        mNativeParams.topMargin = (int) y;
    }

    public void showNativeAd(String placement, String options) {
        if (UnityIap.isIAPNoAD()) {
            return;
        }
        String name = placement(DGAdType.Native, placement);
        mSources.put(name, placement);
        if (mNativeParams != null) {
            // Applied before the show so that this show already uses the new rectangle.
            manager().setNativeLayoutParams(name, mNativeParams);
        }
        manager().showPlacement(name, false);
        // Stays false when no native placement exists, which keeps pause and resume from acting.
        mNativeShown = name != null;
        mNativePaused = false;
    }

    public void hideNativeAd(boolean silentClose) {
        // The native placement of the type is hidden whatever source showed it.
        manager().hidePlacement(placement(DGAdType.Native, null));
        mNativeShown = false;
    }

    public void pauseNativeAd() {
        if (mNativeShown && !mNativePaused) {
            mNativePaused = true;
            manager().hidePlacement(placement(DGAdType.Native, null));
        }
    }

    public void resumeNativeAd() {
        if (mNativeShown && mNativePaused) {
            mNativePaused = false;
            manager().showPlacement(placement(DGAdType.Native, null), true);
        }
    }

    /**
     * Unlike the no-argument resume, this shows the ad while shown even if it was not paused, and
     * it records the new source first.
     */
    public void resumeNativeAd(String source) {
        String name = placement(DGAdType.Native, null);
        if (name != null) {
            mSources.put(name, source);
        }
        if (mNativeShown) {
            mNativePaused = false;
            manager().showPlacement(name, true);
        }
    }

    /**
     * Brings the shown native ad in: fading in, or sliding up by its height.
     */
    public void doPresentAnimation(NativeHelper.NativeAnimation animation, long duration) {
        DGAdPlacement placement = manager().getPlacement(placement(DGAdType.Native, null));
        // Does nothing when no native placement was built or it is not a DGAdNativePlacement.
        if (!(placement instanceof DGAdNativePlacement)) {
            return;
        }
        View content = ((DGAdNativePlacement) placement).getContentLayout();
        // A slide starts below at the layout height, so a height of 300 animates translationY from
        // 300 to 0.
        ObjectAnimator animator = animation == NativeHelper.NativeAnimation.FadeIn
                ? ObjectAnimator.ofFloat(content, "alpha", 0f, 1f)
                : ObjectAnimator.ofFloat(content, "translationY", content.getLayoutParams().height, 0f);
        animator.setDuration(duration).start();
    }

    public boolean hasNativeAdX() {
        return hasNativeAd();
    }

    /**
     * Both dialogs build the ad view through this same create, prepare and render sequence.
     */
    private View nativeView(DGAdNativeAd nativeAd, ViewGroup parent) {
        View view = nativeAd.createAdView(mContext, parent);
        nativeAd.prepare(view);
        nativeAd.renderAdView(view);
        return view;
    }

    /**
     * Shows a native ad full screen in the pause dialog: at the top (0), in the middle (1) or at
     * the bottom (2), with a close button. With no native ad cached the listener is told the
     * pause dialog closed.
     */
    public void showNativeAdX(String source, String options, int position) {
        String name = placement(DGAdType.Native, null);
        final DGAdNativeAdapter adapter = manager().getNativeAd(name);
        // With no ad, the game still hears that the pause dialog closed, so a game waiting for
        // that close can go on.
        if (adapter == null || adapter.getNativeAd() == null) {
            if (mListener != null) {
                mListener.onPauseDialogDidClose();
            }
            return;
        }
        mSources.put(name, source);
        // A translucent, title-less theme, so the game stays visible around the ad.
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout frame = new FrameLayout(mContext);
        // Any position other than 0 or 1, such as 5, puts the ad at the bottom.
        int gravity = position == 0 ? Gravity.TOP : position == 1 ? Gravity.CENTER : Gravity.BOTTOM;
        frame.addView(nativeView(adapter.getNativeAd(), frame),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        Button close = new Button(mContext);
        close.setText(R.string.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        dialog.setContentView(frame);
        // Every way out (the close button, the back key via onBackPressed, or onDestroy) runs
        // this, which clears the reference, frees the ad and tells the game.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                mPauseDialog = null;
                // The adapter is freed once its dialog is gone, so a later dialog fetches a fresh
                // ad from the manager.
                DGAdNativePlacement.destroyNativeAd(adapter);
                if (mListener != null) {
                    mListener.onPauseDialogDidClose();
                }
            }
        });
        // Set before show so that a back press during the dialog reaches it.
        mPauseDialog = dialog;
        dialog.show();
        if (mListener != null) {
            mListener.onPauseDialogDidShow();
        }
    }

    // Exit dialog and back key

    /**
     * The back key closes the pause dialog, then goes to the networks; otherwise, when a native
     * ad is cached and ads are not removed, it opens the exit dialog with that ad. True when the
     * key was used.
     */
    public boolean onBackPressed() {
        if (mPauseDialog != null) {
            // The dialog closes first, and the key does not reach the networks or the exit dialog.
            mPauseDialog.dismiss();
            return true;
        }
        // A network that uses the key (for example to close its own screen) stops the exit dialog
        // from opening.
        if (manager().onBackPressed(activity())) {
            return true;
        }
        return showExitDialog();
    }

    private boolean showExitDialog() {
        // Returning false leaves the back key to the caller while paused, already open or while
        // UnityIap.isIAPNoAD() is true.
        if (mExitDialogPaused || mExitDialog != null || UnityIap.isIAPNoAD()) {
            return false;
        }
        String name = placement(DGAdType.Native, null);
        final DGAdNativeAdapter adapter = manager().getNativeAd(name);
        if (adapter == null || adapter.getNativeAd() == null) {
            return false;
        }
        mSources.put(name, name);
        // The banners, the native ad and the Bbanner are paused behind the dialog, as for a
        // full-screen ad.
        pauseADBanner();
        pauseNativeAd();
        pauseBbanner();
        FrameLayout frame = new FrameLayout(mContext);
        frame.addView(nativeView(adapter.getNativeAd(), frame));
        mExitDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dlg_exit_title)
                .setView(frame)
                .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UnityMessenger.onAppQuit();
                    }
                })
                .setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling runs the cancel listener and then the dismiss listener, so
                        // the game hears onExitDialogDidCancel and the ad is freed.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mListener != null) {
                            mListener.onExitDialogDidCancel();
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Cleared so that the next back press can open a new exit dialog.
                        mExitDialog = null;
                        DGAdNativePlacement.destroyNativeAd(adapter);
                    }
                })
                .show();
        return true;
    }

    /**
     * The exit dialog is hidden and not opened until resumed.
     */
    public void pauseExitDialog() {
        // The dialog is hidden rather than dismissed, so it and its native ad are kept and
        // resumeExitDialog can show the same dialog again.
        mExitDialogPaused = true;
        if (mExitDialog != null) {
            mExitDialog.hide();
        }
    }

    public void resumeExitDialog() {
        mExitDialogPaused = false;
        if (mExitDialog != null) {
            mExitDialog.show();
        }
    }

    // Tapjoy

    private void requestOfferwall() {
        // Each dismissal requests fresh content, so the offerwall can become ready again for the
        // next show.
        mOfferwall = Tapjoy.getPlacement("offerwall", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {
            }

            @Override
            public void onRequestFailure(TJPlacement placement, TJError error) {
                DGAdLog.e("Tapjoy offerwall: %s", error.message);
            }

            @Override
            public void onContentReady(TJPlacement placement) {
                if (mListener != null) {
                    mListener.tapjoyContentIsReady();
                }
            }

            @Override
            public void onContentShow(TJPlacement placement) {
            }

            @Override
            public void onContentDismiss(TJPlacement placement) {
                requestOfferwall();
            }
        });
        mOfferwall.requestContent();
    }

    public boolean hasTapjoyRewards() {
        // False until the first request's content is ready, and again after each dismissal until
        // the new request's content is ready.
        return mOfferwall != null && mOfferwall.isContentReady();
    }

    public void showTapjoyRewards() {
        if (hasTapjoyRewards()) {
            mOfferwall.showContent();
        }
    }

    // Bbanner

    public boolean hasBbanner(String source) {
        // The source is not used; this checks the first built Bbanner placement.
        return manager().hasCached(placement(DGAdType.Bbanner, null));
    }

    public void showBbanner(String name, String source, Rect rect, boolean isBigBanner) {
        if (UnityIap.isIAPNoAD()) {
            return;
        }
        // The name is preferred when it is a Bbanner placement, and the source is recorded for its
        // events.
        String placement = placement(DGAdType.Bbanner, name);
        mSources.put(placement, source);
        manager().showBbanner(placement, rect, false);
        mBbannerShown = placement;
        mBbannerPaused = false;
    }

    /**
     * A silent close also drops the ad; otherwise it stays for a later resume.
     */
    public void hideBbanner(String source, boolean silentClose) {
        // Hides the resolved Bbanner placement rather than mBbannerShown; only a silent close
        // forgets the shown one.
        manager().hideBbanner(placement(DGAdType.Bbanner, null), silentClose);
        if (silentClose) {
            mBbannerShown = null;
        }
    }

    /**
     * Shows the Bbanner again with placement as its newest token.
     */
    public void resumeBbanner(String source, String placement) {
        // The first built Bbanner placement is used, and the second argument goes to the manager
        // unchanged.
        String name = placement(DGAdType.Bbanner, null);
        mSources.put(name, source);
        manager().resumeBbanner(name, placement);
        mBbannerShown = name;
        mBbannerPaused = false;
    }

    public void pauseBbanner() {
        // Pause and resume mirror the banner pair, and the pause keeps the ad (silentClose false).
        if (mBbannerShown != null && !mBbannerPaused) {
            mBbannerPaused = true;
            manager().hideBbanner(mBbannerShown, false);
        }
    }

    public void resumeBbanner() {
        if (mBbannerShown != null && mBbannerPaused) {
            mBbannerPaused = false;
            manager().resumeBbanner(mBbannerShown);
        }
    }

    // House ads

    public boolean hasMeltenoInterstitial() {
        return MeltenoGameShow.hasInterstitial();
    }

    public void showMeltenoInterstitial(String source) {
        MeltenoGameShow.showInterstitial(source);
    }

    // Lifecycle

    public void onStart() {
        manager().onStart(activity());
    }

    /**
     * No ad surface depends on the intent.
     */
    public void onNewIntent(Intent intent) {
    }

    public void onDestroy() {
        if (mPauseDialog != null) {
            mPauseDialog.dismiss();
        }
        if (mExitDialog != null) {
            mExitDialog.dismiss();
        }
        // The dialogs are dismissed first, so their listeners free their native ads before the
        // manager is torn down.
        manager().onDestroy(activity());
    }

    public void onPause() {
        manager().onPause(activity());
    }

    /**
     * Set when the game goes to the background: coming back shows the splash ad.
     */
    public void setSuspend(boolean suspend) {
        mSuspended = suspend;
    }

    /**
     * Coming back from the background shows a cached splash ad, unless a full-screen ad is
     * showing or ads are removed.
     */
    public void onResume() {
        manager().onResume(activity());
        // The flag is cleared even when no splash is shown, so one suspend gives at most one
        // splash attempt.
        if (mSuspended) {
            mSuspended = false;
            String splash = placement(DGAdType.Splash, null);
            if (!mFullScreenShowing && !UnityIap.isIAPNoAD() && manager().hasCached(splash)) {
                // The splash pauses the other surfaces and marks a full-screen ad showing, as an
                // interstitial does.
                makeWayForFullScreen(splash, splash);
                manager().showPlacement(splash);
            }
        }
    }

    public void onStop() {
        manager().onStop(activity());
    }

    public void onRestart() {
        manager().onRestart(activity());
    }

    /**
     * No ad surface waits for an activity result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // The mediation's events

    private AdInfo adInfo(DGAdPlacement placement, DGAdInfo info) {
        // The currency is always "USD", and the platform is reported by its enum name.
        return new AdInfo(info.getPlatform().name(), info.getPrice(), "USD", placement.getAdtype().isRewardedAd());
    }

    @Override
    public void onAdMediationDidLaunch() {
        if (mListener != null) {
            mListener.onAdMediationDidLaunch();
        }
        // mBannerShown is null when the stored request came before launch and found no placement,
        // so the banner is shown again now. The boxed values are cast back in the order showBanner
        // stored them.
        if (mBannerRequest != null && mBannerShown == null) {
            showBanner((Float) mBannerRequest[0], (Boolean) mBannerRequest[1], (Boolean) mBannerRequest[2], (Integer) mBannerRequest[3], null, null);
        }
    }

    @Override
    public void onPlacementFilled(DGAdPlacement placement, DGAdInfo info) {
        // Fill events go only to mListener; nothing is reported as revenue here.
        if (mListener == null) {
            return;
        }
        String source = source(placement);
        // The game gets the platform id string, while the revenue listener gets the ad unit id.
        String network = info.getPlatformId();
        switch (placement.getAdtype()) {
            case Banner:
            case Hbanner:
                mListener.onBannerDidLoad(source, network);
                break;
            case Bbanner:
                mListener.onBbannerDidLoad(source, network);
                break;
            case Interstitial:
                mListener.onInterstitialDidLoad(source, network);
                break;
            case RewardedVideo:
            case RewardedInterstitial:
                mListener.onRewardedAdDidLoad(source, network);
                break;
            case Native:
                mListener.onNativeDidLoad(source, network);
                break;
            case Splash:
                mListener.onSplashAdDidLoad(source, network);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlacementImpression(DGAdPlacement placement, DGAdInfo info, Object owner) {
        if (mListener != null) {
            String source = source(placement);
            String network = info.getPlatformId();
            switch (placement.getAdtype()) {
                case Banner:
                case Hbanner:
                    mListener.onBannerDidShow(source, network);
                    break;
                case Bbanner:
                    mListener.onBbannerDidShow(source, network);
                    break;
                case Interstitial:
                    mListener.onInterstitialDidShow(source, network);
                    break;
                case RewardedVideo:
                case RewardedInterstitial:
                    mListener.onRewardedAdDidShow(source, network);
                    break;
                case Native:
                    mListener.onNativeDidShow(source, network);
                    break;
                case Splash:
                    mListener.onSplashAdDidShow(source, network);
                    break;
                default:
                    break;
            }
        }
        // Every impression, of any type, is also reported with its price for revenue tracking.
        if (mAdListener != null) {
            mAdListener.onAdImpression(info.getAdUnitId(), adInfo(placement, info));
        }
    }

    @Override
    public void onPlacementClick(DGAdPlacement placement, DGAdInfo info, Object owner) {
        if (mListener != null) {
            String source = source(placement);
            String network = info.getPlatformId();
            switch (placement.getAdtype()) {
                case Banner:
                case Hbanner:
                    mListener.onBannerDidClick(source, network);
                    break;
                case Bbanner:
                    mListener.onBbannerDidClick(source, network);
                    break;
                case Interstitial:
                    mListener.onInterstitialDidClick(source, network);
                    break;
                case RewardedVideo:
                case RewardedInterstitial:
                    mListener.onRewardedAdDidClick(source, network);
                    break;
                case Native:
                    mListener.onNativeDidClick(source, network);
                    break;
                case Splash:
                    mListener.onSplashAdDidClick(source, network);
                    break;
                default:
                    break;
            }
        }
        // Clicks are reported with their price for every type, as impressions are.
        if (mAdListener != null) {
            mAdListener.onAdDidClick(info.getAdUnitId(), adInfo(placement, info));
        }
    }

    /**
     * The end of a full-screen ad: dismissed, or failed to show.
     */
    private void onFullScreenEnd(DGAdPlacement placement, DGAdInfo info) {
        // Cleared for any placement ending, which lets onResume show a splash after the next
        // suspend.
        mFullScreenShowing = false;
        if (mListener != null) {
            String source = source(placement);
            String network = info.getPlatformId();
            switch (placement.getAdtype()) {
                case Interstitial:
                    mListener.onInterstitialDidDismiss(source, network);
                    break;
                case RewardedVideo:
                case RewardedInterstitial:
                    mListener.onRewardedAdDidClose(source, network);
                    break;
                case Splash:
                    mListener.onSplashAdDidDismiss(source, network);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPlacementDismissed(DGAdPlacement placement, DGAdInfo info) {
        onFullScreenEnd(placement, info);
        // Only real dismissals reach the revenue listener, and show failures do not.
        if (mAdListener != null) {
            mAdListener.onAdDidDismiss(info.getAdUnitId(), adInfo(placement, info));
        }
    }

    @Override
    public void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo info) {
        // A failed show ends the ad as a dismissal would, so the game gets its dismiss or close
        // callback.
        onFullScreenEnd(placement, info);
    }

    @Override
    public void onRewardedAdPlayCompleted(DGAdPlacement placement, DGAdInfo info) {
        if (mListener != null) {
            mListener.onRewardedAdDidComplete(source(placement), info.getPlatformId());
        }
        if (mAdListener != null) {
            mAdListener.onAdRewarded(info.getAdUnitId(), adInfo(placement, info));
        }
    }

    /**
     * A video that fails to play ends as closed, after the failure.
     */
    @Override
    public void onRewardedAdDidFailToPlay(DGAdPlacement placement, DGAdInfo info) {
        // The game hears the failure first and then the close from onFullScreenEnd.
        if (mListener != null) {
            mListener.onRewardedAdDidFailToPlay(source(placement), info.getPlatformId());
        }
        onFullScreenEnd(placement, info);
    }

    @Override
    public void onBannerDidRefresh(DGAdPlacement placement, String owner) {
        DGAdLog.d("ADSupport banner refreshed:%s %s", placement.getPlacement(), owner);
    }

    @Override
    public void onBannerDidFailToRefresh(DGAdPlacement placement, String owner) {
        DGAdLog.d("ADSupport banner refresh failed:%s %s", placement.getPlacement(), owner);
    }
}
