/*
 * build turns one placement's JSON into this object in a fixed order: options, platform extras,
 * priorities, then strategies and bidding. It makes the strategies last because DGAdStrategy.build
 * receives this object while it is still being filled. After that the object is only read. The
 * lookups join its parts: getPrice reads the priority list, getSdkId reads a platform's extras
 * through SDK_ID_KEYS, and getPlatformId does the reverse by scanning every platform. Every list
 * defaults to empty rather than null, and bidding stays null unless it yields at least one
 * platform.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One placement's config (or its "subs" part): the platforms' extras, the priority list for the
 * user's country ("countries" holds a list per country code; a country without one gets the first
 * list), the cache strategies, the bidding strategy and the options.
 */
public class DGAdPlacementData {
    /**
     * Extras keys that hold a platform's SDK unit id, in lookup order.
     */
    private static final String[] SDK_ID_KEYS = {"platform_id", "platform_placement_id", "platform_slot_id"};

    private DGAdType mAdType = DGAdType.Unknown;
    private boolean mIsSubs;
    private JSONObject mPlatforms = new JSONObject();
    private DGAdPriority[] mPriorities = new DGAdPriority[0];
    private DGAdStrategy[] mStrategies = new DGAdStrategy[0];
    private DGAdStrategy mBidding;
    /**
     * build always sets this; it is null only on an object not made by build.
     */
    private Option mOption;

    /**
     * The "options" entry. Times are given in seconds and kept in milliseconds, except the subs
     * window, which stays in seconds.
     */
    public static class Option {
        private final long mRefreshInterval;
        private final long mLaunchDelay;
        private final long mSchedualInterval;
        private final long mSubsLimitSecs;
        private final int mSubsMaxPresents;

        Option(JSONObject options) {
            // Seconds may be fractional: 1.5 becomes 1500 ms, and any fraction of a millisecond is
            // cut off by the cast.
            mRefreshInterval = (long) (options.optDouble("refresh_time", 0) * 1000);
            mLaunchDelay = (long) (options.optDouble("launch_delay", 0) * 1000);
            // Unlike the other times, this one defaults to 1 s, that is 1000 ms.
            mSchedualInterval = (long) (options.optDouble("schedule_interval", 1) * 1000);
            // The default is 86 400 s, one day, and it stays in seconds.
            mSubsLimitSecs = options.optLong("subs_limit_secs", 24 * 3600);
            // When the key is absent, this is 0.
            mSubsMaxPresents = options.optInt("subs_max_presents", 0);
        }

        public long getRefreshInterval() {
            return mRefreshInterval;
        }

        public long getLaunchDelay() {
            return mLaunchDelay;
        }

        public long getSchedualInterval() {
            return mSchedualInterval;
        }

        public long getSubsLimitSecs() {
            return mSubsLimitSecs;
        }

        public int getSubsMaxPresents() {
            return mSubsMaxPresents;
        }
    }

    public static DGAdPlacementData build(JSONObject json, DGAdType adType, boolean isSubs) {
        DGAdPlacementData data = new DGAdPlacementData();
        data.mAdType = adType;
        data.mIsSubs = isSubs;
        // A null json gives default options and empty lists, with the given type and subs flag.
        if (json == null) {
            json = new JSONObject();
        }
        JSONObject options = json.optJSONObject("options");
        data.mOption = new Option(options != null ? options : new JSONObject());
        JSONObject platforms = json.optJSONObject("platforms");
        if (platforms != null) {
            data.mPlatforms = platforms;
        }

        String country = DGAdUtils.getCountryCode();
        JSONObject countries = json.optJSONObject("countries");
        JSONArray list = null;
        if (countries != null) {
            // A null country code, a missing list or an empty list falls back to the "all" list.
            // Example: "US": [] uses "all". Without "countries" there are no priorities.
            list = country != null ? countries.optJSONArray(country) : null;
            if (list == null || list.length() == 0) {
                list = countries.optJSONArray("all");
            }
        }
        if (list != null) {
            data.mPriorities = new DGAdPriority[list.length()];
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                // An element that is not an object gives a null platform, an eCPM of 0 and false.
                // The flag is true only for a platform that has an entry in "platforms".
                String platform = entry != null ? entry.optString("platform", null) : null;
                double ecpm = entry != null ? entry.optDouble("ecpm", 0) : 0;
                data.mPriorities[i] = new DGAdPriority(platform, ecpm, platform != null && data.mPlatforms.has(platform));
            }
        }

