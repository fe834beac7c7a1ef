package com.ixnotia.admediation.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixnotia.admediation.DGAdRemoteConfig;

import java.util.Arrays;
import java.util.List;

/**
 * Process-wide helpers of the mediation: the context, the UI-thread handler, the layout ads are
 * shown in, consent and the country code.
 */
public class DGAdUtils {
    private static final String PREFS_NAME = "dgad";
    private static final String KEY_GDPR_CONSENT = "gdpr_consent";
    /**
     * Countries where GDPR-style consent applies: the EU, the EEA, the UK and Switzerland.
     */
    private static final List<String> GDPR_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH");

    private static Context sContext;
    private static Handler sHandler;
    private static View sContentView;
    private static String sCountryCode;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static void setHandler(Handler handler) {
        sHandler = handler;
    }

    private static Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    /**
     * Always posted, so the runnable runs on a later pass of the main looper.
     */
    public static void runOnUIThread(Runnable runnable) {
        handler().post(runnable);
    }

    public static void runOnUIThread(Runnable runnable, long delayMillis) {
        handler().postDelayed(runnable, delayMillis);
    }

    public static void cancelRunnable(Runnable runnable) {
        handler().removeCallbacks(runnable);
    }

    /**
     * The layout that ad views are added to.
     */
    public static void setContentView(View view) {
        sContentView = view;
    }

    public static ViewGroup getAdParentLayout() {
        return (ViewGroup) sContentView;
    }

    /**
     * Detaches view from its parent, if it has one.
     */
    public static void removeView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static SharedPreferences getSharedPreferences() {
        return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void toast(final String format, final Object... args) {
        if (sContext == null) {
            return;
        }
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sContext, String.format(format, args), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void setCountryCode(String countryCode) {
        sCountryCode = countryCode;
    }

    public static String getCountryCode() {
        return sCountryCode;
    }

    private static boolean isGDPRCountry() {
        return sCountryCode != null && GDPR_COUNTRIES.contains(sCountryCode.toUpperCase());
    }

    /**
     * 1 granted, -1 revoked, 0 not asked yet.
     */
    public static void setGDPRConsent(int consent) {
        getSharedPreferences().edit().putInt(KEY_GDPR_CONSENT, consent).apply();
    }

    private static int getGDPRConsent() {
        return sContext == null ? 0 : getSharedPreferences().getInt(KEY_GDPR_CONSENT, 0);
    }

    /**
     * True in a GDPR country while the user has not granted consent: ads are then not
     * personalised.
     */
    public static boolean fallUnderGDPR() {
        return isGDPRCountry() && getGDPRConsent() != 1;
    }

    /**
     * True in a GDPR country while the user has not been asked.
     */
    public static boolean needConsent() {
        return isGDPRCountry() && getGDPRConsent() == 0;
    }

    /**
     * The application meta-data value as a string, or null when absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean getMetaDataBoolean(Context context, String key) {
        return Boolean.parseBoolean(getMetaData(context, key));
    }

    /**
     * Anchored adaptive AdMob banners are a remote setting, off by default.
     */
    public static boolean isAdmobAdaptiveBannerOn() {
        return DGAdRemoteConfig.getInstance().getBoolForKey("admob_adaptive_banner", false);
    }
}
