/*
 * Stand-in for the Adjust SDK's attribution listener (the Adjust service is not available here).
 */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
