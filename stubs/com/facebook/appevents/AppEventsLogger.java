/*
 * Stand-in for the Facebook SDK's app events logger (the SDK is not available here). It keeps
 * the names of the events logged, in order.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> sEvents = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        sEvents.add(eventName);
    }

    public static List<String> getLoggedEvents() {
        return new ArrayList<>(sEvents);
    }
}
