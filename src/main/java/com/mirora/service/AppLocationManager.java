/*
 * Connects to a location service through a bound binder connection and passes the location updates
 * it pushes on to local LocationListener objects. connect starts an asynchronous bind, and once it
 * completes the connection converts the binder to an ILocationService and registers the callback.
 * The callback runs on binder threads and forwards location and status changes to a copy of the
 * listener list, which addListener fills under the list's own lock.
 */
package com.mirora.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public class AppLocationManager {
    
    static final String TAG = "SamplecoLocationManager";

    /**
     * 应用名称
     */
    public static final String APP_NAME = "Sampleco";
    
    private Context context;
    
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {

            // Wraps the raw binder in the ILocationService interface, which the registerCallback
            // remote call right after needs.
            locationService = ILocationService.LocationServiceStub.asInterface(service);
            try {
                locationService.registerCallback(callback);
            } catch (RemoteException e) {}
        }

        public void onServiceDisconnected(ComponentName name) {
            try {
                locationService.unregisterCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            locationService = null;
        }
    };

    /**
     * Null until onServiceConnected runs and null again after onServiceDisconnected, so any use
     * must allow for the unbound state.
     */
    private ILocationService locationService;

    /**
     * Guarded by synchronizing on the list itself; the shown methods only add to it, so listeners
     * stay for the manager's lifetime.
     */
    private ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();
    
    private ILocationCallback callback = 
        new ILocationCallback.LocationCallbackStub() {

        @Override
        public void onProviderEnabled(String provider) throws RemoteException {
        }

        @Override
        public void onLocationChanged(Location location) throws RemoteException {
            // Runs on the binder thread of the service's call; iterates over a copy taken under
            // the list's lock, since listeners may be added at the same time.
            for (LocationListener listener : snapshotListeners()) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) throws RemoteException {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) throws RemoteException {
            for (LocationListener listener : snapshotListeners()) {
                listener.onStatusChanged(provider, status, extras);
            }
        }
    };
    
    public void addListener(LocationListener listener) {
        // Null listeners are ignored, so the callbacks never have to check for null.
        if (null != listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Copies under the lock so listeners run without holding it, and addListener is not blocked
     * meanwhile.
     */
    private ArrayList<LocationListener> snapshotListeners() {
        synchronized (listeners) {
            return new ArrayList<LocationListener>(listeners);
        }
    }

    public AppLocationManager(Context context) {
        this.context = context;
    }

    public void connect() {
        
        Intent i = new Intent(context, GlobalSettings.class);
        // The callback is registered later in onServiceConnected, not when this call returns.
        context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    public void disconnect() {
        
        // Must follow connect, because unbindService throws IllegalArgumentException for a
        // connection that is not bound.
        context.unbindService(serviceConnection);
    }
    
}
