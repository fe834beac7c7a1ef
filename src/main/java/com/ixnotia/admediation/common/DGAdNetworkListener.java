/*
 * Receives the active network that DGAdNetwork passes on; it is null when none is active.
 */
package com.ixnotia.admediation.common;

import android.net.NetworkInfo;

public interface DGAdNetworkListener {
    void onNetworkStatusDidChange(NetworkInfo info);
}
