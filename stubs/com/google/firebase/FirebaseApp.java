/*
 * Stand-in for Firebase's app (Firebase is not available here).
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> sApps = new ArrayList<>();

    /**
     * Unlike Firebase, which returns null when no options are configured, this stub always returns
     * an app and ignores the context.
     */
    public static FirebaseApp initializeApp(Context context) {
        if (sApps.isEmpty()) {
            sApps.add(new FirebaseApp());
        }
        return sApps.get(0);
    }

    public static List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(sApps);
    }
}
