/*
 * Stand-in for the Unity engine's player lifecycle listener (Unity is not available here).
 */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
