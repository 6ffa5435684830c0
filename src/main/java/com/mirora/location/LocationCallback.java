/*
 * Interface through which each selected location, possibly null, is delivered to a listener.
 */
package com.mirora.location;

import android.location.Location;

public interface LocationCallback 
{

    public void onLocationResult(Location location);

}
