/*
 * A process-wide singleton that the host activity calls for each lifecycle step. Each step is
 * passed to every registered listener in the order the listeners were added. Listeners are never
 * removed here.
 */
package com.ixnotia.admediation.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards the activity lifecycle to the listeners that networks register.
 */
public class DGAdLifecycleManager {
    private static DGAdLifecycleManager sInstance;
    /**
     * Registration does not check for duplicates, so a listener added twice is called twice for
     * each step.
     */
    private final List<DGAdLifecycleListenerDef> mListeners = new ArrayList<>();

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized DGAdLifecycleManager getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdLifecycleManager();
        }
        return sInstance;
    }

    public void addListener(DGAdLifecycleListenerDef listener) {
        mListeners.add(listener);
    }

    public void onCreate(Activity activity) {
        // Each method iterates a copy of the list. A listener that registers another during a
        // callback therefore does not disturb the loop, and the new listener is first called on
        // the next step.
        for (DGAdLifecycleListenerDef l : new ArrayList<>(mListeners)) l.onCreate(activity);
    }

    public void onStart(Activity activity) {
        for (DGAdLifecycleListenerDef l : new ArrayList<>(mListeners)) l.onStart(activity);
    }

    public void onResume(Activity activity) {
        for (DGAdLifecycleListenerDef l : new ArrayList<>(mListeners)) l.onResume(activity);
    }

    public void onPause(Activity activity) {
        for (DGAdLifecycleListenerDef l : new ArrayList<>(mListeners)) l.onPause(activity);
    }

    public void onStop(Activity activity) {
        for (DGAdLifecycleListenerDef l : new ArrayList<>(mListeners)) l.onStop(activity);
    }

    public void onRestart(Activity activity) {
        for (DGAdLifecycleListenerDef l : new ArrayList<>(mListeners)) l.onRestart(activity);
    }

    public void onDestroy(Activity activity) {
        for (DGAdLifecycleListenerDef l : new ArrayList<>(mListeners)) l.onDestroy(activity);
    }

    /**
     * True when a listener consumed the back key; later listeners are not asked.
     */
    public boolean onBackPressed(Activity activity) {
        // Listeners after the one that returns true are skipped. With no listeners the result is
        // false.
        for (DGAdLifecycleListenerDef l : new ArrayList<>(mListeners)) {
            if (l.onBackPressed(activity)) {
                return true;
            }
        }
        return false;
    }
}
