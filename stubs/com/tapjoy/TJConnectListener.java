/*
 * Stand-in for the Tapjoy SDK's connect listener (the Tapjoy offerwall service is not available
 * here).
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
