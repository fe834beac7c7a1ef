/*
 * Hosts the Unity player as the app's only screen and connects it to the ad, statistics, billing,
 * cloud-save, sharing and notification services. onCreate builds the view tree, registers this
 * activity and two inner listeners with those services, and shows a first banner. Afterwards, ad
 * events from ADSupport (through mADSupportListener) and from the game show (through
 * dgGameDelegate) are passed on to Unity through UnityMessenger. Around full-screen content, these
 * handlers pause and resume the other ad surfaces. Lifecycle, input and memory callbacks go to the
 * Unity player and to the ad and billing singletons. The one-time mediation setup in loadEcpm runs
 * once onIP reports.
 */
package com.ixnotia.android.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.bigc.solitaire.spider.R;
import com.cocos2d.melteno.template.DDJni;
import com.cocos2d.melteno.template.GameBaseHandlerInterface;
import com.cocos2d.melteno.template.NativeHelper;
import com.cocos2d.melteno.template.PubShareService;
import com.cocos2d.melteno.template.SHNotification;
import com.cocos2d.melteno.template.UnityFB;
import com.cocos2d.melteno.template.UnityFirebase;
import com.cocos2d.melteno.template.UnityShare;
import com.cocos2d.melteno.template.UnityShareCallback;
import com.cocos2d.melteno.template.Utils;
import com.degoo.diguogameshow.AppConfig;
import com.degoo.diguogameshow.MeltenoCloud;
import com.degoo.diguogameshow.MeltenoCloudListener;
import com.degoo.diguogameshow.MeltenoGameShow;
import com.degoo.diguogameshow.MeltenoGameShowDelegate;
import com.degoo.diguogameshow.MeltenoSta;
import com.degoo.diguogameshow.MeltenoStaListener;
import com.degoo.diguogameshow.FGAppItem;
import com.degoo.diguogameshow.FGHelper;
import com.degoo.diguogameshow.FGHelperDelegate;
import com.degoo.diguogameshow.FGOnDeviceIdsRead;
import com.melteno.billing.DDIap;
import com.melteno.billing.UnityIap;
import com.engin.UnityMessenger;
import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.DGAdRemoteConfig;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.Supports;
import com.ixnotia.admediation.adapter.admob.AdmobAdapterMgr;
import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdUtils;
import com.google.android.gms.ads.AdSize;
import com.tinypiece.android.common.support.ADSupport;
import com.tinypiece.android.common.support.ADSupportListener;
import com.tinypiece.android.common.support.AdSupportListenerEx;
import com.tinypiece.android.common.support.UISupport;
import com.unity.melteno.Permissions;
import com.unity.melteno.UnityAdjust;
import com.unity.melteno.UnitySta;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each listener interface here is wired up in onCreate: MeltenoSta and MeltenoCloud get this
 * activity as their listener, FGHelper gets it as its delegate, and PubShareService gets it as the
 * game handler that game-side code calls to show ads, buy items or open dialogs.
 */
