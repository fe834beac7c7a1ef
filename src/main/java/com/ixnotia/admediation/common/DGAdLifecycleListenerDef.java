package com.ixnotia.admediation.common;

import android.app.Activity;

/**
 * Lifecycle listener whose methods do nothing; subclasses override what they need. The back key
 * is not consumed by default.
 */
public class DGAdLifecycleListenerDef {
    public void onCreate(Activity activity) {}

    public void onStart(Activity activity) {}

    public void onResume(Activity activity) {}

    public void onPause(Activity activity) {}

    public void onStop(Activity activity) {}

    public void onRestart(Activity activity) {}

    public void onDestroy(Activity activity) {}

    public boolean onBackPressed(Activity activity) {
        return false;
    }
}
