/*
 * Bound clients register callbacks through the binder. The first registration requests GPS
 * updates, removing the last one stops them, and the location listener fans each event out to a
 * copy of the registered callbacks. The callback list is the shared state, guarded by its own
 * lock, and updates arrive on the main looper.
 */
package com.mirora.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * The location service AppLocationManager binds to: while callbacks are registered it takes GPS
 * updates every requestTimeoutMillis and passes them on.
 */
public class GlobalSettings extends Service {

    /** Interval of the updates, set from the location configuration. */
    public static int requestTimeoutMillis = 6000;

    private final ArrayList<ILocationCallback> callbacks = new ArrayList<ILocationCallback>();

    /**
     * Each event goes to every callback; a RemoteException from one is printed and the rest still
     * receive the event.
     */
    private final LocationListener forwarder = new LocationListener() {
        public void onLocationChanged(Location location) {
            for (ILocationCallback callback : snapshot()) {
                try {
                    callback.onLocationChanged(location);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            for (ILocationCallback callback : snapshot()) {
                try {
                    callback.onStatusChanged(provider, status, extras);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        public void onProviderEnabled(String provider) {
            for (ILocationCallback callback : snapshot()) {
                try {
                    callback.onProviderEnabled(provider);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        public void onProviderDisabled(String provider) {
            for (ILocationCallback callback : snapshot()) {
                try {
                    callback.onProviderDisabled(provider);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private final ILocationService.LocationServiceStub binder = new ILocationService.LocationServiceStub() {
        public void registerCallback(ILocationCallback callback) {
            synchronized (callbacks) {
                callbacks.add(callback);
                // Updates start only on the change from zero to one callback. The list keeps
                // duplicates, so a callback registered twice gets each event twice and needs two
                // unregisters before updates stop.
                if (callbacks.size() == 1) {
                    startUpdates();
                }
            }
        }

        public void unregisterCallback(ILocationCallback callback) {
            synchronized (callbacks) {
                // Removing an unknown callback changes nothing and does not stop updates.
                if (callbacks.remove(callback) && callbacks.isEmpty()) {
                    stopUpdates();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopUpdates();
        super.onDestroy();
    }

    /**
     * Dispatch iterates over this copy, so callbacks run without the lock held and registrations
     * made during dispatch do not disturb the loop.
     */
    private ArrayList<ILocationCallback> snapshot() {
        synchronized (callbacks) {
            return new ArrayList<ILocationCallback>(callbacks);
        }
    }

    /**
     * The interval is read here, so a new requestTimeoutMillis applies from the next start. A
     * minimum distance of 0 means no distance filter is applied.
     */
    private void startUpdates() {
        try {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, requestTimeoutMillis, 0,
                    forwarder, Looper.getMainLooper());
        } catch (RuntimeException e) {
            // no GPS provider or no permission: the clients get no updates
        }
    }

    /**
     * Also runs from onDestroy, so updates stop with the service even while callbacks are still
     * registered.
     */
    private void stopUpdates() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(forwarder);
    }
}
