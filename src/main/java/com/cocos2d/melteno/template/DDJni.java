package com.cocos2d.melteno.template;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ixnotia.admediation.common.DGAdUtils;

import java.util.Arrays;

/**
 * Static bridge between the game and the Java side.
 */
public class DDJni {
    static final String TEST_SWITCHES_META_DATA_KEY = "com.melteno.test.switches";
    private static ProgressDialog sProgress;

    /**
     * A modal waiting indicator over the current activity, until dismissProgress.
     */
    public static void showProgress(String message) {
        dismissProgress();
        Activity activity = Utils.getActivity();
        if (activity != null && !activity.isFinishing()) {
            sProgress = ProgressDialog.show(activity, null, message, true, false);
        }
    }

    /**
     * Asks the game handler, on the main thread, for the exit confirmation.
     */
    public static void showExitConfirmDlg() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                PubShareService.getInstance().getGameHandler().showExitConfirmDlg();
            }
        });
    }

    public static void dismissProgress() {
        if (sProgress != null) {
            sProgress.dismiss();
            sProgress = null;
        }
    }

    /**
     * True when key is one of the comma-separated test switches in the application meta-data
     * "com.melteno.test.switches".
     */
    public static boolean isTestOn(String key) {
        String switches = Utils.getContext() != null ? DGAdUtils.getMetaData(Utils.getContext(), TEST_SWITCHES_META_DATA_KEY) : null;
        return switches != null && Arrays.asList(switches.split(",")).contains(key);
    }
}
