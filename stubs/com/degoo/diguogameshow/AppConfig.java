/*
 * Stand-in for the maker's remote game settings (its servers are not available here). The
 * settings are those of the last server answer, kept in the shared preferences "diguo_appconfig"
 * under "settings" as a JSON object: "local_cb_interstitial", "hbanner_show_time" and the game
 * function settings under "game_function_settings". Without an answer every setting has its
 * default.
 */
package com.degoo.diguogameshow;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    static final String PREFS = "diguo_appconfig";

    static JSONObject settings() {
        Context context = MeltenoGameShow.getContext();
        if (context != null) {
            String text = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("settings", null);
            if (text != null) {
                try {
                    return new JSONObject(text);
                } catch (JSONException e) {
                    // a broken answer counts as none
                }
            }
        }
        return new JSONObject();
    }

    private static JSONObject functions() {
        JSONObject functions = settings().optJSONObject("game_function_settings");
        return functions != null ? functions : new JSONObject();
    }

    public static boolean getIsLocalCBInterstititial() {
        return settings().optBoolean("local_cb_interstitial", false);
    }

    public static float getHBannerShowTime() {
        return (float) settings().optDouble("hbanner_show_time", 0);
    }

    public static boolean getGameFunctionSettingBool(String key) {
        return getGameFunctionSettingBool(key, false);
    }

    public static boolean getGameFunctionSettingBool(String key, boolean defaultValue) {
        return functions().optBoolean(key, defaultValue);
    }

    public static float getGameFunctionSettingFloat(String key) {
        return getGameFunctionSettingFloat(key, 0);
    }

    public static float getGameFunctionSettingFloat(String key, float defaultValue) {
        return (float) functions().optDouble(key, defaultValue);
    }

    public static String getGameFunctionSettingString(String key, String defaultValue) {
        return functions().optString(key, defaultValue);
    }
}
