/*
 * Binds a preference store to a PreferenceProvider built from the context, store name and scope
 * level; the shorter constructor defaults the level to PrefScope.Level.USER.
 */
package com.galtenor.lbsdk.preferences;

import android.content.Context;

import com.galtenor.lbsdk.preferences.core.PrefScope;
import com.galtenor.lbsdk.preferences.provider.PreferenceProvider;

public class UserPreferences extends PreferenceStore<PreferenceProvider> {
    public UserPreferences(Context context, String name, int mode, PrefScope.Level level) {
        super(new PreferenceProvider(context, name, level), mode);
    }

    public UserPreferences(Context context, String name, int mode) {
        this(context, name, mode, PrefScope.Level.USER);
    }
}
