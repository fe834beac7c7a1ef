/*
 * Stand-in for the AppLovin SDK's ad service (the SDK is not available here). A load for a zone
 * id fills on a later pass of the main looper; one without a zone fails with the invalid-zone
 * error.
 */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    public static final int INVALID_ZONE = -7;

    public void loadNextAdForZoneId(final String zoneId, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (zoneId == null || zoneId.isEmpty()) {
                    listener.failedToReceiveAd(INVALID_ZONE);
                    return;
                }
                listener.adReceived(new AppLovinAd() {
                    @Override
                    public String getZoneId() {
                        return zoneId;
                    }
                });
            }
        });
    }
}
