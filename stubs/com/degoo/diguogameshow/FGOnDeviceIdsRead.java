/*
 * Stand-in for the maker's device-id callback (its servers are not available here).
 */
package com.degoo.diguogameshow;

public interface FGOnDeviceIdsRead {
    void onGoogleAdIdRead(String googleAdId);
}
