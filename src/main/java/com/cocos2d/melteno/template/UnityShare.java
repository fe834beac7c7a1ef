package com.cocos2d.melteno.template;

/**
 * Sharing from the game; its result goes to sUnityShareCallback.
 */
public class UnityShare {
    public static UnityShareCallback sUnityShareCallback;
}
