package com.unity.melteno;

import com.engin.UnityMessenger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runtime permission answers, passed on to the game as
 * {"requestCode": code, "permissions": {permission: granted}}.
 */
public class Permissions {
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            JSONObject granted = new JSONObject();
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                granted.put(permissions[i], grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED);
            }
            UnityPlayer.UnitySendMessage(UnityMessenger.GAME_OBJECT, "onRequestPermissionsResult",
                    new JSONObject().put("requestCode", requestCode).put("permissions", granted).toString());
        } catch (JSONException e) {
            // the answer is plain JSON; nothing to report
        }
    }
}
