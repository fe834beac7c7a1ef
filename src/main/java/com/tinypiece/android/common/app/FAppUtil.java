package com.tinypiece.android.common.app;

import android.content.Context;

import com.ixnotia.admediation.common.DGAdUtils;

/**
 * App helpers.
 */
public class FAppUtil {
    /**
     * The application meta-data value, or null when absent.
     */
    public static String getMetaData(Context context, String key) {
        return DGAdUtils.getMetaData(context, key);
    }
}
