/*
 * Stand-in for the Unity engine's player (Unity is not available here): the view the game would
 * draw in. It records and logs every message the app sends to the game with UnitySendMessage,
 * and every call the activity forwards to the player. The stand-in game handles no input.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final List<String[]> sMessages = new ArrayList<>();
    private final List<String> mCalls = new ArrayList<>();

    public UnityPlayer(Activity activity) {
        super(activity);
        setFocusable(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (sMessages) {
            sMessages.add(new String[]{gameObject, method, message});
        }
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }

    /**
     * The messages sent so far, each as {game object, method, message}.
     */
    public static List<String[]> getMessages() {
        synchronized (sMessages) {
            return new ArrayList<>(sMessages);
        }
    }

    /**
     * The calls the activity forwarded to this player, in order.
     */
    public List<String> getCalls() {
        return new ArrayList<>(mCalls);
    }

    public void newIntent(Intent intent) {
        mCalls.add("newIntent");
    }

    public void destroy() {
        mCalls.add("destroy");
    }

    public void pause() {
        mCalls.add("pause");
    }

    public void resume() {
        mCalls.add("resume");
    }

    public void lowMemory() {
        mCalls.add("lowMemory");
    }

    public void configurationChanged(Configuration configuration) {
        mCalls.add("configurationChanged");
    }

    public void windowFocusChanged(boolean hasFocus) {
        mCalls.add("windowFocusChanged:" + hasFocus);
    }

    public boolean injectEvent(InputEvent event) {
        mCalls.add("injectEvent:" + event.getClass().getSimpleName());
        return false;
    }
}
