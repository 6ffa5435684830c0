/*
 * Receives location fixes and keeps the last one both as a raw Location and as a map point
 * converted with MapSdk.toGeo, then runs the update callback on the activity's UI thread when both
 * an activity and a callback were given. The getters return null before the first fix and after a
 * null one.
 */
package app.map.home;

import android.app.Activity;
import android.location.Location;

import com.mirora.GeoPoint2;
import com.mirora.MapSdk;
import com.mirora.location.LocationCallback;

public class LocationTracker implements LocationCallback {

    private Activity activity;
    private Location location;
    private GeoPoint2 mapPoint;

    private Runnable updateCallback;

    public LocationTracker(Activity activity, Runnable update) {
        this.activity = activity;
        this.updateCallback = update;
    }

    public Location getLocation() {
        return this.location;
    }

    public GeoPoint2 getMapPoint() {
        return this.mapPoint;
    }

    @Override
    public void onLocationResult(final Location location) {
        this.location = location;
        this.mapPoint = location == null ? null
                : MapSdk.toGeo(
                        new GeoPoint2(location.getLatitude(), location.getLongitude()));
        if (activity != null && updateCallback != null) {
            activity.runOnUiThread(updateCallback);
        }
    }

}
