/*
 * Base activity that sets up connectivity and power services and calls Label.launch() when
 * created, then listens for broadcasts only while in the foreground. onResume registers two
 * receivers and onPause unregisters both, so each registration is paired with one removal. A media
 * mount or unmount calls onStorageChanged, which by default refreshes the map cache of
 * DisplayInfo. A connectivity change hands the cached ConnectivityManager to
 * AppConfig.updateConnectivity. onPause also releases the screen wake lock if it is held.
 */
package com.mirora.support;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.pellatec.tiles.Logger;
import com.mirora.atlas.Label;
import com.mirora.device.AppConfig;
import com.mirora.device.DisplayInfo;

public class BaseActivity extends Activity {

    /**
     * Log tag used by the lifecycle messages in onResume and onPause.
     */
    static final String TAG = "TKActivity";

    /** 是否当前界面处于挂起状态 */
    protected boolean paused = false;
    
    /**
     * Hook run from mediaReceiver when storage is mounted or unmounted; subclasses may override
     * it, and the default refreshes the map cache with this activity as context.
     */
    protected void onStorageChanged() {
        DisplayInfo.refreshMapCache(this);
    }

    /**
     * Runs only while registered, between onResume and onPause; any action other than media
     * mounted or unmounted is ignored.
     */
    BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                onStorageChanged();
            }
        }
    };

    protected ConnectivityManager connectivityManager;
    
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Kept in a field so networkReceiver can pass it to AppConfig on every connectivity
    	// broadcast.
    	connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    	// The lock is tagged with the runtime class name, so each subclass gets its own tag.
    	wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());

    	Label.launch();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume()");
        
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Registration here is undone in onPause; unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two calls must stay paired.
        registerReceiver(mediaReceiver, filter);

        IntentFilter serviceFilter = new IntentFilter("android.intent.action.SERVICE_STATE");
        serviceFilter = new IntentFilter();
        // Only connectivity change broadcasts reach networkReceiver through this filter.
        serviceFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, serviceFilter);
    }

    @Override
    protected void onPause() {
        Logger.log(TAG, "onPause()");
            
        // The isHeld check avoids releasing a lock that is not held, which throws for
        // reference-counted wake locks.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        unregisterReceiver(mediaReceiver);
        unregisterReceiver(networkReceiver);
        
        super.onPause();
    }
    
    /**
     * Inner class, so it can read the activity's connectivityManager, which onCreate sets before
     * onResume registers this receiver.
     */
    private ConnectivityReceiver networkReceiver = new ConnectivityReceiver();
    private class ConnectivityReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            AppConfig.updateConnectivity(connectivityManager);
        }
    }
    
    public interface PathCallback {
        public void onPathChanged(String periodStr);
    }
}