public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents,
				GameBaseHandlerInterface, MeltenoStaListener, FGHelperDelegate, MeltenoCloudListener {

	private static final boolean AD_VIDEO_LOADING_OFF = true;
	private static final boolean EVENT_LOAD_BANNER = false;
	private static final boolean EVENT_LOAD_BBANNER = false;
	private static final boolean EVENT_LOAD_INTERSTITIAL = true;
	private static final boolean EVENT_LOAD_NATIVE = false;
	private static final boolean EVENT_LOAD_REWAREDVIDEO = true;
	private static final boolean EVENT_LOAD_SPLASH = true;

	/**
	 * Created in onCreate; every lifecycle, input, focus and memory callback below dereferences
	 * it, so those callbacks rely on onCreate having run first.
	 */
	protected UnityPlayer mUnityPlayer;
	/**
	 * Constructed with the no-argument Handler constructor, so it is bound to the looper of the
	 * thread that creates the activity, the main thread; loadHandlerPostMethod and ADSupport (via
	 * setGameHandle) post work through it.
	 */
	public android.os.Handler mHandler = new Handler();
	
	private ADSupport.AdInfo mAdInfo;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * One-shot flag: set by setWillPausingAllAdsOnNativeShow, then consumed and cleared by the
	 * next showNativeAD call, which pauses the stickee surface only that once.
	 */
	protected boolean mWillPausingAllAdsOnNativeShow = false;
	/**
	 * When true, the next interstitial dismissal (from ADSupport) or close (from the game show
	 * delegate) sends videoDismiss(2) to Unity and clears it; a rewarded-ad close also clears it.
	 */
	protected boolean willShowRewardInterstitial = false;
	/**
	 * Holds the last token given to setRewardVideoToken; the same token is also forwarded to
	 * ADSupport.
	 */
	protected String mVideoToken = null;

	public boolean isProductionEnvironment = true;

	// Setup activity layout
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before any other setup here; if the library cannot be found, this throws
		// UnsatisfiedLinkError and the activity never gets a window.
		System.loadLibrary("fungame");

		// Must come before setContentView: Android throws once content has been added to the
		// window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// On Android P and newer, SHORT_EDGES lets the game draw into the display-cutout area on
		// the short edges of the screen; the attributes are written back so the window picks up
		// the change.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
	        WindowManager.LayoutParams lp = getWindow().getAttributes();
	        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
	        getWindow().setAttributes(lp);
		}
		
		super.onCreate(savedInstanceState);

		Utils.setActivity(this);

		MeltenoSta.setListener(this);
		MeltenoCloud.setListener(this);

		// Pass the command line arguments on to the Unity Player
		String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
		// The possibly rewritten arguments go back into the intent before the UnityPlayer is built
		// on the next line, so the player reads them. In this class the hook returns its input
		// unchanged, which is null when the "unity" extra is absent.
		getIntent().putExtra("unity", cmdLine);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		// Focus on the player view so key events reach it from the start.
		mUnityPlayer.requestFocus();

		// 动态创建一个relativeLayout来存放一下广告内容，并添加到mUnityPlayer
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The overlay is full-screen, but the banner container placed inside it has a fixed 320 by
		// 50 dp size from getBannerADLayout.
		RelativeLayout relativeLayout = new RelativeLayout(this);
		relativeLayout.setLayoutParams(layoutParams);

		mUnityPlayer.addView(relativeLayout);

		// 广告全部添加到参考relativeLayout
		final RelativeLayout bannerAdLayout = getBannerADLayout();

		// 参考relativeLayout中添加banner广告内容
		relativeLayout.addView(bannerAdLayout);

		// hideSystemUI delegates to UISupport, which is given the player view here; onStart,
		// onResume and the focus callback call hideSystemUI later.
		UISupport.getInstance().setMainView(mUnityPlayer);

		PubShareService.getInstance().setGameHandler(this);
		
		UnityFB.getInstance().onCreate();

		// Channel ID for applications notification
		createNotificationChannel();

		// ADSupport gets its handler, banner container and listeners before loadMeltenoGameShow and
		// the first showAD call below, which depend on them.
		ADSupport.getInstance(this).setGameHandle(mHandler);

		// Native banner view prepare
		ADSupport.getInstance(this).setBannerContentLayout(bannerAdLayout);
		// Field initializers run before onCreate, so mADSupportListener and dgGameDelegate are
		// already built when they are handed over here.
		ADSupport.getInstance(this).setADSupportListener(mADSupportListener);
		// This second listener only reports impression, reward, click and dismiss events to
		// UnitySta statistics, together with the ad unit id and ad info; Unity-facing ad callbacks
		// go through mADSupportListener instead.
		ADSupport.getInstance(this).setAdListener(new AdSupportListenerEx() {
			@Override
			public void onAdImpression(String adUnitId, ADSupport.AdInfo adInfo) {
				UnitySta.onAdImpressionEvent(adInfo, adUnitId);
			}
			@Override
			public void onAdRewarded(String adUnitId, ADSupport.AdInfo adInfo) {
				UnitySta.onAdRewarded(adInfo, adUnitId);
			}
			@Override
			public void onAdDidClick(String adUnitId, ADSupport.AdInfo adInfo) {
				UnitySta.onAdDidClick(adInfo, adUnitId);
			}
			@Override
			public void onAdDidDismiss(String adUnitId, ADSupport.AdInfo adInfo) {
				UnitySta.onAdDidDismiss(adInfo, adUnitId);
			}
		});
		ADSupport.getInstance(this).loadMeltenoGameShow(dgGameDelegate);

		FGHelper.setDelegate(this);
		final Context ctx = this;
		// The callback runs whenever the advertising-ID read finishes. The game show starts even
		// when no ID was read; a null ID is simply not stored.
		FGHelper.getGoogleAdId(this, new FGOnDeviceIdsRead() {
			@Override
			public void onGoogleAdIdRead(String googleAdId) {
				if (googleAdId != null) {
					Utils.setPlayAdId(googleAdId);
				}
				MeltenoGameShow.start();
				MeltenoGameShow.cacheAppConfig();
				// Both switches are read from manifest meta-data through
				// DGAdUtils.getMetaDataBoolean.
				if (DGAdUtils.getMetaDataBoolean(ctx, "com.melteno.dcb.banner.on")) {
					ADSupport.getInstance(ctx).setAutoSpreadBanner(true);
				}
				boolean enableMore = DGAdUtils.getMetaDataBoolean(ctx, "com.melteno.dcb.more.on");
				// Interstitial caching needs both the app-config switch and the meta-data switch.
				// Attribution then decides: non-organic caches; organic caches only while the
				// "Non-Organic" test switch is on; otherwise interstitials are disabled. If the
				// attribution or its network is still null, none of the three calls is made.
				if (AppConfig.getIsLocalCBInterstititial() && DGAdUtils.getMetaDataBoolean(ctx, "com.melteno.dcb.interstitial.on")) {
					AdjustAttribution attribution = Adjust.getAttribution();
					if (attribution != null && attribution.network != null) {
						if (!UnityAdjust.isOrganic(attribution)) {
							MeltenoGameShow.cacheInterstitial();
						} else if (DDJni.isTestOn("Non-Organic")) {
							MeltenoGameShow.cacheInterstitial();
						} else {
							MeltenoGameShow.setInterstitialEnable(false);
						}
					}
				}
			}
		});

		// The adaptive banner is as wide as the screen in dp, and its height comes from the ad SDK
		// for that width in the current orientation; for example, a 360 dp wide screen gives a 360
		// dp wide banner whose height the SDK picks. The size is set once here.
		if (DGAdUtils.isAdmobAdaptiveBannerOn()) {
			int width = DGAdDips.screenWidthAsIntDips(this);
			int height = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width).getHeight();
			DGAdBannerView.setBannerSize(new Point(width, height));
		}

		// A first country code from FGHelper; onIP replaces it later if the IP lookup returns a
		// non-empty code.
		DGAdUtils.setCountryCode(FGHelper.getCountryCode());
		// The result arrives through onIP, which sets the country code and then runs loadEcpm.
		MeltenoSta.queryIP();

		// First banner: not the H variant, no auto refresh, gravity 0, shown for the app-config
		// HBanner show time.
		showAD(false, false, 0);


		// 分享
		UnityShare.sUnityShareCallback = new UnityShareCallback() {
			@Override
			public void onUnityShareResult(boolean success) {
				UnityMessenger.onUnityShareResult(success);
			}
		};

		Supports.checkGooglePlayServices(this);
	}
	
	/**
	 * Creates the container once and caches it in mADContentLayout, so every later call returns
	 * the same view. The dp sizes are turned into pixels for the screen density: at density 2.0,
	 * 320 by 50 dp gives 640 by 100 px.
	 */
	private RelativeLayout getBannerADLayout() {
		if (mADContentLayout == null) {
			mADContentLayout = new RelativeLayout(this);

			int bannerWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					320,
					getResources().getDisplayMetrics());

			int bannerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					50,
							getResources().getDisplayMetrics());

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
			
			mADContentLayout.setLayoutParams(layoutParams);
		}
		
		return mADContentLayout;
	}
	
	// 隐藏SystemUI
	public void hideSystemUI() {
		UISupport.getInstance().hideSystemUI();
	}
	
	@Override
	public void loadHandlerPostMethod(Runnable run)
	{
		// The runnable runs later on the main thread, after the current message has finished.
		mHandler.post(run);
	}

	@Override
	public float showAD(boolean isHBanner, boolean autoFresh, int gravity) {
		// Uses the app-config HBanner show time and passes no intro text or logo URL.
		return showBanner(AppConfig.getHBannerShowTime(), isHBanner, autoFresh, gravity, null, null);
	}

	@Override
	public float showBanner(float showTime, boolean isHBanner, boolean autoFresh, int gravity, String introInfo, String logoURL) {
		return ADSupport.getInstance(this).showBanner(showTime, isHBanner, autoFresh, gravity, introInfo, logoURL);
	}

	@Override
	public void pauseADBanner()
	{
		ADSupport.getInstance(this).pauseADBanner();
	}
	
	@Override
	public void resumeADBanner()
	{
		ADSupport.getInstance(this).resumeADBanner();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Billing's onStart runs before the system UI is hidden and before ADSupport's onStart.
		UnityIap.getInstance().onStart();
		hideSystemUI();

		ADSupport.getInstance(this).onStart();
	}

	@Override
	public void onUnityPlayerUnloaded()
	{
		// Unloading Unity only moves the task to the back; the activity and process stay alive.
		moveTaskToBack(true);
	}
	
	@Override
	public void onUnityPlayerQuitted()
	{
		// Quitting Unity ends the whole process at once; no further lifecycle callbacks of this
		// activity run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Replace the intent so the Unity player can access the last one sent.
		setIntent(intent);
		// The Unity player receives the new intent first, then ADSupport.
		mUnityPlayer.newIntent(intent);

		ADSupport.getInstance(this).onNewIntent(intent);
	}

	@Override
	protected void onDestroy()
	{
		// Order: ads torn down, then the Unity player, then the framework, then billing.
		// System.exit(0) at the end stops the process, so nothing can run after it.
		ADSupport.getInstance(this).onDestroy();

		mUnityPlayer.destroy();
		super.onDestroy();

		DDIap.getInstance().onDestroy();

		System.exit(0);
	}

	// Pause Unity
	@Override
	protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
		ADSupport.getInstance(this).onPause();
		// Marks ADSupport as suspended after its own onPause.
		ADSupport.getInstance(this).setSuspend(true);

		MeltenoGameShow.onPause();
		UnityIap.getInstance().onPause();
		// Notifications are switched on while the game is in the background and off again in
		// onResume.
		SHNotification.switchNotification(true);
	}

	// Resume Unity
	@Override
	protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
		hideSystemUI();

		// Resume order mirrors onPause: Unity player, system UI, ads, game show, billing, then
		// notifications.
		ADSupport.getInstance(this).onResume();

		MeltenoGameShow.onResume();

		UnityIap.getInstance().onResume();
		SHNotification.switchNotification(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		UnityIap.getInstance().onStop();

		ADSupport.getInstance(this).onStop();
	}

	// Low Memory Unity
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	// Trim Memory Unity
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Only the critical running level is passed on to Unity as low memory; other trim levels
		// reach only the framework.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL)
		{
			mUnityPlayer.lowMemory();
		}
	}



	public void _onBackPressed() {
		DDJni.showExitConfirmDlg();
	}

	@Override
	public void onBackPressed() {
		// ADSupport gets the first chance at the back key; when it returns true, nothing else
		// happens.
		if(ADSupport.getInstance(this).onBackPressed()) {
			return;
		}

		// Otherwise the exit confirmation is posted to mHandler, so it runs after the current
		// event finishes. super.onBackPressed is never called, so the back key never finishes the
		// activity directly.
		loadHandlerPostMethod(new Runnable() {
			@Override
			public void run() {
				_onBackPressed();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		
		ADSupport.getInstance(this).onRestart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		mUnityPlayer.windowFocusChanged(hasFocus);

		if(hasFocus) {
			hideSystemUI();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ACTION_MULTIPLE events are injected straight into the Unity player.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return mUnityPlayer.injectEvent(event);
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every result goes to billing and then to the social SDK, whatever the request code; the
		// framework handles it next and ADSupport last.
		DDIap.getInstance().onActivityResult(requestCode, resultCode, data);
		UnityFB.getInstance().onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);

		ADSupport.getInstance(this).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The player's return value decides whether the key counts as handled; the framework's
		// default key handling in super is never reached.
		return mUnityPlayer.injectEvent(event);
	}

	// 子类覆写
	protected String updateUnityCommandLineArguments(String cmdLine)
	{
		return cmdLine;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}


	@Override
	public boolean showGameInterstitialAd(String placement, String options) {
		return ADSupport.getInstance(this).showGameInterstitialAd(placement, options);
	}
	
	@Override
	public boolean isGameInterstitialAdReady(String placement) {
		return ADSupport.getInstance(this).isGameInterstitialAdReady(placement);
	}

	@Override
	public boolean showAdWithPlatforms(String token, String platforms, long timeout) {
		return ADSupport.getInstance(this).showAdWithPlatforms(token, platforms, timeout);
	}

	@Override
	public boolean hasAdWithPlatforms(String platforms, long timeout) {
		return ADSupport.getInstance(this).hasAdWithPlatforms(platforms, timeout);
	}
	
	@Override
	public boolean showGameRewardedInterstitialAd() {
		return ADSupport.getInstance(this).showRewardedGameInterstitialAd();
	}
	
	@Override
	public boolean isGameRewardedInterstitialAdReady() {
		return ADSupport.getInstance(this).isGameRewardedInterstitialAdReady();
	}
	
	@Override
	public boolean isRewardVideoReady() {
		// Returns exactly what ADSupport reports.
		if(ADSupport.getInstance(this).isRewardVideoReady()) {
			return true;
		}
		return false;
	}

	// shows the rewarded video if one is ready
	@Override
	public void showRewardVideo() {
		// When no video is ready, the call does nothing and no callback reaches Unity from here.
		if(ADSupport.getInstance(this).isRewardVideoReady())
		{
			ADSupport.getInstance(this).showRewardVideo();
		}
	}

	//unity set rewaredVideo token
	@Override
	public void setRewardVideoToken(String token) {
		mVideoToken = token;
		// The token is stored and also forwarded to ADSupport.
		ADSupport.getInstance(this).setRewardedVideoToken(token);
	}

	@Override
	public void setWillShowRewardInterstitial(boolean showRewardInterstitial) {
		willShowRewardInterstitial = showRewardInterstitial;
	}

	@Override
	public void setWillPausingAllAdsOnNativeShow() {
		mWillPausingAllAdsOnNativeShow = true;
	}

	@Override
	public boolean hasNativeAd() {
		return ADSupport.getInstance(this).hasNativeAd();
	}
	
	@Override
	public boolean hasAdMobNativeAd() {
		return ADSupport.getInstance(this).hasAdmobNativeAd();
	}

	@Override
	public void setADLayoutUp(boolean nativeDown) {

	}

	@Override
	public void setNativeAdRect(float x,float y,float width,float height)
	{
		ADSupport.getInstance(this).setNativeAdRect(x, y, width, height, true);
	}

	@Override
	public void showNativeAD(String options, String placement) {
		// Only when both options and placement are null or empty does this resume the native ad
		// instead of showing one, passing that empty placement on. For example, options "" with
		// placement "menu" still shows the ad.
		if (options == null || options.isEmpty()) {
			if (placement == null || placement.isEmpty()) {
				resumeNativeAD(placement);
				return;
			}
		}

		ADSupport.getInstance(this).showNativeAd(placement, options);
		// While the native ad is up, the banner and the Bbanner are paused; hideNativeAD resumes
		// them.
		pauseADBanner();
		pauseBbanner();

		if (mWillPausingAllAdsOnNativeShow) {
			pauseMCAdStickee();
			mWillPausingAllAdsOnNativeShow = false;
		}
	}

	@Override
	public void showNativeAD(String options, float x,float y,float width,float height, String placement) {
		// Unlike the other overload, this one always shows: the rectangle is set first and there
		// is no resume shortcut.
		ADSupport.getInstance(this).setNativeAdRect(x, y, width, height, true);
		ADSupport.getInstance(this).showNativeAd(placement, options);
		pauseADBanner();
		pauseBbanner();

		if (mWillPausingAllAdsOnNativeShow) {
			pauseMCAdStickee();
			mWillPausingAllAdsOnNativeShow = false;
		}
	}

	@Override
	public void hideNativeAD(boolean slientClose) {
		ADSupport.getInstance(this).hideNativeAd(slientClose);
		// Resumes every surface that showNativeAD paused, and the stickee even when it was not
		// paused.
		resumeADBanner();
		resumeBbanner();
		resumeMCAdStickee();
	}
	
	@Override
	public void loadAD() {

	}

	@Override
	public void doPresentAnimation(NativeHelper.NativeAnimation animation, long duration) {
		ADSupport.getInstance(this).doPresentAnimation(animation, duration);
	}

	@Override
	public void pauseMCAdStickee() {
		
	}

	@Override
	public void resumeMCAdStickee() {
		
	}

	@Override
	public void pauseNativeAD()
	{
		ADSupport.getInstance(this).pauseNativeAd();
	}
	
	/**
	 * This overload takes no source; the mediation listener's click, dismiss and dialog handlers
	 * call it.
	 */
	public void resumeNativeAD()
	{
		ADSupport.getInstance(this).resumeNativeAd();
	}

	@Override
	public void resumeNativeAD(String source) {
		ADSupport.getInstance(this).resumeNativeAd(source);
	}

	public void pauseExitDialog()
	{
		// Called from onPauseDialogDidShow; resumeExitDialog undoes it in onPauseDialogDidClose.
		ADSupport.getInstance(this).pauseExitDialog();
	}
	
	public void resumeExitDialog()
	{
		ADSupport.getInstance(this).resumeExitDialog();
	}
	
	/*
	 * Tapjoy Support
	 */
	@Override
	public boolean hasTapjoyRewards() {
		return ADSupport.getInstance(this).hasTapjoyRewards();
	}
	
	@Override
	public void showTapjoyRewards() {
		ADSupport.getInstance(this).showTapjoyRewards();
	}

	@Override
	public void startGAIScreenForApp(String screenName) {

	}

	@Override
	public void setIsPlayingMiniGame(boolean playing) {

	}

	@Override
	public void initSdk() {
		
		// The isInited check keeps billing setup to one run even if initSdk is called again.
		if (!UnityIap.getInstance().isInited()) {
			UnityIap.getInstance().setup(this);
		}
	}

	/**
	 * Guards loadEcpm, which onIP calls every time it reports.
	 */
	private boolean mInitedSdk = false;
	@Override
	public void loadEcpm()
	{
		if (mInitedSdk) {
			return;
		}
		// The flag is set before any setup work, so if a later step throws, calling this again
		// still returns at once.
		mInitedSdk = true;

		// Exceptions caught by the mediation layer are recorded through UnityFirebase.
		DGAdSetting.setExceptionHandler(new DGAdSetting.ExceptionHandler() {
			@Override
			public void onException(@NonNull Throwable throwable) {
				UnityFirebase.recordException(throwable);
			}
		});
		DGAdRemoteConfig.getInstance().setListener(new DGAdRemoteConfig.Listener() {
			@Override
			public boolean getBoolForKey(@NonNull String key, boolean defaultValue) {
				return AppConfig.getGameFunctionSettingBool(key, defaultValue);
			}

			@Override
			public int getIntForKey(@NonNull String key, int defaultValue) {
				// Int settings are read as floats and cut toward zero, so a stored 2.7 gives 2.
				// Double settings narrow the default to float, which can lose precision.
				return (int)AppConfig.getGameFunctionSettingFloat(key, defaultValue);
			}

			@Override
			public double getDoubleForKey(@NonNull String key, double defaultValue) {
				return AppConfig.getGameFunctionSettingFloat(key, (float)defaultValue);
			}

			@Override
			public String getStringForKey(@NonNull String key, String defaultValue) {
				return AppConfig.getGameFunctionSettingString(key, defaultValue);
			}
		});

		// The "ad" test switch turns on the mediation debug toasts.
		if (DDJni.isTestOn("ad")) {
			DGAdMediationManager.getInstance().enableToastDebug(true);
		}
		if (AppConfig.getGameFunctionSettingBool("fb_banner_on")) {
			try {
				JSONObject facebookUnits = new JSONObject();
				JSONObject facebookUnit = new JSONObject();
				facebookUnit.put("platform_app_id", "YOUR_FACEBOOK_APP_ID");
				facebookUnit.put("platform_placement_id", "YOUR_FACEBOOK_PLACEMENT_ID");
				facebookUnits.put("facebook_0", facebookUnit);
				// Each optional key is added only for values above zero, so a zero or negative
				// setting leaves it out; for example, a request interval of 30.0 becomes
				// "request_interval": 30.
				int request_interval = (int)AppConfig.getGameFunctionSettingFloat("fb_banner_request_interval");
				if (request_interval > 0) {
					facebookUnits.put("request_interval", request_interval);
				}
				int filled_interval = (int)AppConfig.getGameFunctionSettingFloat("fb_banner_filled_interval");
				if (filled_interval > 0) {
					facebookUnits.put("filled_interval", filled_interval);
				}
				int admob_index = (int)AppConfig.getGameFunctionSettingFloat("fb_banner_admob_index");
				if (admob_index > 0) {
					facebookUnits.put("admob_index", admob_index);
				}
				// admob_percent stays a float. A NaN fails the > 0 test and is skipped, but an
				// infinite value passes it, and JSONObject.put then throws JSONException.
				float admob_percent = AppConfig.getGameFunctionSettingFloat("fb_banner_admob_percent");
				if (admob_percent > 0) {
					facebookUnits.put("admob_percent", admob_percent);
				}
				DGAdMediationManager.getInstance().setFacebookBannerUnit(facebookUnits);
			} catch (JSONException e) {
				// On a JSONException the stack trace is printed and no unit is passed to the
				// mediation manager.
				e.printStackTrace();
			}
		}

		// Runs only after the exception handler, remote-config listener, debug flag and optional
		// banner unit are in place, so the eCPM load sees them; the ad-network adapters are
		// initialized last.
		ADSupport.getInstance(this).loadEcpm();

		AdmobAdapterMgr.initializeAdapters(this);
	}

	@Override
	public boolean isAndroid() {return true;}
	
	@Override
	public boolean isAmazon() {return false;}
	
	protected void delayedShowNormalAlert(float inDelay)
	{
	
	}
	
	@Override
	public void saveAssetsFileToSD(String fileName) {
	}
	
	/**
	 * iap
	 */
	@Override
	public void	onIabPurchaseFinished(String skuId)
	{
		// Nothing happens unless the purchase state is no-ads.
		if (UnityIap.isIAPNoAD())
		{
			// 完成购买，根据noAD  true or false决定是否显示广告。
			showAD(false, false, 0);
			if (null != mBbannerPlacement) {
				// A silent hide, which also clears mBbannerPlacement, so a second purchase
				// callback does not hide it again.
				hideBbanner(mBbannerPlacement, true);
			}
			// Switches mediation to its no-ads default after the banners have been handled.
			DGAdMediationManager.getInstance().setNoAdDefault();
		}
	}

	/**
	 * Set and then returned by getBannerADLayout.
	 */
	private RelativeLayout mADContentLayout = null;

	@Override
	public boolean hasBbanner(String source) {
		return ADSupport.getInstance(this).hasBbanner(source);
	}

	/**
	 * Tracks whether the current rewarded ad finished. It is reset when the ad shows, set on
	 * completion, cleared on a play failure, and read and cleared on close.
	 */
	private boolean mRewardedCompletedSuccess = false;

	private ADSupportListener mADSupportListener = new ADSupportListener() {
		@Override
		public void onAdMediationDidLaunch() {
			AdmobAdapterMgr.onAdMediationDidLaunch(getApplicationContext());
		}

		@Override
		public void onBannerDidLoad(String source, String networkID) {

		}

		@Override
		public void onBannerDidShow(String source, String networkID) {
			UnityMessenger.onBannerShown(source, networkID);
		}

		@Override
		public void onBannerDidClick(String source, String networkID) {
			UnityMessenger.onBannerClicked(source, networkID);
		}

		@Override
		public void onBbannerDidLoad(String source, String networkID) {

		}

		@Override
		public void onBbannerDidShow(String source, String networkID) {
			UnityMessenger.onBbannerShown(source, networkID);
		}

		@Override
		public void onBbannerDidClick(String source, String networkID) {
			UnityMessenger.onBbannerClicked(source, networkID);
		}

		@Override
		public void onInterstitialDidLoad(String source, String networkID) {
			UnityMessenger.onInterstitialLoaded(source, networkID);
		}

		@Override
		public void onInterstitialDidShow(String source, String networkID) {
			UnityMessenger.onInterstitialShown(source, networkID);
		}

		@Override
		public void onInterstitialDidClick(String source, String networkID) {
			// A click is handled like a dismissal: the other surfaces are resumed and the system
			// UI hidden again before Unity is told.
			resumeADBanner();
			resumeNativeAD();
			resumeBbanner();
			hideSystemUI();

			UnityMessenger.onInterstitialClicked(source, networkID);
		}

		@Override
		public void onInterstitialDidDismiss(String source, String networkID) {
			resumeADBanner();
			resumeNativeAD();
			resumeBbanner();
			hideSystemUI();

			UnityMessenger.onInterstitialDismissed(source, networkID);
			// An interstitial shown in place of a rewarded video reports dismiss code 2, then
			// clears the flag so a later interstitial does not repeat it.
			if (willShowRewardInterstitial) {
				setWillShowRewardInterstitial(false);
				UnityMessenger.videoDismiss(2);
			}
		}

		@Override
		public void onSplashAdDidLoad(String source, String networkID) {
			UnityMessenger.onSplashAdDidLoad(source, networkID);
		}

		@Override
		public void onSplashAdDidShow(String source, String networkID) {
			UnityMessenger.onSplashAdDidShown(source, networkID);
		}

		@Override
		public void onSplashAdDidClick(String source, String networkID) {
			resumeADBanner();
			resumeNativeAD();
			resumeBbanner();
			hideSystemUI();

			UnityMessenger.onSplashAdDidClicked(source, networkID);
		}

		@Override
		public void onSplashAdDidDismiss(String source, String networkID) {
			resumeADBanner();
			resumeNativeAD();
			resumeBbanner();
			hideSystemUI();

			UnityMessenger.onSplashAdDidDismissed(source, networkID);
		}

		@Override
		public void onRewardedAdDidLoad(String source, String networkID) {
			UnityMessenger.onRewardedVideoLoaded(source, networkID);
		}

		@Override
		public void onRewardedAdDidShow(String source, String networkID) {
			// Cleared at show so a completion from an earlier ad is never counted for this one.
			mRewardedCompletedSuccess = false;
			UnityMessenger.onRewardedVideoShown(source, networkID);
		}

		@Override
		public void onRewardedAdDidClick(String source, String networkID) {
			UnityMessenger.onRewardedVideoClicked(source, networkID);
		}

		@Override
		public void onRewardedAdDidClose(String source, String networkID) {
			hideSystemUI();
			// A rewarded close also cancels any pending rewarded-interstitial report.
			setWillShowRewardInterstitial(false);

			UnityMessenger.onRewardedVideoDismissed(source, networkID);

			// Unity receives code 1 if the completion callback fired before the close and code 0
			// otherwise; the flag is then cleared for the next ad.
			if (mRewardedCompletedSuccess) {
				UnityMessenger.videoDismiss(1);
			} else {
				UnityMessenger.videoDismiss(0);
			}
			mRewardedCompletedSuccess = false;
		}

		@Override
		public void onRewardedAdDidComplete(String source, String networkID) {
			mRewardedCompletedSuccess = true;
			UnityMessenger.onRewardedVideoCompleted(source, networkID);
		}

		@Override
		public void onRewardedAdDidFailToPlay(String source, String networkID) {
			// Marks the attempt as not completed, so a close that follows reports code 0.
			mRewardedCompletedSuccess = false;
		}

		@Override
		public void onNativeDidLoad(String source, String networkID) {

		}

		@Override
		public void onNativeDidShow(String source, String networkID) {
			UnityMessenger.onNativeAdShown(source, networkID);
		}

		@Override
		public void onNativeDidClick(String source, String networkID) {
			UnityMessenger.onNativeAdClicked(source, networkID);
		}

		@Override
		public void onExitDialogDidCancel() {
			// Cancelling the exit dialog resumes banner, native ad, Bbanner and stickee.
			resumeADBanner();
			resumeNativeAD();
			resumeBbanner();
			resumeMCAdStickee();
		}

		@Override
		public void onPauseDialogDidShow() {
			// Showing the pause dialog pauses every ad surface and the exit dialog;
			// onPauseDialogDidClose undoes each of these.
			pauseADBanner();
			pauseNativeAD();
			pauseBbanner();
			pauseMCAdStickee();
			pauseExitDialog();
		}

		@Override
		public void onPauseDialogDidClose() {
			resumeADBanner();
			resumeNativeAD();
			resumeBbanner();
			resumeMCAdStickee();
			resumeExitDialog();

			// The dismiss is sent with an empty source.
			UnityMessenger.onNativeXDismissed("");
		}

		@Override
		public void tapjoyContentIsReady() {
			UnityMessenger.tapjoyContentIsReady();
		}

		@Override
		public void addTapjoyCurrency(int amount) {
			UnityMessenger.addTapjoyCurrency(amount);
		}
	};

	/**
	 * Last source passed to showBbanner. Only a silent hide clears it, and onIabPurchaseFinished
	 * reads it.
	 */
	private String mBbannerPlacement = null;

	@Override
	public void showBbanner(String name, String source, Rect rect, boolean isBigBanner) {
		mBbannerPlacement = source;
		ADSupport.getInstance(this).showBbanner(name, source, rect, isBigBanner);
	}

	@Override
	public void hideBbanner(String source, boolean slientClose) {
		// A non-silent hide keeps the placement recorded.
		if (slientClose) mBbannerPlacement = null;
		ADSupport.getInstance(this).hideBbanner(source, slientClose);
	}

	@Override
	public void resumeBbanner(String source, String placement) {
		ADSupport.getInstance(this).resumeBbanner(source, placement);
	}

	private long mLastTime = 0;

	public void pauseBbanner() {
		ADSupport.getInstance(this).pauseBbanner();
	}
	public void resumeBbanner() {
		ADSupport.getInstance(this).resumeBbanner();
	}

	@Override
	public void showExitConfirmDlg() {
		// The OK button sends onAppQuit to Unity and closes nothing itself; Cancel has no
		// listener, so it only dismisses the dialog.
		new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL)
				.setTitle(R.string.app_name)
				.setMessage(R.string.dlg_exit_title)
				.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int id) {
						UnityMessenger.onAppQuit();
					}
				})
				.setNegativeButton(R.string.dlg_cancel, null).show();
	}

	@Override
	public boolean hasMeltenoInterstitial() {
		return ADSupport.getInstance(this).hasMeltenoInterstitial();
	}

	@Override
	public void showMeltenoInterstitial(String source) {
		ADSupport.getInstance(this).showMeltenoInterstitial(source);
	}

	@Override
	public boolean hasNativeAdX() {
		return ADSupport.getInstance(this).hasNativeAdX();
	}


	@Override
	public void showNativeAdX(String source, String options, int position) {
		// Every other ad surface is paused before the native ad X is shown.
		pauseADBanner();
		pauseNativeAD();
		pauseBbanner();
		pauseMCAdStickee();
		ADSupport.getInstance(this).showNativeAdX(source, options, position);
	}

	/**
	 * Some callbacks post to the UI thread with runOnUiThread; the display and click interstitial
	 * callbacks and all banner callbacks run on whatever thread the game show uses.
	 */
	private MeltenoGameShowDelegate dgGameDelegate = new MeltenoGameShowDelegate() {
		@Override public boolean shouldDisplayInterstitial() { return true; }
		@Override public void didDisplayInterstitial(String source, FGAppItem item) {
			UnityMessenger.interstitialDidShow(source);

			// Tracking fires only when the item has a non-empty tracker. Displays use the
			// impression template and clicks the click template, with "interstitial" as the ad
			// type.
			if (item != null && item.adjust_tracker != null && !item.adjust_tracker.isEmpty()) {
				UnityAdjust.adjustTrackUrl(
						"https://view.adjust.com/impression/{tracker}?campaign={campaign_macro}&adgroup={adgroup}&creative={creative}&idfa={idfa}&idfv={idfv}&gps_adid={gaid}&android_id={andid}&fire_adid={fireadid}",
						item.adjust_tracker, getPackageName(), "interstitial", item.adjust_creative);
			}
		}
		@Override public void didClickInterstitial(String source, FGAppItem item) {
			UnityMessenger.interstitialDidClick(source);

			if (item != null && item.adjust_tracker != null && !item.adjust_tracker.isEmpty()) {
				UnityAdjust.adjustTrackUrl(
						"https://app.adjust.com/{tracker}?campaign={campaign_macro}&adgroup={adgroup}&creative={creative}&idfa={idfa}&idfv={idfv}&gps_adid={gaid}&android_id={andid}&fire_adid={fireadid}",
						item.adjust_tracker, getPackageName(), "interstitial", item.adjust_creative);
			}
		}
		@Override public void didCloseInterstitial() {
			UnityPlayerActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UnityMessenger.interstitialDidClose("");
					// Same rewarded-interstitial report as the ADSupport dismiss path: code 2,
					// then the flag is cleared.
					if (willShowRewardInterstitial) {
						setWillShowRewardInterstitial(false);
						UnityMessenger.videoDismiss(2);
					}
				}
			});
		}

		@Override public void didDisplayStartInterstitial(String source) {
			UnityPlayerActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UnityMessenger.startInterstitialDidShow(source);
				}
			});
		}
		@Override public void didClickStartInterstitial(String source) {
			UnityPlayerActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UnityMessenger.startInterstitialDidClick(source);
				}
			});
		}

		@Override public void didDisplayStickee(String source) {
			UnityPlayerActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UnityMessenger.stickeeDidShow(source);
				}
			});
		}
		@Override public void didClickStickee(String source) {
			UnityPlayerActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UnityMessenger.stickeeDidClick(source);
				}
			});
		}

		// Same attribution rule as the interstitial caching in onCreate: non-organic, or organic
		// with the "Non-Organic" test switch on, shows More; unknown attribution returns false.
		@Override public boolean shouldDisplayMore() {
			AdjustAttribution attribution = Adjust.getAttribution();
			if (attribution != null && attribution.network != null) {
				if (!UnityAdjust.isOrganic(attribution)) {
					return true;
				} else if (DDJni.isTestOn("Non-Organic")) {
					return true;
				}
			}
			return false;
		}
		@Override public void didClickMore(final String source) {}
		@Override public void didDisplayMore(final String source) {
			UnityPlayerActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UnityMessenger.moreDidShow(source);
				}
			});
		}
		@Override public void didRefreshMore(final long count, final long ts) {
			UnityPlayerActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UnityMessenger.moreDidRefresh(count, ts);
				}
			});
		}
		@Override public void didClickAlert(String source) {}
		@Override public void didCacheAlertData() {}
		@Override public void didDisplayAlert(String source) {}
		@Override public void didClickNative(String source) {}
		@Override public void didDisplayNative(String source) {}
		@Override public void didHideNative(String source) {}
		@Override public void didHideBanner(String source) {}
		@Override public void didClickBanner(String source, FGAppItem item) {
			// Same tracker check as for interstitials, but with "banner" as the ad type; display
			// and click again use different templates.
			if (item != null && item.adjust_tracker != null && !item.adjust_tracker.isEmpty()) {
				UnityAdjust.adjustTrackUrl(
						"https://app.adjust.com/{tracker}?campaign={campaign_macro}&adgroup={adgroup}&creative={creative}&idfa={idfa}&idfv={idfv}&gps_adid={gaid}&android_id={andid}&fire_adid={fireadid}",
						item.adjust_tracker, getPackageName(), "banner", item.adjust_creative);
			}
		}
		@Override public void didDisplayBanner(String source, FGAppItem item) {
			if (item != null && item.adjust_tracker != null && !item.adjust_tracker.isEmpty()) {
				UnityAdjust.adjustTrackUrl(
						"https://view.adjust.com/impression/{tracker}?campaign={campaign_macro}&adgroup={adgroup}&creative={creative}&idfa={idfa}&idfv={idfv}&gps_adid={gaid}&android_id={andid}&fire_adid={fireadid}",
						item.adjust_tracker, getPackageName(), "banner", item.adjust_creative);
			}
		}
		@Override public void didReciveError(String source, String errorCode, String errorMessage) {}
	};

	@Override
	public void onCloudAuth(String result) {
		UnityMessenger.onCloudAuth(result);
	}

	@Override
	public void onCloudPullData(String result) {
		UnityMessenger.onCloudPullData(result);
	}

	@Override
	public void onCloudPushData(String result) {
		UnityMessenger.onCloudPushData(result);
	}

	@Override
	public void onCloudPullDeviceData(String result) {
		UnityMessenger.onCloudPullDeviceData(result);
	}

	@Override
	public void onCloudPushDeviceData(String result) {
		UnityMessenger.onCloudPushDeviceData(result);
	}

	@Override
	public void onNetworkInfo(String result) {
		UnityMessenger.onNetworkInfo(result);
	}

	@Override
	public void onIP(String status, String countryCode, boolean ipLocationInVn) {
		// A null or empty code keeps the one set from FGHelper in onCreate.
		if (!TextUtils.isEmpty(countryCode)) {
			DGAdUtils.setCountryCode(countryCode);
		}
		// Runs whatever the status; the mInitedSdk guard makes every call after the first return
		// at once.
		loadEcpm();
	}

	@Override
	public String getAdjustId() {
		// Returns an empty string, never null, while the id is not yet available.
		String adjustId = Adjust.getAdid();
		if (adjustId != null) {
			return adjustId;
		}
		return "";
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only this one request code is forwarded; other results are dropped and super is not
		// called.
		if (201119 == requestCode) {
			Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void runOnGameThread(Runnable runnable) {
		// Game-thread work is handed to FGHelper.runOnUIThread.
		FGHelper.runOnUIThread(runnable);
	}

	@Override
	public int getPlatform() {
		return 2;
	}

	public void showChartboost(String source) {

	}

	/**
	 * Does nothing below API 26. On newer versions it creates a high-importance channel whose id
	 * and name come from string resources; calling it again with the same id does not create a
	 * second channel.
	 */
	private void createNotificationChannel() {
		// In Android O and above, you must create a NotificationChannel for API 26+ devices to receive notifications.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id = getString(R.string.default_notification_channel_id);
			String name = getString(R.string.default_notification_channel_name);
			NotificationManager manager = getSystemService(NotificationManager.class);
			NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
			manager.createNotificationChannel(channel);
		}
	}
}
