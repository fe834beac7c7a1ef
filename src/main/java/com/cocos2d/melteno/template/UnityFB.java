/*
 * Keeps one lazily made instance that owns a Facebook CallbackManager. onCreate must run before
 * onActivityResult, which drops results until then. logEvent is static and only needs Utils'
 * context to be set.
 */
package com.cocos2d.melteno.template;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;

/**
 * Facebook app events, and the activity results of Facebook dialogs.
 */
public class UnityFB {
    private static UnityFB sInstance;
    private CallbackManager mCallbackManager;

    public static synchronized UnityFB getInstance() {
        if (sInstance == null) {
            sInstance = new UnityFB();
        }
        return sInstance;
    }

    public void onCreate() {
        // Each call replaces the manager, so callbacks registered on an earlier one stop receiving
        // results.
        mCallbackManager = CallbackManager.Factory.create();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void logEvent(String name, Bundle params) {
        AppEventsLogger.newLogger(Utils.getContext()).logEvent(name, params);
    }
}
