/*
 * Static one-call access to a named private preference file: each call builds a fresh
 * UserPreferences over it and forwards, so nothing is held between calls.
 */
package com.galtenor.lbsdk.preferences;

import android.content.Context;

public class PreferencesHelper {
    private static UserPreferences prefs(Context context, String name) {
        return new UserPreferences(context, name, Context.MODE_PRIVATE);
    }

    /**
     * def comes back when the key is absent, e.g. -1 after remove, as the helper test checks.
     */
    public static int getInt(Context context, String name, String key, int def) {
        return prefs(context, name).getInt(key, def);
    }

    public static void putInt(Context context, String name, String key, int value) {
        prefs(context, name).putInt(key, value);
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        prefs(context, name).putBoolean(key, value);
    }

    public static void remove(Context context, String name, String key) {
        prefs(context, name).remove(key);
    }

    public static void clear(Context context, String name) {
        prefs(context, name).clear();
    }
}
