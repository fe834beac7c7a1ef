/*
 * Translates an AdMob AdRequest error code into the mediation's DGAdErrorCode. Two pairs of codes
 * each collapse into one value, and any code not listed becomes UNSPECIFIED.
 */
package com.ixnotia.admediation;

import com.google.android.gms.ads.AdRequest;
import com.ixnotia.admediation.type.DGAdErrorCode;

/**
 * Maps Google Mobile Ads error codes to mediation error codes.
 */
public class ConvertError {
    public static DGAdErrorCode fromAdmob(int code) {
        switch (code) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return DGAdErrorCode.INTERNAL_ERROR;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
            // A missing app id is treated as a configuration error, the same as an invalid
            // request.
            case AdRequest.ERROR_CODE_APP_ID_MISSING:
                return DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return DGAdErrorCode.NO_CONNECTION;
            case AdRequest.ERROR_CODE_NO_FILL:
            // A no-fill from mediation counts the same as an ordinary no-fill.
            case AdRequest.ERROR_CODE_MEDIATION_NO_FILL:
                return DGAdErrorCode.NO_FILL;
            default:
                return DGAdErrorCode.UNSPECIFIED;
        }
    }
}
