/*
 * Gathers what the Fyber events share: the two extras keys they read, starting the Inneractive
 * SDK, and mapping its error codes onto DGAdErrorCode.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * Fyber SDK setup shared by the Fyber events.
 */
public class DGFyber {
    public static final String APP_ID_KEY = "platform_app_id";
    public static final String PLACEMENT_ID_KEY = "platform_placement_id";

    /**
     * Checks only that both keys are present.
     */
    public static boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(APP_ID_KEY) && extras.containsKey(PLACEMENT_ID_KEY);
    }

    /**
     * Asks the Inneractive SDK directly, so it reflects any initialisation, not only calls made
     * through init.
     */
    public static boolean wasInitialized() {
        return InneractiveAdManager.wasInitialized();
    }

    public static void init(Context context, String appId) {
        DGAdLog.d("DGFyber init:appId=%s", appId);
        InneractiveAdManager.initialize(context, appId);
    }

    /**
     * Several SDK codes fold into one mediation code. Both timeouts become NETWORK_TIMEOUT, and
     * bad input or an uninitialised SDK count as configuration errors. For example, LOAD_TIMEOUT
     * maps to NETWORK_TIMEOUT, and null or any unlisted code maps to UNSPECIFIED.
     */
    public static DGAdErrorCode convert(InneractiveErrorCode errorCode) {
        if (errorCode == null) {
            return DGAdErrorCode.UNSPECIFIED;
        }
        switch (errorCode) {
            case NO_FILL:
                return DGAdErrorCode.NO_FILL;
            case CONNECTION_ERROR:
                return DGAdErrorCode.NO_CONNECTION;
            case CONNECTION_TIMEOUT:
            case LOAD_TIMEOUT:
                return DGAdErrorCode.NETWORK_TIMEOUT;
            case SERVER_INVALID_RESPONSE:
                return DGAdErrorCode.SERVER_ERROR;
            case INVALID_INPUT:
            case SDK_NOT_INITIALIZED:
                return DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
            default:
                return DGAdErrorCode.UNSPECIFIED;
        }
    }
}
