/*
 * Keeps loaded ad adapters in memory, grouped first by the string form of their ad type and then
 * by SDK placement id, and answers queries over them. pushCache adds an adapter to its placement
 * list and re-sorts that list by price, so popCache and the sdkId lookup take index 0 as the best
 * entry; other queries scan every list of one ad type and filter by grade, platform, subs flag or
 * price. Removal goes through popCache, popAllCaches, both invalidate methods and refresh, and
 * each insert or removal is reported to the single optional listener. Public methods that read or
 * change the map are synchronized on the instance, so listener callbacks run while that lock is
 * held.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DGAdCacheDataBase {
    
    /**
     * Callbacks for each adapter added to or taken out of the cache; they run inside the cache's
     * synchronized methods, so a callback may call back into this instance on the same thread
     * while other threads wait.
     */
    public interface DGAdCacheDataBaseListener {
        void onCacheDidInsert(DGAdCacheDataBase cacheDB, DGAdAdapter adapter);
        void onCacheDidRemove(DGAdCacheDataBase cacheDB, DGAdAdapter adapter);
    }
    
    /**
     * Single listener slot; setListener replaces any previous one, and null turns notifications
     * off because every notify site checks for null.
     */
    private DGAdCacheDataBaseListener mListener = null;
    public DGAdCacheDataBaseListener getListener() {return mListener;}
    public void setListener(DGAdCacheDataBaseListener cacheListener) {mListener = cacheListener;}

    private static DGAdCacheDataBase mInstance;
    /**
     * Lazily created shared instance; the class-level lock keeps two threads from each creating
     * one. The public constructor still allows separate instances, each with its own map.
     */
    public static synchronized DGAdCacheDataBase getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdCacheDataBase();
        }
        return mInstance;
    }

    /**
     * Orders by price, highest first; at equal price an adapter whose getIsSubs() is false comes
     * before one whose getIsSubs() is true. Example: prices 2.0 and 1.5 give 2.0 first; two at 1.0
     * with one subs give the non-subs one first. Ties on both price and isSubs return 0.
     */
    static public void sort(ArrayList<DGAdAdapter> array) {
        // Collections.sort is stable, so adapters that compare as 0 keep their current relative
        // order; in pushCache this keeps the earlier pushed of two equal entries ahead.
        Collections.sort(array, new Comparator<DGAdAdapter>() {
            @Override
            public int compare(DGAdAdapter lhs, DGAdAdapter rhs) {
                // Prices are compared with exact double equality, so only identical values fall
                // into the subs tiebreak.
                if (lhs.getPrice() == rhs.getPrice()) {
                    if (lhs.getIsSubs() != rhs.getIsSubs()) {
                        return rhs.getIsSubs()?-1:1;
                    }
                } else {
                    return lhs.getPrice() > rhs.getPrice() ?-1:1;
                }
                return 0;
            }
        });
    }
    
    /**
     * The outer key is the string from DGAdConfig.adTypeToString and the inner key is the
     * adapter's sdkPlacementId; dictForAdType creates inner maps lazily, and they can hold empty
     * lists after removals.
     */
    private Map<String, Map<String, ArrayList<DGAdAdapter>>> mDataBase;   //adType, sdkPlacementId, adapters
    
    public DGAdCacheDataBase() {
        mDataBase = new HashMap<>();
    }
    
    /**
     * The per-list size check is needed because popCache and both invalidate methods leave an
     * emptied list in the map.
     */
    public synchronized boolean hasCache(DGAdType adType) {
 
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
    
        if (dict == null || dict.isEmpty()) {
            return false;
        }
        
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            if (entry.getValue().size() > 0) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Total adapters across all placement lists of the type; 0 when the type has no string key.
     */
    public synchronized int cacheCount(DGAdType adType) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
    
        if (dict == null || dict.isEmpty()) {
            return 0;
        }
        
        int count = 0;
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            count += entry.getValue().size();
        }
        
        return count;
    }
    
    /**
     * Counts adapters for which DGAdStrategy.gradeHitTest passes, called with totalGrade first and
     * the adapter grade second.
     */
    public synchronized int cacheCount(DGAdType adType, long totalGrade) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
    
        if (dict == null || dict.isEmpty()) {
            return 0;
        }
        
        int count = 0;
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            for (DGAdAdapter adapter : entry.getValue()) {
                if (DGAdStrategy.gradeHitTest(totalGrade, adapter.getGrade().getValue())) {
                    count ++;
                }
            }
        }
        
        return count;
    }
    
    /**
     * Size of the list built by get(adType, totalGrade, isSubs); isSubs is boxed to a non-null
     * Boolean here, so the subs filter always applies.
     */
    public synchronized int cacheCount(DGAdType adType, long totalGrade, boolean isSubs) {
        return get(adType, totalGrade, isSubs).size();
    }

    /**
     * Strictly greater: with cached prices 1.0 and 2.0 and a price of 1.0, the result is 1.
     */
    public synchronized int countHigher(DGAdType adType, double price) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
    
        if (dict == null || dict.isEmpty()) {
            return 0;
        }
        
        int count = 0;
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            for (DGAdAdapter adapter : entry.getValue()) {
                if (adapter.getPrice() > price) {
                    count ++;
                }
            }
        }
        
        return count;
    }

    /**
     * Looks only at the first entry of the sdkId list through cacheForAd; a null sdkId is logged
     * and yields false.
     */
    public synchronized boolean hasCache(DGAdType adType, String sdkId) {
        return cacheForAd(adType, sdkId) != null;
    }
    
    /**
     * Platforms are compared by identity with ==, and the first match in any placement ends the
     * scan.
     */
    public synchronized boolean hasCache(DGAdType adType, DGAdPlatform platform) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
    
        if (dict == null || dict.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            for (DGAdAdapter adapter : entry.getValue()) {
                if (adapter.getPlatform() == platform) {
                    return true;
                }
            }
        }
    
        return false;
    }

    /**
     * True as soon as one adapter of the type has the requested subs flag, whatever its grade or
     * platform.
     */
    public synchronized boolean hasCache(DGAdType adType, boolean isSubs) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
    
        if (dict == null || dict.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            for (DGAdAdapter adapter : entry.getValue()) {
                if (adapter.getIsSubs() == isSubs) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Matches on the adapter platform's isPlatformHit rather than on the adapter's own grade;
     * passing null means no subs filter.
     */
    public synchronized boolean hasCacheByPlatforms(DGAdType adType, long totalGrade) {
        return _hasCacheByPlatforms(adType, totalGrade, null);
    }
    
    public synchronized boolean hasCacheByPlatforms(DGAdType adType, long totalGrade, Boolean isSubs) {
        return _hasCacheByPlatforms(adType, totalGrade, isSubs);
    }
    
    /**
     * Shared body for both overloads; its callers already hold the instance lock, so it is private
     * and unsynchronized.
     */
    private boolean _hasCacheByPlatforms(DGAdType adType, long totalGrade, Boolean isSubs) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict != null && !dict.isEmpty()) {
            for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
                for (DGAdAdapter adapter : entry.getValue()) {
                    if (isSubs != null && adapter.getIsSubs() != isSubs) {
                        continue;
                    }
                    if (adapter.getPlatform().isPlatformHit(totalGrade)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public synchronized boolean hasCache(DGAdType adType, long totalGrade) {
        return _hasCache(adType, totalGrade, null);
    }

    public synchronized boolean hasCache(DGAdType adType, long totalGrade, Boolean isSubs) {
        return _hasCache(adType, totalGrade, isSubs);
    }

    /**
     * Same scan as _hasCacheByPlatforms, but it tests the adapter's grade value with
     * gradeHitTest(totalGrade, grade) instead of the platform.
     */
    private boolean _hasCache(DGAdType adType, long totalGrade, Boolean isSubs) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict != null && !dict.isEmpty()) {
            for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
                for (DGAdAdapter adapter : entry.getValue()) {
                    if (isSubs != null && adapter.getIsSubs() != isSubs) {
                        continue;
                    }
                    if (DGAdStrategy.gradeHitTest(totalGrade, adapter.getGrade().getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when get finds an adapter of that exact platform whose grade passes gradeHitTest(grade,
     * totalGrade).
     */
    public synchronized boolean hasCache(DGAdType adType, DGAdPlatform platform, long totalGrade) {
        return get(adType, platform, totalGrade) != null;
    }
    
    /**
     * Each getCaches variant returns a newly built list, so the caller can sort or change it
     * without touching the cache, though its elements are the cached adapter objects.
     */
    public synchronized ArrayList<DGAdAdapter> getCaches(DGAdType adType) {
        return get(adType);
    }

    public synchronized ArrayList<DGAdAdapter> getCaches(DGAdType adType, long totalGrade) {
        return get(adType, totalGrade, null);
    }

    public synchronized ArrayList<DGAdAdapter> getCaches(DGAdType adType, long totalGrade, boolean isSubs) {
        return get(adType, totalGrade, isSubs);
    }

    public synchronized ArrayList<DGAdAdapter> getCaches(DGAdType adType, ArrayList<String> platformIds) {
        return get(adType, platformIds);
    }
    
    /**
     * Filters by the platform's isPlatformHit, unlike getCaches(adType, totalGrade), which filters
     * by the adapter grade.
     */
    public synchronized ArrayList<DGAdAdapter> getCachesByPlatforms(DGAdType adType, long totalGrade) {
        return get(adType, totalGrade);
    }
    
    public synchronized DGAdAdapter getCache(DGAdType adType, DGAdPlatform platform, long totalGrade) {
        return get(adType, platform, totalGrade);
    }

    /**
     * Sorts a flattened copy, so the cache lists are untouched and the returned adapter stays
     * cached; with prices 1.0, 3.0 and 2.0 spread over placements, the 3.0 adapter comes back.
     */
    public synchronized DGAdAdapter top(DGAdType adType) {
        ArrayList<DGAdAdapter> results = get(adType);
        if (results.isEmpty()) {
            return null;
        } else {
            sort(results);
            return results.get(0);
        }
    }
    
    /**
     * Searches only the list under the adapter's own sdkPlacementId and matches by identity, so an
     * equal but distinct object is not removed. The order is remove, notify, then
     * adapter.invalidate, so the listener sees the adapter before it is invalidated.
     */
    public synchronized boolean invalidate(DGAdAdapter adapter) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adapter.getAdType());
    
        if (dict == null || dict.isEmpty()) {
            return false;
        }
    
        // pushCache never stores a null placement key, so an adapter without a placement id finds
        // no list here and the method returns false.
        ArrayList<DGAdAdapter> adapters = dict.get(adapter.sdkPlacementId());
        if (adapters != null) {
            for (int index = 0; index < adapters.size(); ++index) {
                if (adapters.get(index) == adapter) {
                    adapters.remove(index);
    
                    if (mListener != null) {
                        mListener.onCacheDidRemove(this, adapter);
                    }

                    adapter.invalidate();
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Removes and invalidates only the first match, where map iteration order decides which
     * placement is searched first; here gradeHitTest takes the adapter grade first.
     */
    public synchronized boolean invalidate(DGAdType adType, DGAdPlatform platform, long totalGrade) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
    
        if (dict == null || dict.isEmpty()) {
            return false;
        }

        for (Map.Entry<String, ArrayList<DGAdAdapter>> placements : dict.entrySet()) {
            ArrayList<DGAdAdapter> adapters = placements.getValue();
            for (DGAdAdapter adapter : adapters) {
                if (adapter.getPlatform() == platform &&
                        DGAdStrategy.gradeHitTest(adapter.getGrade().getValue(), totalGrade)) {
                    DGAdLog.d("DGAdCacheDataBase invalidate: adapter.grade=%s by %d", adapter.getGrade(), totalGrade);
                    // Removing inside the for-each is followed at once by return, so the loop
                    // never steps past the change.
                    adapters.remove(adapter);
                    if (mListener != null) {
                        mListener.onCacheDidRemove(this, adapter);
                    }
                    adapter.invalidate();
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Takes the first, highest-priced entry because pushCache keeps each list sorted. Unlike
     * invalidate, it does not call adapter.invalidate, since the caller receives the adapter; the
     * shortened list stays in the map.
     */
    public synchronized DGAdAdapter popCache(DGAdType adType, String sdkId) {
        if (sdkId == null) {
            DGAdLog.e("DGAdCacheDataBase popCache: sdkId is nil!");
            return null;
        }
        
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
    
        if (dict == null || dict.isEmpty()) {
            return null;
        }

        ArrayList<DGAdAdapter> adapters = dict.get(sdkId);
        
        if (adapters == null || adapters.isEmpty()) {
            return null;
        }

        DGAdAdapter adapter = adapters.get(0);
        adapters.remove(0);

        DGAdLog.d("AdTag %s 展示 %s", adapter.getAdType(), adapter.getPlatformId());
    
        if (mListener != null) {
            mListener.onCacheDidRemove(this, adapter);
        }

        return adapter;
    }
    
    /**
     * Removes the whole placement entry and returns that list object itself. Gives null for a null
     * sdkId or an unknown type, and the existing empty list or null when nothing is cached,
     * without notifying; adapters are never invalidated here.
     */
    public synchronized ArrayList<DGAdAdapter> popAllCaches(DGAdType adType, String sdkId) {
        if (sdkId == null) {
            DGAdLog.e("DGAdCacheDataBase popAllCaches: sdkId is nil!");
            return null;
        }
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
    
        if (dict == null || dict.isEmpty()) {
            return null;
        }
    
        ArrayList<DGAdAdapter> adapters = dict.get(sdkId);
    
        if (adapters == null || adapters.isEmpty()) {
            return adapters;
        }
    
        // The key is removed before the callbacks, so a listener that queries the cache already
        // sees the placement as gone.
        dict.remove(sdkId);
    
        if (mListener != null) {
            for (int i = 0; i < adapters.size(); ++i) {
                mListener.onCacheDidRemove(this, adapters.get(i));
            }
        }
    
        return adapters;
    }

    /**
     * An adapter without a placement id is invalidated and dropped before it can enter the map.
     * When the ad type has no string key the adapter is dropped without being invalidated or
     * reported.
     */
    public synchronized void pushCache(DGAdAdapter adapter) {
        if (adapter.sdkPlacementId() == null) {
            DGAdLog.e("DGAdCacheDataBase pushCache: adapter.sdkPlacementId() is nil!");
            adapter.invalidate();
            return;
        }
        
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adapter.getAdType());

        if (dict == null) {
            return;
        }

        ArrayList<DGAdAdapter> adapters = dict.get(adapter.sdkPlacementId());
        if (adapters == null) {
            adapters = new ArrayList<>();
            dict.put(adapter.sdkPlacementId(), adapters);
        }

        adapters.add(adapter);
        // Sorting after each push keeps index 0 the best entry for popCache and cacheForAd;
        // pushing 1.0 then 2.0 leaves the list as [2.0, 1.0].
        if (adapters.size() > 1) {      //sort caches when necessary, more than one
            sort(adapters);
        }
        DGAdLog.d("AdTag %s 放入缓存 %s", adapter.getAdType(), adapter.getPlatformId());

        if (mListener != null) {
            mListener.onCacheDidInsert(this, adapter);
        }
    }

    /**
     * Drops every adapter of the type whose isExpired is true. The iterator's remove is used
     * because removing from the list directly during the loop would throw
     * ConcurrentModificationException. Each removed adapter is reported and then invalidated, in
     * the same order as invalidate.
     */
    public synchronized void refresh(DGAdType adType) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
    
        if (dict == null || dict.isEmpty()) {
            return;
        }

        for (Map.Entry<String, ArrayList<DGAdAdapter>> placements : dict.entrySet()) {
            for (Iterator<DGAdAdapter> iterator = placements.getValue().iterator(); iterator.hasNext();) {
                DGAdAdapter adapter = iterator.next();
                if (adapter.isExpired()) {
                    DGAdLog.d("DGAdCacheDataBase refresh isExpired: %s %s", adapter.getPlatformId(), adapter.getAdType());
                    iterator.remove();
                    if (mListener != null) {
                        mListener.onCacheDidRemove(this, adapter);
                    }
                    adapter.invalidate();
                }
            }
        }
    }

    /**
     * Builds a price-sorted summary from platform ids and prices, such as [a$2.00, b$1.50];
     * String.format uses the default locale, so the decimal separator can differ.
     */
    public synchronized String getDescription(DGAdType adType) {
        ArrayList<DGAdAdapter> caches = get(adType);
        sort(caches);
        List<String> descriptions = new ArrayList<>();
        for (DGAdAdapter adapter : caches) {
            descriptions.add(String.format("%s$%.2f", adapter.getPlatformId(), adapter.getPrice()));
        }
        return descriptions.toString();
    }
    
    /**
     * Returns null only when the ad type has no string form. Otherwise it creates and stores an
     * empty inner map on first use, so even read-only queries add keys to mDataBase.
     */
    private Map<String, ArrayList<DGAdAdapter>> dictForAdType(DGAdType adType) {
        String key = DGAdConfig.adTypeToString(adType);
        if (key == null) {
            return null;
        }

        Map<String, ArrayList<DGAdAdapter>> dict = mDataBase.get(key);
        if (dict == null) {
            dict = new HashMap<>();
            mDataBase.put(key, dict);
        }
        return dict;
    }

    /**
     * Peeks at index 0 without removing it; a null sdkId is logged and treated as no cache.
     */
    private DGAdAdapter cacheForAd(DGAdType adType, String sdkId) {
        if (sdkId == null) {
            DGAdLog.e("DGAdCacheDataBase cacheForAd: sdkId is nil!");
            return null;
        }

        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);

        if (dict == null || dict.isEmpty()) {
            return null;
        }

        ArrayList<DGAdAdapter> adapters = dict.get(sdkId);
        if (adapters == null || adapters.isEmpty()) {
            return null;
        }
        
        return adapters.get(0);
    }
    
    /**
     * Joins all placement lists into a new list in map iteration order, so the result is not
     * sorted by price across placements.
     */
    private ArrayList<DGAdAdapter> get(DGAdType adType) {
        ArrayList<DGAdAdapter> caches = new ArrayList<>();
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        
        if (dict == null || dict.isEmpty()) {
            return caches;
        }
        
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            caches.addAll(entry.getValue());
        }
        
        return caches;
    }
    
    /**
     * Null isSubs means no subs filter; here gradeHitTest takes the adapter grade first and
     * totalGrade second. An unknown type gives an empty list, never null.
     */
    private ArrayList<DGAdAdapter> get(DGAdType adType, long totalGrade, Boolean isSubs) {
        ArrayList<DGAdAdapter> caches = new ArrayList<>();
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        
        if (dict == null || dict.isEmpty()) {
            return caches;
        }
        
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            for (DGAdAdapter adapter : entry.getValue()) {
                if (isSubs != null && adapter.getIsSubs() != isSubs) {
                    continue;
                }
                if (DGAdStrategy.gradeHitTest(adapter.getGrade().getValue(), totalGrade)) {
                    caches.add(adapter);
                }
            }
        }
        
        return caches;
    }
    
    /**
     * Keeps adapters whose platform id is in platformIds, using the list's equals-based contains;
     * platformIds must be non-null once the type holds any entries.
     */
    private ArrayList<DGAdAdapter> get(DGAdType adType, ArrayList<String> platformIds) {
        ArrayList<DGAdAdapter> caches = new ArrayList<>();
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        
        if (dict == null || dict.isEmpty()) {
            return caches;
        }
        
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            for (DGAdAdapter adapter : entry.getValue()) {
                if (platformIds.contains(adapter.getPlatformId())) {
                    caches.add(adapter);
                }
            }
        }
        
        return caches;
    }
    
    /**
     * Selects by isPlatformHit(totalGrade) on each adapter's platform and ignores the adapter
     * grade and subs flag.
     */
    private ArrayList<DGAdAdapter> get(DGAdType adType, long totalGrade) {
        ArrayList<DGAdAdapter> caches = new ArrayList<>();
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);

        if (dict == null || dict.isEmpty()) {
            return caches;
        }

        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            for (DGAdAdapter adapter : entry.getValue()) {
                if (adapter.getPlatform().isPlatformHit(totalGrade)) {
                    caches.add(adapter);
                }
            }
        }

        return caches;
    }

    /**
     * Returns the first adapter, in map and list order, whose platform is the same object and
     * whose grade passes gradeHitTest(grade, totalGrade); because lists are price-sorted, the
     * higher price wins within one placement.
     */
    private DGAdAdapter get(DGAdType adType, DGAdPlatform platform, long totalGrade) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
    
        if (dict != null && !dict.isEmpty()) {
            for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
                for (DGAdAdapter adapter : entry.getValue()) {
                    if (adapter.getPlatform() == platform &&
                            DGAdStrategy.gradeHitTest(adapter.getGrade().getValue(), totalGrade)) {
                        return adapter;
                    }
                }
            }
        }

        return null;
    }

}
