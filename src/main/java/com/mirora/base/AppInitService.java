/*
 * Service whose creation initializes display info from the application context before the base
 * Service setup; it returns no binder, so it can only be started.
 */
package com.mirora.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mirora.device.DisplayInfo;

public class AppInitService extends Service {

    @Override
    public void onCreate() {
    	DisplayInfo.initDisplay(getApplicationContext());
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
