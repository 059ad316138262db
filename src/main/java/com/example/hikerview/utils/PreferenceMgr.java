/*
 * Reads and writes the private "setting" preferences file for every caller. put picks the typed
 * setter from the value's class, stores anything that is neither Integer nor Long as
 * String.valueOf text, and saves with apply.
 */
package com.example.hikerview.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceMgr {

    /**
     * Each call reopens the same file; Android caches the instance, so repeated calls share one
     * in-memory copy.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // A Boolean true is stored as the string "true" and must be read back with getString;
            // null becomes "null".
            editor.putString(key, String.valueOf(value));
        }
        // apply updates memory at once and writes to disk in the background, so a read right after
        // already sees the value.
        editor.apply();
    }
}