        // Strategies read the type, the subs flag and the priorities set above.
        JSONArray strategies = json.optJSONArray("strategies");
        if (strategies != null) {
            data.mStrategies = new DGAdStrategy[strategies.length()];
            for (int i = 0; i < strategies.length(); i++) {
                // Each array element gives one strategy; an element that is not an object is
                // passed on as null.
                data.mStrategies[i] = DGAdStrategy.build(strategies.optJSONObject(i), country, data);
            }
        }
        JSONObject bidding = json.optJSONObject("bidding");
        if (bidding != null) {
            DGAdStrategy strategy = DGAdStrategy.build(bidding, country, data);
            // A bidding strategy that yields no platforms is dropped, so hasBidding is false.
            if (strategy.getPlatforms() != null && strategy.getPlatforms().length > 0) {
                data.mBidding = strategy;
            }
        }
        return data;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public boolean isSubs() {
        return mIsSubs;
    }

    public Option getOption() {
        return mOption;
    }

    public JSONObject getPlatforms() {
        return mPlatforms;
    }

    public boolean contains(String platformId) {
        // This checks only for the key, whatever type its value has.
        return mPlatforms.has(platformId);
    }

    public DGAdPriority[] getPriorities() {
        return mPriorities;
    }

    public DGAdStrategy[] getStrategies() {
        return mStrategies;
    }

    public boolean hasBidding() {
        return mBidding != null;
    }

    public DGAdStrategy getBiddingStrategy() {
        return mBidding;
    }

    /**
     * The platform's eCPM in the priority list, 0 when it is not listed.
     */
    public double getPrice(String platformId) {
        for (DGAdPriority priority : mPriorities) {
            // The first matching entry wins. platformId must not be null, since equals is called
            // on it.
            if (platformId.equals(priority.getPlatformId())) {
                return priority.getEcpm();
            }
        }
        return 0;
    }

    /**
     * The platform's extras as a new map, or null when it is not configured.
     */
    public Map<String, Object> getPlatformInfo(String platformId) {
        JSONObject extras = mPlatforms.optJSONObject(platformId);
        if (extras == null) {
            return null;
        }
        // The map is shallow: it is new, but nested objects in it are the config's own.
        Map<String, Object> info = new HashMap<>();
        Iterator<String> it = extras.keys();
        while (it.hasNext()) {
            String key = it.next();
            info.put(key, extras.opt(key));
        }
        return info;
    }

    /**
     * The SDK unit id in the platform's extras, the id the cache database keys its ads by.
     */
    public String getSdkId(String platformId) {
        return sdkIdOf(getPlatformInfo(platformId));
    }

    /**
     * A linear scan that copies each platform's extras as it goes. It returns the first platform
     * whose SDK id matches, and null when none matches or sdkId is null.
     */
    public String getPlatformId(String sdkId) {
        Iterator<String> it = mPlatforms.keys();
        while (it.hasNext()) {
            String platformId = it.next();
            String id = getSdkId(platformId);
            if (id != null && id.equals(sdkId)) {
                return platformId;
            }
        }
        return null;
    }

    static String sdkIdOf(Map<String, Object> extras) {
        if (extras != null) {
            // Keys are tried in SDK_ID_KEYS order, and the first one present wins. toString turns
            // a numeric id such as 123 into "123".
            for (String key : SDK_ID_KEYS) {
                Object value = extras.get(key);
                if (value != null) {
                    return value.toString();
                }
            }
        }
        return null;
    }
}
