/*
 * Stand-in for the Fyber Marketplace SDK's request error codes (the SDK is not available here).
 */
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode {
    NO_FILL,
    CONNECTION_ERROR,
    CONNECTION_TIMEOUT,
    LOAD_TIMEOUT,
    SERVER_INVALID_RESPONSE,
    INVALID_INPUT,
    SDK_NOT_INITIALIZED,
    UNSPECIFIED
}
