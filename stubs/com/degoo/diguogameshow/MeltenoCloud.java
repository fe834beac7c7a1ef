/*
 * Stand-in for the maker's cloud-save client (its servers are not available here). It holds the
 * listener that cloud results would reach.
 */
package com.degoo.diguogameshow;

public class MeltenoCloud {
    private static MeltenoCloudListener sListener;

    public static void setListener(MeltenoCloudListener listener) {
        sListener = listener;
    }
}
