/*
 * Stand-in for the maker's IP and stats client (its servers are not available here). The IP
 * service cannot be reached, so an IP query answers, on a later pass of the main looper, that the
 * location is unknown.
 */
package com.degoo.diguogameshow;

import android.os.Handler;
import android.os.Looper;

public class MeltenoSta {
    private static MeltenoStaListener sListener;

    public static void setListener(MeltenoStaListener listener) {
        sListener = listener;
    }

    public static void queryIP() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) {
                    sListener.onIP("unreachable", "", false);
                }
            }
        });
    }
}
