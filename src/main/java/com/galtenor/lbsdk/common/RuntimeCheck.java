/*
 * Decides from the current process name whether code runs outside the main app process.
 */
package com.galtenor.lbsdk.common;

import android.app.Application;

public class RuntimeCheck {
    // true in a secondary process of the app, such as "<package>:lebian.bugreport"
    public static boolean check() {
        return Application.getProcessName().contains(":");
    }
}
