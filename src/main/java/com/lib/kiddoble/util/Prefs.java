package com.lib.kiddoble.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's SharedPreferences. initPrefs must run before any other method.
 */
public class Prefs {

    private static final String PREFS_NAME = "kiddo_ble_prefs";
    private static final String KEY_BATTERY_LEVEL_MAP = "battery_level_map";

    private static SharedPreferences sPrefs;

    public static void initPrefs(Context context) {
        sPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return sPrefs.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        sPrefs.edit().putString(key, value).apply();
    }

    /**
     * Last battery level per device name. Always a new mutable map, empty when nothing is stored.
     */
    public static Map<String, Integer> loadBatteryLevelMap() {
        String json = sPrefs.getString(KEY_BATTERY_LEVEL_MAP, null);
        if (json != null) {
            try {
                Type type = new TypeToken<HashMap<String, Integer>>() {}.getType();
                Map<String, Integer> map = new Gson().fromJson(json, type);
                if (map != null) {
                    return map;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new HashMap<>();
    }

    /**
     * Stores the map as JSON, replacing what was stored.
     */
    public static void saveBatteryLevelMap(Map<String, Integer> map) {
        sPrefs.edit().putString(KEY_BATTERY_LEVEL_MAP, new Gson().toJson(map)).apply();
    }
}
