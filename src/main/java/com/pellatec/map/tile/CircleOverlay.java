/*
 * Builds the outline of a circle around a centre and caches it, recomputing only after setCenter
 * or setRadius clear the cache.
 */
package com.pellatec.map.tile;

import com.b.a.tile.AreaLayer;
import com.mapengine.core.error.LoadException;
import com.mirora.map.GeoPoint2;
import com.pellatec.units.Distance;

import java.util.ArrayList;
import java.util.List;

/**
 * A filled circle on the map: a centre and a radius, drawn as a ring of outline points.
 */
public class CircleOverlay extends AreaLayer {
    /**
     * 72 points, one every 5 degrees of bearing.
     */
    private static final int SEGMENTS = 72;
    private static final double EARTH_RADIUS_M = 6378137.0;
    private GeoPoint2 center;
    private Distance radius;
    /**
     * Null means the ring must be rebuilt on the next getPoints.
     */
    private List<GeoPoint2> points = null;

    public CircleOverlay(GeoPoint2 center, Distance radius, String title) throws LoadException {
        super(title);
        // The radius is set before setCenter, which rejects a null centre with LoadException.
        this.radius = radius;
        setCenter(center);
    }

    public void setRadius(Distance radius) {
        this.radius = radius;
        points = null;
    }

    public void setCenter(GeoPoint2 center) throws LoadException {
        if (center == null) {
            throw new LoadException("circle without a centre");
        }
        this.center = center;
        points = null;
    }

    public GeoPoint2 getCenter() {
        return center;
    }

    /** The outline: SEGMENTS points at the radius's great-circle distance around the centre. */
    @Override
    public List<GeoPoint2> getPoints() {
        if (points == null) {
            List<GeoPoint2> ring = new ArrayList<GeoPoint2>(SEGMENTS);
            // Angular distance in radians on a sphere of that radius: 6378.137 m gives 0.001.
            double d = radius.toMeters() / EARTH_RADIUS_M;
            double lat = Math.toRadians(center.latitude);
            double lon = Math.toRadians(center.longitude);
            for (int i = 0; i < SEGMENTS; i++) {
                // Bearing starts at 0, due north, so the first point lies straight above the
                // centre; lat2 and lon2 are the destination point for that bearing and distance.
                double bearing = 2 * Math.PI * i / SEGMENTS;
                double lat2 = Math.asin(Math.sin(lat) * Math.cos(d) + Math.cos(lat) * Math.sin(d) * Math.cos(bearing));
                double lon2 = lon + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat),
                        Math.cos(d) - Math.sin(lat) * Math.sin(lat2));
                ring.add(new GeoPoint2(Math.toDegrees(lat2), Math.toDegrees(lon2)));
            }
            points = ring;
        }
        return points;
    }
}
