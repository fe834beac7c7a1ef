/*
 * Stand-in for the maker's stats client listener (its servers are not available here).
 */
package com.degoo.diguogameshow;

public interface MeltenoStaListener {
    void onNetworkInfo(String result);

    void onIP(String status, String cc, boolean ipLocationInVn);
}
