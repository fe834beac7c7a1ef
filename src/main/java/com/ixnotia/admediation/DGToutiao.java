/*
 * Starts TTAdSdk once per process and keeps one shared TTAdNative loader. It also converts between
 * mediation data and SDK values: it checks placement data for its app and slot keys, turns a
 * local-extras price into a DGAdBid, and maps SDK integer error codes to DGAdErrorCode.
 * getAdNative stays null until init has run.
 */
package com.ixnotia.admediation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.ixnotia.admediation.bidding.DGAdBid;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DGToutiao {

    public static final String PLACEMENT_APP_KEY = "platform_app_id";
    public static final String PLACEMENT_ID_KEY = "platform_slot_id";

    /**
     * Set by the first init call before the SDK reports success or failure, so true means init was
     * attempted, not that it succeeded.
     */
    public static AtomicBoolean isInited = new AtomicBoolean(false);

    private static TTAdNative sAdNative = null;

    public static TTAdNative getAdNative() {
        return sAdNative;
    }

    public static boolean isValid(@NonNull Map<String, Object> customEventData) {
        // Checks only that both keys are present; their values may be null or of any type.
        return customEventData.containsKey(PLACEMENT_APP_KEY) && customEventData.containsKey(PLACEMENT_ID_KEY);
    }

    public static void init(@NonNull Context context, @NonNull String appId) {

        // getAndSet lets only the first caller configure the SDK. Later calls, even with a
        // different appId, do nothing.
        if (!isInited.getAndSet(true)) {

            DGAdLog.d("DGToutiao init:appId=%s", appId);

            // Not under GDPR gives setGDPR(0) and setCCPA(0); under GDPR both become 1.
            boolean isPersonalized = !DGAdUtils.fallUnderGDPR();

            TTAdConfig.Builder builder = new TTAdConfig.Builder()
                    .appId(appId)
                    .useTextureView(false)
                    .debug(false)
                    .supportMultiProcess(false)
                    .setGDPR(isPersonalized ? 0 : 1)
                    .setCCPA(isPersonalized ? 0 : 1)
                    .coppa(0);

            // In test-ad mode a fixed device data payload is attached to the config.
            if (DGAdSetting.isTestAdModel()) {
                builder.data("[{\"name\":\"device_id\",\"vale\":\"90b3def2-db0b-44d5-875c-d38a37c99b53\"}]");
            }

            TTAdSdk.init(context.getApplicationContext(), builder.build(), new TTAdSdk.InitCallback() {
                @Override
                public void success() {
                    DGAdLog.d("DGToutiao init success");
                }

                @Override
                public void fail(int code, String msg) {
                    DGAdLog.d("DGToutiao init fail:%d %s",code, (msg != null ? msg : "null"));
                }
            });

            // Created right after init, without waiting for its callback. Like init, it gets the
            // application context, so the static loader holds no activity.
            sAdNative = TTAdSdk.getAdManager().createAdNative(context.getApplicationContext());
        }
    }

    @Nullable
    public static DGAdBid toBid(@Nullable Map<String, Object> localExtras) {
        // Null is returned only for a null map; a map without a usable price still builds a bid
        // with no price set.
        if (null == localExtras) {
            return null;
        }

        DGAdBid.Builder builder = new DGAdBid.Builder();

        if (localExtras.containsKey("price")) {
            Object object = localExtras.get("price");
            // A Double is used as is. A Float or String trips checkState but is still applied when
            // convertible, and an unparseable string leaves the price unset.
            if (object instanceof Double) {
                builder.setPrice((Double) localExtras.get("price"));
            } else if (object instanceof Float) {
                DGAdAssert.checkState(false);
                builder.setPrice((Float) localExtras.get("price"));
            } else if (object instanceof String) {
                DGAdAssert.checkState(false);
                String priceStr = (String) localExtras.get("price");
                try {
                    double price = Double.parseDouble(priceStr);
                    builder.setPrice(price);
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return builder.build();
    }

    @NonNull
    public static DGAdErrorCode getErrorCode(int errorCode) {

        // Example: 40024 trips the state check and then maps to ADAPTER_CONFIGURATION_ERROR. 50001
        // is outside the range and reaches the switch, while 40000 falls to UNSPECIFIED.
        if (errorCode >= 40001 && errorCode < 50000) {
            // these codes signal an outdated SDK
            if (40024 == errorCode || 40025 == errorCode) {
                DGAdAssert.checkState(false, "Please update to the latest SDK");
            }
            return DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
        }

        // map remaining SDK error codes to mediation error codes
        switch (errorCode) {
            case -8:
                return DGAdErrorCode.LOAD_TOO_FREQUENTLY_ERROR;
            case -2:
                return DGAdErrorCode.NO_CONNECTION;
            case 10002:
                return DGAdErrorCode.NETWORK_TIMEOUT;
            case 20001:
                return DGAdErrorCode.NO_FILL;
            case 50001:
                return DGAdErrorCode.SERVER_ERROR;
            default:
                return DGAdErrorCode.UNSPECIFIED;
        }
    }
}
