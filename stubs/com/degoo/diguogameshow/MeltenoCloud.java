/*
 * Stand-in for the maker's cloud-save client (its servers are not available here), so no cloud
 * result reaches the listener.
 */
package com.degoo.diguogameshow;

public class MeltenoCloud {
    public static void setListener(MeltenoCloudListener listener) {
    }
}
