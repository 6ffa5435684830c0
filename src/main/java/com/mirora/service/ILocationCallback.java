/*
 * Callback interface mirroring LocationListener's four events, each able to throw RemoteException;
 * GlobalSettings forwards its GPS events through it.
 */
package com.mirora.service;

import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * Location updates a client hands to the location service (GlobalSettings).
 */
public interface ILocationCallback {
    void onProviderEnabled(String provider) throws RemoteException;

    void onLocationChanged(Location location) throws RemoteException;

    void onProviderDisabled(String provider) throws RemoteException;

    void onStatusChanged(String provider, int status, Bundle extras) throws RemoteException;

    /**
     * Base for client callbacks that are also Binder objects.
     */
    abstract class LocationCallbackStub extends Binder implements ILocationCallback {
    }
}
