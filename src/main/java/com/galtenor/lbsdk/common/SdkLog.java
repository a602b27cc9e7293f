/*
 * Writes SDK messages to logcat at debug level under the caller's tag.
 */
package com.galtenor.lbsdk.common;

import android.util.Log;

public class SdkLog {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
