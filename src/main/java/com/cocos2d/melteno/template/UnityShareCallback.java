package com.cocos2d.melteno.template;

/**
 * Hears whether a share finished.
 */
public interface UnityShareCallback {
    void onUnityShareResult(boolean success);
}
