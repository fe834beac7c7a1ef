/*
 * Process-wide holder of a single DGAdStaticNativeAdRenderer. getInstance creates the instance
 * lazily under the class lock, and registerAdRenderer replaces any earlier renderer.
 */
package com.ixnotia.admediation.natives;

/**
 * Holds the renderer native ads are drawn with.
 */
public class DGAdNativeRendererRegistry {
    private static DGAdNativeRendererRegistry sInstance;
    private DGAdStaticNativeAdRenderer mRenderer;

    public static synchronized DGAdNativeRendererRegistry getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdNativeRendererRegistry();
        }
        return sInstance;
    }

    public void registerAdRenderer(DGAdStaticNativeAdRenderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Null until registerAdRenderer is called.
     */
    public DGAdStaticNativeAdRenderer getRenderer() {
        return mRenderer;
    }
}
