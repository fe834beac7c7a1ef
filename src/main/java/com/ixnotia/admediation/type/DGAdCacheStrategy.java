package com.ixnotia.admediation.type;

/**
 * Min is used on low devices: placements share one request manager. Max gives each its own.
 */
public enum DGAdCacheStrategy {
    Min, Max
}
