/*
 * A base service keeps a background thread calling the subclass's poll for as long as the service
 * lives, and tracks whether the network is available. onCreate registers a connectivity broadcast
 * receiver that refreshes connected, sets its first value, and starts the thread. onDestroy
 * unregisters the receiver and asks the thread to stop, which takes effect only after the current
 * poll returns.
 */
package com.mirora.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mirora.base.AppInitService;
import com.mirora.util.DistanceFormat;

public abstract class NetworkService extends AppInitService {

    
    /**
     * Both values are in milliseconds: 15 * 1000 gives 15000 here, and SHORT_TIMEOUT gives 8000.
     */
    public static final long LONG_TIMEOUT = 15 * 1000;  // 操作超时时间

    public static final long SHORT_TIMEOUT = 8 * 1000;  // 操作超时时间
    
    private ConnectivityReceiver receiver;
    
    private NetworkThread networkThread;
    
    private Object lock = new Object();
    
    /**
     * Written in onCreate and again on every connectivity broadcast.
     */
    protected boolean connected;
    
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            connected = DistanceFormat.isNetworkAvailable(context);
        }
    }
    
    private class NetworkThread extends Thread {
        private volatile boolean stopped = false;

        public NetworkThread() {
            super("NetworkThread");
        }

        @Override
        public void run() {
            // The whole polling loop runs while holding lock, so only one NetworkThread of this
            // service can poll at a time.
            synchronized (lock) {
                if (!stopped) {
                    poll();
                }
            }
        }

        // Keeps calling the service's poll until terminated
        public void poll() {

            // stopped is volatile, so a terminate call from another thread is seen here; it is
            // checked only between calls, so a blocking poll delays exit.
            while (!stopped) {
                NetworkService.this.poll();
            }
        }

        synchronized void terminate() {
            stopped = true;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new ConnectivityReceiver();
        registerReceiver(receiver, filter);
        connected = DistanceFormat.isNetworkAvailable(getBaseContext());
        // Keeps a second thread from starting if onCreate runs again on this instance.
        if (networkThread == null) {
            networkThread = new NetworkThread();
            networkThread.start();
        }
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    }
    
    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        // Only sets the flag without joining, so the thread may still be inside poll after
        // onDestroy returns.
        networkThread.terminate();
        super.onDestroy();
    }
    
    public abstract void poll();
    
}
