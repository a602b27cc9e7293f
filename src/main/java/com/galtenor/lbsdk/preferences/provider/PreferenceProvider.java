/*
 * Remembers a context and file name so getPreferences can open that SharedPreferences file in a
 * chosen mode.
 */
package com.galtenor.lbsdk.preferences.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtenor.lbsdk.preferences.core.PrefScope;

public class PreferenceProvider {
    private Context context;
    private String name;
    private PrefScope.Level level;

    public PreferenceProvider(Context context, String name, PrefScope.Level level) {
        this.context = context;
        this.name = name;
        this.level = level;
    }

    public SharedPreferences getPreferences(int mode) {
        // Context caches one instance per name, so calls with one name share in-memory values.
        return context.getSharedPreferences(name, mode);
    }
}
