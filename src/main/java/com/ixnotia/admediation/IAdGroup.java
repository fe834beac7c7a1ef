package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdErrorCode;

public interface IAdGroup {
    /**
     * Supplied to the group. It receives per-request load results and builds a new adapter on
     * demand from a platform name.
     */
    interface Listener {

        void onRequestLoaded(DGAdRequest request);
        void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode errorCode);

        /**
         * return new adapter object by platform name
         *
         * @param platform
         * @return DGAdAdapter
         */
        DGAdAdapter adapterForPlatform(String platform);
    }

    /**
     * return platforms for this AdGroup
     *
     * @return String[]
     */
    String[] getPlatforms();

    /**
     * group has cache or not
     *
     * @return boolean
     */
    boolean hasCached();

    /**
     * group has cache for platforms or not
     *
     * @return boolean
     */
    boolean hasCacheByPlatforms(long platforms);

    /**
     * group has cache for platform or not
     *
     * @return boolean
     */
    boolean hasCache(long platform);

    /**
     * Same platforms argument as hasCacheByPlatforms, but this returns an adapter instead of a
     * flag.
     */
    DGAdAdapter popCacheByPlatforms(long platforms);

    boolean isRunning();

    void launch();

    void pause();

    void resume();

    void stop();

    /**
     * invalidate group will release all referenced objects
     */
    void invalidate();
}
