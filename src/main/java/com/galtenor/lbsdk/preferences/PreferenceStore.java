/*
 * Typed reads and writes over the SharedPreferences a provider opens, fetched once in the
 * constructor with the given mode and reused for every call.
 */
package com.galtenor.lbsdk.preferences;

import android.content.SharedPreferences;

import com.galtenor.lbsdk.preferences.provider.PreferenceProvider;

// every write is committed at once
public class PreferenceStore<T extends PreferenceProvider> {
    private SharedPreferences prefs;

    public PreferenceStore(T provider, int mode) {
        this.prefs = provider.getPreferences(mode);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        // commit blocks the calling thread until the value reaches disk.
        prefs.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }

    public void clear() {
        // Removes every key in the file, including ones written elsewhere.
        prefs.edit().clear().commit();
    }
}
