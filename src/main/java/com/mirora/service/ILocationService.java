/*
 * Service interface and its local stub. The stub registers itself under DESCRIPTOR, and
 * asInterface resolves a bound IBinder back to it.
 */
package com.mirora.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The location service's interface: clients register callbacks for its location updates.
 */
public interface ILocationService extends IInterface {
    String DESCRIPTOR = "com.mirora.service.ILocationService";

    void registerCallback(ILocationCallback callback) throws RemoteException;

    void unregisterCallback(ILocationCallback callback) throws RemoteException;

    /** Binder of the service in this process. */
    abstract class LocationServiceStub extends Binder implements ILocationService {
        public LocationServiceStub() {
            // Lets queryLocalInterface find this stub by DESCRIPTOR.
            attachInterface(this, DESCRIPTOR);
        }

        public static ILocationService asInterface(IBinder binder) {
            // A null binder gives null. A binder with no local interface for DESCRIPTOR also gives
            // null, since no proxy is built.
            return binder == null ? null : (ILocationService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
