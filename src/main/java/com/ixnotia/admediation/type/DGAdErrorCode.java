package com.ixnotia.admediation.type;

/**
 * Mediation error codes that the network events map their SDK errors to.
 */
public enum DGAdErrorCode {
    ADAPTER_CONFIGURATION_ERROR,
    ADAPTER_NOT_FOUND,
    INTERNAL_ERROR,
    LOAD_TOO_FREQUENTLY_ERROR,
    NETWORK_TIMEOUT,
    NO_CONNECTION,
    NO_FILL,
    SERVER_ERROR,
    UNSPECIFIED,
    VIDEO_NOT_AVAILABLE,
    VIDEO_PLAYBACK_ERROR
}
