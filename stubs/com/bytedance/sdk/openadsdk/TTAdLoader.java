/*
 * Part of the Pangle SDK stand-in (the SDK is not available here): the loader TTAdManager
 * creates. A load answers on a later pass of the main looper. It needs a successful init and a
 * slot id; otherwise it fails with the SDK's error code. A filled ad bids the stand-in's price.
 */
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

class TTAdLoader implements TTAdNative {
    static final int ERROR_NOT_INIT = 40000;
    static final int ERROR_SLOT_ID = 40006;
    /** eCPM that every stand-in ad bids, reported as "price" in its media extra info. */
    static final double PRICE = 1.5;

    private static int check(AdSlot adSlot) {
        if (!TTAdSdk.isInitSuccess()) {
            return ERROR_NOT_INIT;
        }
        if (adSlot.getCodeId() == null || adSlot.getCodeId().isEmpty()) {
            return ERROR_SLOT_ID;
        }
        return 0;
    }

    @Override
    public void loadFullScreenVideoAd(final AdSlot adSlot, final FullScreenVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int error = check(adSlot);
                if (error != 0) {
                    listener.onError(error, "load failed");
                    return;
                }
                listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd(PRICE));
                listener.onFullScreenVideoCached();
            }
        });
    }

    @Override
    public void loadRewardVideoAd(final AdSlot adSlot, final RewardVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int error = check(adSlot);
                if (error != 0) {
                    listener.onError(error, "load failed");
                    return;
                }
                listener.onRewardVideoAdLoad(new TTRewardVideoAd(PRICE));
                listener.onRewardVideoCached();
            }
        });
    }
}
