/*
 * Fetches a per-package JSON list of device models through DGAdJson and answers whether this
 * device's Build.MODEL is in it. updateDevices builds the DGAdJson on its first call and starts an
 * async load. onJsonLoaded then notifies the listener whether or not the load succeeded.
 * isLowDevice reads whatever document mJson holds at that moment, so it returns false before any
 * document exists.
 */
package com.ixnotia.admediation.extent;

import android.os.Build;

import com.ixnotia.admediation.DGAdJson;
import com.ixnotia.admediation.common.DGAdUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list of low devices, a JSON document per package: {"models": [Build.MODEL values]}. A low
 * device caches ads with the Min strategy.
 */
public class DGS3Devices implements DGAdJson.Listener {
    /**
     * The %s is filled with the package name in updateDevices.
     */
    static final String URL = DGAdJson.STORAGE + "/admediation/%s/devices.json";

    private static DGS3Devices sInstance;
    private static String sPackageName;

    private DGAdJson mJson;
    private DGS3DevicesListener mListener;

    public interface DGS3DevicesListener {
        void onDevicesLoaded(DGS3Devices devices);
    }

    public static synchronized DGS3Devices getInstance() {
        if (sInstance == null) {
            sInstance = new DGS3Devices();
        }
        return sInstance;
    }

    /**
     * Takes effect only if called before the first updateDevices, since the DGAdJson and its URL
     * are built once.
     */
    public static void setPackageName(String packageName) {
        sPackageName = packageName;
    }

    public void setListener(DGS3DevicesListener listener) {
        mListener = listener;
    }

    /**
     * Fetches the list, then answers; a failed fetch answers with the list held before.
     */
    public void updateDevices() {
        if (mJson == null) {
            // Falls back to the app's own package when none was set.
            String packageName = sPackageName != null ? sPackageName : DGAdUtils.getContext().getPackageName();
            mJson = new DGAdJson(DGAdUtils.getContext(), String.format(URL, packageName), "devices");
        }
        mJson.async(this);
    }

    @Override
    public void onJsonLoaded(DGAdJson json, boolean success) {
        if (mListener != null) {
            mListener.onDevicesLoaded(this);
        }
    }

    public boolean isLowDevice() {
        // A missing DGAdJson, document or "models" array all end in false rather than an
        // exception.
        JSONObject document = mJson != null ? mJson.getJsonObject() : null;
        JSONArray models = document != null ? document.optJSONArray("models") : null;
        if (models != null) {
            for (int i = 0; i < models.length(); i++) {
                // Comparison ignores case, so "pixel 3" in the list matches a MODEL of "Pixel 3".
                if (Build.MODEL.equalsIgnoreCase(models.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
