/*
 * Robolectric test that a value put through PreferencesHelper lands in the SharedPreferences file
 * of the same name and reads back through both paths, and that after remove getInt returns the
 * caller's default.
 */
package com.galtenor.lbsdk.preferences;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHelperTest {
    @Test
    public void helperWritesThroughUserPreferencesIntoNamedFile() {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.putInt(app, "lebian_module_base", "newmain", 6);
        // Reading the file directly shows the helper writes to that exact name, not to some other
        // file.
        assertEquals(6, app.getSharedPreferences("lebian_module_base", Context.MODE_PRIVATE).getInt("newmain", -1));
        assertEquals(6, PreferencesHelper.getInt(app, "lebian_module_base", "newmain", -1));
        PreferencesHelper.remove(app, "lebian_module_base", "newmain");
        assertEquals(-1, PreferencesHelper.getInt(app, "lebian_module_base", "newmain", -1));
    }
}
