/*
 * Builds a class loader over a dex path; isolated swaps in the system loader's parent, so app
 * classes stay hidden.
 */
package com.galtenor.lbsdk.common;

import dalvik.system.DelegateLastClassLoader;
import dalvik.system.DexClassLoader;

public class ClassLoaderFactory {
    public static ClassLoader create(String dexPath, String optimizedDirectory, String librarySearchPath,
                                     ClassLoader parent, boolean isolated, boolean delegateLast) {
        if (isolated) {
            parent = ClassLoader.getSystemClassLoader().getParent();
        }
        if (delegateLast) {
            // Searches its own path before the parent and takes no optimized directory, so that
            // argument goes unused on this branch.
            return new DelegateLastClassLoader(dexPath, librarySearchPath, parent);
        }
        return new DexClassLoader(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
