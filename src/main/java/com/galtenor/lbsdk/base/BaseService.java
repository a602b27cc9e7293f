/*
 * Runs one install pass per start request, then stops itself for that start id.
 */
package com.galtenor.lbsdk.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// started by SdkModuleManager.startBase(): installs the downloaded jars of the three modules
public class BaseService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkModuleManager.getInstance(this).applyDownloadedJars();
        stopSelf(startId);
        // Not sticky, so if the process dies the system won't restart the service just to redo the
        // pass.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
