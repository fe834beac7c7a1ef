package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The mediation config, a JSON document per package:
 * {"placements": {name: {"type": DGAdType name, "options": {...}, "platforms": {key: extras},
 * "countries": {...}, "strategies": [...], "bidding": {...}, "subs": {...}}}}.
 * Platform keys are a DGAdPlatform name in lower case, an underscore and a number, e.g.
 * "googleadmanager_0" or "facebook_0".
 */
public class DGAdConfig implements DGAdJson.Listener {
    static final String URL = DGAdJson.STORAGE + "/admediation/%s/config.json";

    private static DGAdConfig sInstance;
    private static String sPackageName;

    private DGAdJson mJson;
    private JSONObject mPlacements = new JSONObject();
    private DGAdCacheStrategy mStrategy = DGAdCacheStrategy.Max;
    private DGAdConfigListener mListener;

    public interface DGAdConfigListener {
        void onConfigLoaded(DGAdConfig config);
    }

    public static synchronized DGAdConfig getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdConfig();
        }
        return sInstance;
    }

    /**
     * The package whose config is fetched; the app's own until set.
     */
    public static void setPackageName(String packageName) {
        sPackageName = packageName;
    }

    /**
     * Fetches the config, then answers with it. A failed fetch answers with the config held
     * before, or the bundled one.
     */
    public void updateConfig(DGAdConfigListener listener) {
        mListener = listener;
        if (mJson == null) {
            String packageName = sPackageName != null ? sPackageName : DGAdUtils.getContext().getPackageName();
            mJson = new DGAdJson(DGAdUtils.getContext(), String.format(URL, packageName), "config");
        }
        mJson.async(this);
    }

    @Override
    public void onJsonLoaded(DGAdJson json, boolean success) {
        JSONObject document = json.getJsonObject();
        JSONObject placements = document != null ? document.optJSONObject("placements") : null;
        mPlacements = placements != null ? placements : new JSONObject();
        if (mListener != null) {
            mListener.onConfigLoaded(this);
        }
    }

    public DGAdCacheStrategy getStrategy() {
        return mStrategy;
    }

    public void setStrategy(DGAdCacheStrategy strategy) {
        mStrategy = strategy;
    }

    public String[] getPlacements() {
        List<String> names = new ArrayList<>();
        Iterator<String> it = mPlacements.keys();
        while (it.hasNext()) {
            names.add(it.next());
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * The stored placement object itself, so edits to it reach the placement built from it.
     */
    public JSONObject getPlacementData(String placement) {
        return mPlacements.optJSONObject(placement);
    }

    public JSONObject getPlatforms(String placement) {
        JSONObject data = getPlacementData(placement);
        return data != null ? data.optJSONObject("platforms") : null;
    }

    /**
     * The placement's "options" entry, 0 when absent.
     */
    public long getPlacementOptionNumber(String placement, String key) {
        JSONObject data = getPlacementData(placement);
        JSONObject options = data != null ? data.optJSONObject("options") : null;
        return options != null ? options.optLong(key, 0) : 0;
    }

    public static DGAdType getAdType(String placement) {
        JSONObject data = getInstance().getPlacementData(placement);
        String type = data != null ? data.optString("type", null) : null;
        if (type != null) {
            for (DGAdType t : DGAdType.values()) {
                if (t.name().equals(type)) {
                    return t;
                }
            }
        }
        return DGAdType.Unknown;
    }

    /**
     * "facebook_0" gives Facebook; an unknown name gives Unknown.
     */
    public static DGAdPlatform getAdPlatform(String platformKey) {
        if (platformKey == null) {
            return DGAdPlatform.Unknown;
        }
        int cut = platformKey.lastIndexOf('_');
        String name = cut > 0 ? platformKey.substring(0, cut) : platformKey;
        for (DGAdPlatform platform : DGAdPlatform.values()) {
            if (platform.name().equalsIgnoreCase(name)) {
                return platform;
            }
        }
        return DGAdPlatform.Unknown;
    }

    /**
     * The cache database key of an ad type; null for Unknown.
     */
    public static String adTypeToString(DGAdType type) {
        return type == null || type == DGAdType.Unknown ? null : type.name();
    }

    /**
     * Only full-screen ads have subs data.
     */
    public static boolean isSubsSupports(DGAdType type) {
        return type.isFullScreenAd();
    }
}
