/*
 * Small helpers for the module code: a lazily made singleton that reads a module jar's version
 * from its manifest, a recursive delete, a service starter and a wrapper that writes longs to a
 * private preference file of a given name.
 */
package com.galtenor.lbsdk.base;

import android.content.Context;
import android.content.Intent;

import com.galtenor.lbsdk.preferences.UserPreferences;

import java.io.File;
import java.util.jar.JarFile;

public class BaseUtil {
    private static BaseUtil instance = null;

    /**
     * The context is not used; the class lock makes concurrent first calls share one instance.
     */
    public static BaseUtil getInstance(Context ctx) {
        synchronized (BaseUtil.class) {
            if (instance == null)
                instance = new BaseUtil();
        }
        return instance;
    }

    // deletes a file, or a folder with all it holds
    public static void deleteFile(File file) {
        // A plain file or an unreadable folder gives null here, so the recursion ends and only the
        // delete runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    // the module's version: the main attribute "Version" of the jar's manifest, -1 when there is none
    public int readJarVersion(String path) {
        try (JarFile jar = new JarFile(path)) {
            // A missing manifest, a missing attribute or a non-numeric value throws inside the
            // try, so each ends as -1.
            return Integer.parseInt(jar.getManifest().getMainAttributes().getValue("Version"));
        } catch (Exception e) {
            return -1;
        }
    }

    public int getJarVersion(String path, boolean checkExists) {
        if (checkExists && !new File(path).exists()) {
            return -1;
        }
        return readJarVersion(path);
    }

    public static void startService(Intent intent, Context context) {
        context.startService(intent);
    }

    public static class PrefsEditor {
        private UserPreferences prefs;

        public PrefsEditor(Context context, String name) {
            prefs = new UserPreferences(context, name, Context.MODE_PRIVATE);
        }

        public void putLong(String key, long value) {
            prefs.putLong(key, value);
        }
    }
}
