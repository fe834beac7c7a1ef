/*
 * Stand-in for Google Mobile Ads' AdError (the SDK is not available here).
 */
package com.google.android.gms.ads;

public class AdError {
    public static final String DOMAIN = "com.google.android.gms.ads";

    private final int mCode;
    private final String mMessage;

    public AdError(int code, String message, String domain) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return "AdError{code=" + mCode + ", message=" + mMessage + "}";
    }
}
