/*
 * Stand-in for Firebase Crashlytics (Firebase is not available here). It keeps the exceptions the
 * app records.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();
    private final List<Throwable> mRecorded = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void recordException(Throwable throwable) {
        mRecorded.add(throwable);
    }

    public List<Throwable> getRecorded() {
        return new ArrayList<>(mRecorded);
    }
}
