/*
 * Holds two static settings behind static accessors. The exception handler is null until the app
 * sets one, and test-ad mode starts off. recordException routes each throwable either to the
 * handler or to the error log.
 */
package com.ixnotia.admediation;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.common.DGAdLog;

/**
 * Process-wide settings: the app's exception handler and the test-ad mode.
 */
public class DGAdSetting {
    public interface ExceptionHandler {
        void onException(@NonNull Throwable throwable);
    }

    private static ExceptionHandler sExceptionHandler;
    private static boolean sTestAdModel = false;

    public static ExceptionHandler getExceptionHandler() {
        return sExceptionHandler;
    }

    public static void setExceptionHandler(ExceptionHandler handler) {
        sExceptionHandler = handler;
    }

    public static boolean isTestAdModel() {
        return sTestAdModel;
    }

    public static void setTestAdModel(boolean testAdModel) {
        sTestAdModel = testAdModel;
    }

    /**
     * Passed to the handler; only logged when none is set.
     */
    public static void recordException(Throwable throwable) {
        // The handler is read on every call, so setting it back to null returns to logging.
        if (sExceptionHandler != null) {
            sExceptionHandler.onException(throwable);
        } else {
            DGAdLog.e("recordException: %s", throwable);
        }
    }

    /**
     * The message is wrapped in a new Exception so it takes the same route as a thrown one.
     */
    public static void recordException(String message) {
        recordException(new Exception(message));
    }
}
