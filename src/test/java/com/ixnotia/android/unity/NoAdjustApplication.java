package com.ixnotia.android.unity;

import android.content.pm.ApplicationInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Android creates it when its manifest has no Adjust token.
 */
public class NoAdjustApplication extends StorageApplication {
    @Override
    public void onCreate() {
        ApplicationInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo;
        info.metaData.putString(Adjust_App_Token, "");
        super.onCreate();
    }
}
