package com.ixnotia.admediation.common;

import android.os.Looper;

/**
 * Assertions that log a failed check and return, so callers carry on after them.
 */
public class DGAdAssert {
    public static void checkState(boolean expression) {
        checkState(expression, "state check failed");
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            DGAdLog.e("DGAdAssert: %s", message);
        }
    }

    /**
     * True when reference is non-null.
     */
    public static boolean checkNotNull(Object reference) {
        checkState(reference != null, "null reference");
        return reference != null;
    }

    public static void checkUiThread() {
        checkState(Looper.myLooper() == Looper.getMainLooper(), "not on the UI thread");
    }
}
