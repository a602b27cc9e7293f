/*
 * Scope levels a preference provider can be given; only USER exists.
 */
package com.galtenor.lbsdk.preferences.core;

public class PrefScope {
    public enum Level {
        USER
    }
}
