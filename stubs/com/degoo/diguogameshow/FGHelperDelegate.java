/*
 * Stand-in for the maker's device-helper delegate (its servers are not available here).
 */
package com.degoo.diguogameshow;

public interface FGHelperDelegate {
    String getAdjustId();

    void runOnGameThread(Runnable runnable);

    int getPlatform();
}
