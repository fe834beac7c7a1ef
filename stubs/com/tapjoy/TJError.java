/*
 * Stand-in for the Tapjoy SDK's error (the Tapjoy offerwall service is not available here).
 */
package com.tapjoy;

public class TJError {
    public final String message;

    public TJError(int code, String message) {
        this.message = message;
    }
}
