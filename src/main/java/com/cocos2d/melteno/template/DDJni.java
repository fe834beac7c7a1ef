package com.cocos2d.melteno.template;

import com.ixnotia.admediation.common.DGAdUtils;

import java.util.Arrays;

/**
 * Static bridge between the game and the Java side.
 */
public class DDJni {
    static final String TEST_SWITCHES_META_DATA_KEY = "com.melteno.test.switches";

    /**
     * True when key is one of the comma-separated test switches in the application meta-data
     * "com.melteno.test.switches".
     */
    public static boolean isTestOn(String key) {
        String switches = Utils.getContext() != null ? DGAdUtils.getMetaData(Utils.getContext(), TEST_SWITCHES_META_DATA_KEY) : null;
        return switches != null && Arrays.asList(switches.split(",")).contains(key);
    }
}
