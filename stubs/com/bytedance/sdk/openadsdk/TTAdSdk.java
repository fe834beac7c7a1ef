/*
 * Stand-in for the Pangle SDK entry point (the SDK is not available here). Init answers on a
 * later pass of the main looper: it succeeds with an app id and fails without one. Ads load only
 * after a successful init.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdSdk {
    public static final int INIT_ERROR_APP_ID = 40004;

    private static TTAdConfig sConfig;
    private static boolean sInitSuccess;
    private static final TTAdManager sAdManager = new TTAdManager();

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, final TTAdConfig config, final InitCallback callback) {
        sConfig = config;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (config.getAppId() == null || config.getAppId().isEmpty()) {
                    callback.fail(INIT_ERROR_APP_ID, "app id is empty");
                } else {
                    sInitSuccess = true;
                    callback.success();
                }
            }
        });
    }

    public static boolean isInitSuccess() {
        return sInitSuccess;
    }

    public static TTAdConfig getConfig() {
        return sConfig;
    }

    public static TTAdManager getAdManager() {
        return sAdManager;
    }
}
