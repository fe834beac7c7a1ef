/*
 * Turns one JSON strategy entry for an ad placement into a DGAdStrategy that holds request timing,
 * throttling settings, a cache grade, and the ordered priority indexes and platform ids the
 * strategy covers. build is the entry point. It reads each timing key, and when a key is absent it
 * keeps the field default and logs an error. It then resolves the index list through getIndexs,
 * drops invalid priorities for subs placements, and maps the remaining indexes to platform ids
 * that DGAdFactory supports for the placement's ad type. gradeHitTest and isInGrade report whether
 * a grade bit mask overlaps the strategy's grade.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.factory.DGAdFactory;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DGAdStrategy {
    /**
     * Saturation is copied as configured, with no range check.
     */
    private long mSaturation = 1;
    /**
     * This and the other interval fields are milliseconds: build multiplies the configured seconds
     * by 1000, so 1.5 becomes 1500.
     */
    private long mStartInterval = 1000;
    private long mRequestInterval = 3000;
    private long mRoundInterval = 15000;
    /**
     * build resets values below 1000 to 1000, and the cache group scales its request interval only
     * when this value is above 1000.
     */
    private long mDelayMultiple = 1000;         // 请求间隔倍数，1000 表示 1 倍
    private long mFrozenReqNums = 3;            // 降速连续未填充数量
    private long mFrozenMs = 5000;              // 降速控制时间
    private DGAdCacheGroupGrade mGrade = DGAdCacheGroupGrade.Low;
    /**
     * Both arrays stay null when no non-empty index list is found. mPlatforms can be shorter than
     * mGoupIndexs because unsupported platforms are left out, so positions in the two arrays need
     * not line up.
     */
    private int[] mGoupIndexs;
    private String[] mPlatforms;

    /**
     * Looks up ad_ids.<name> first and falls back to ad_ids.all, returning the first non-empty
     * array; for example {"ad_ids":{"foo":[],"all":[2,0]}} with name "foo" yields [2,0]. It
     * returns null when ad_ids is missing, when both lists are absent or empty, or when a value
     * has the wrong JSON type, which is logged.
     */
    public static JSONArray getIndexs(JSONObject jObject, String name) {
        JSONArray jArray = null;
        // The do/while(false) lets each break jump straight to the return with the current jArray.
        do {
            if (!jObject.has("ad_ids")) {
                break;
            }

            try {
                JSONObject adIds = jObject.getJSONObject("ad_ids");
                if (adIds.has(name)) {
                    jArray = adIds.getJSONArray(name);
                    if (jArray != null && jArray.length() > 0) {
                        break;
                    }
                }

                if (adIds.has("all")) {
                    jArray = adIds.getJSONArray("all");
                    if (jArray != null && jArray.length() > 0) {
                        break;
                    }
                }

                // no non-empty list found
                jArray = null;
            } catch (JSONException jsonException) {
                DGAdLog.e(jsonException.toString());
                jArray = null;
            }
        } while (false);
        return jArray;
    }

    /**
     * Always returns a strategy: if jObject has none of the keys, every default stands and
     * getGoupIndexs and getPlatforms return null.
     */
    public static DGAdStrategy build(JSONObject jObject, String name, DGAdPlacementData placement) {
        DGAdStrategy strategy = new DGAdStrategy();
        do {
            if (jObject.has("saturation")) {
                strategy.mSaturation = jObject.optLong("saturation", 1);
            } else {
                DGAdLog.e("saturation is not found!");
            }

            if (jObject.has("level")) {
                strategy.mGrade = DGAdCacheGroupGrade.parse(jObject.optLong("level", DGAdCacheGroupGrade.Low.getValue()));
            } else {
                DGAdLog.e("level is not found!");
            }

            if (jObject.has("loop_interval")) {
                // Fractions of a millisecond are truncated by the cast; 2.5 seconds gives 2500.
                strategy.mRoundInterval = (long) (jObject.optDouble("loop_interval", 15) * 1000.0);
            } else {
                DGAdLog.e("loop_interval is not found!");
            }

            if (jObject.has("start_interval")) {
                strategy.mStartInterval = (long)(jObject.optDouble("start_interval", 1) * 1000.0);
            } else {
                DGAdLog.e("start_interval is not found!");
            }

            if (jObject.has("request_interval")) {
                strategy.mRequestInterval = (long) (jObject.optDouble("request_interval", 3) * 1000.0);
            } else {
                DGAdLog.e("request_interval is not found!");
            }

            if (jObject.has("delay")) {
                strategy.mDelayMultiple = (long) (jObject.optDouble("delay", 1) * 1000.0);
                // A delay under 1, such as 0.5 (500), is reset to 1000 so the multiple never
                // shortens the request interval.
                if (strategy.mDelayMultiple < 1000) {
                    DGAdLog.e("invalid delay:%d!", strategy.mDelayMultiple);
                    strategy.mDelayMultiple = 1000;
                }
            } else {
                DGAdLog.e("delay is not found!");
            }

            if (jObject.has("unfilled_times")) {
                strategy.mFrozenReqNums = jObject.optLong("unfilled_times", 3);
                // Zero or negative counts fall back to 3.
                if (strategy.mFrozenReqNums < 1) {
                    DGAdLog.e("invalid unfilled_times:%d!", strategy.mFrozenReqNums);
                    strategy.mFrozenReqNums = 3;
                }
            } else {
                DGAdLog.e("unfilled_times is not found!");
            }

            if (jObject.has("request_sleep")) {
                strategy.mFrozenMs = (long) (jObject.optDouble("request_sleep", 5) * 1000.0);
            } else {
                DGAdLog.e("request_sleep is not found!");
            }

            JSONArray indexList = DGAdStrategy.getIndexs(jObject, name);

            if (indexList != null && placement.isSubs()) {
                // Filters a copy: the list belongs to the config, which a later build reads again.
                JSONArray configList = indexList;
                indexList = new JSONArray();
                for (int index = 0; index < configList.length(); index++) {
                    indexList.put(configList.opt(index));
                }
                // Walks backwards so that removing an element does not shift the positions still
                // to be visited; [0,1,2] with priority 1 invalid leaves [0,2]. Each value is used
                // as an index into placement.getPriorities().
                for (int index = indexList.length() - 1; index >= 0; index--) {
                    int indexValue = indexList.optInt(index);
                    DGAdPriority priority = placement.getPriorities()[indexValue];
                    if (!priority.isValid()) {
                        DGAdLog.d("remove index=%d,platform=%s", indexValue, priority.getPlatformId());
                        indexList.remove(index);
                    }
                }
            }

            // Every surviving index is kept, but only platform ids supported for the ad type reach
            // mPlatforms, and repeated platform ids are kept in order.
            if (indexList != null && indexList.length() > 0) {
                strategy.mGoupIndexs = new int[indexList.length()];
                List<String> platforms = new ArrayList<String>();
                for (int index = 0; index < indexList.length(); index++) {
                    strategy.mGoupIndexs[index] =  indexList.optInt(index);
                    DGAdPriority priority = placement.getPriorities()[strategy.mGoupIndexs[index]];
                    String platformId = priority.getPlatformId();
                    if (DGAdFactory.isAdSupported(DGAdConfig.getAdPlatform(platformId), placement.getAdType())) {
                        platforms.add(platformId);
                    } else {
                        DGAdLog.e("ad not supported:%s, type = %s", platformId, placement.getAdType());
                    }
                }

                strategy.mPlatforms = platforms.toArray(new String[platforms.size()]);
            } else {
                DGAdLog.e("ad_ids for %s is not found!", name);
            }
        } while (false);

        return strategy;
    }

    /**
     * The Default grade on either side matches everything; otherwise two masks match when they
     * share a bit, so 0b011 and 0b010 match while 0b100 and 0b011 do not.
     */
    public static boolean gradeHitTest(long hitValue, long gradeValue) {
        if (DGAdCacheGroupGrade.Default.getValue() == hitValue || DGAdCacheGroupGrade.Default.getValue() == gradeValue) {
            DGAdLog.e("gradeHitTest: Default");
            return true;
        }

        return (hitValue & gradeValue) != 0;
    }

    public boolean isInGrade(long gradeValue) {
        // The caller's value is the hit mask, tested against this strategy's own grade.
        return gradeHitTest(gradeValue, mGrade.getValue());
    }

    public long getSaturation() {
        return mSaturation;
    }

    public void setSaturation(long saturation) {
        mSaturation = saturation;
    }

    public long getStartInterval() {
        return mStartInterval;
    }

    public long getRequestInterval() {
        return mRequestInterval;
    }

    public long getRoundInterval() {
        return mRoundInterval;
    }

    public long getDelayMultiple() {
        return mDelayMultiple;
    }

    public long getFrozenReqNums() { return mFrozenReqNums; }

    public long getFrozenMs() { return mFrozenMs; }

    public DGAdCacheGroupGrade getGrade() {
        return mGrade;
    }

    public int[] getGoupIndexs() {
        return mGoupIndexs;
    }

    public String[] getPlatforms() {
        return mPlatforms;
    }
}
