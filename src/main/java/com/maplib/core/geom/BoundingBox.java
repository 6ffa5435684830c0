package com.maplib.core.geom;

import com.mirora.map.GeoPoint2;

/** A geographic box given by its north-west and south-east corners. */
public class BoundingBox {

    private final GeoPoint2 northWest;
    private final GeoPoint2 southEast;

    public BoundingBox(GeoPoint2 northWest, GeoPoint2 southEast) {
        this.northWest = northWest;
        this.southEast = southEast;
    }

    public GeoPoint2 getNorthWest() {
        return northWest;
    }

    public GeoPoint2 getSouthEast() {
        return southEast;
    }

    /** The south-west corner: the smallest latitude and longitude. */
    public GeoPoint2 getMinCorner() {
        // min/max give the right corners even if the two points are swapped. For NW (50,10) and SE
        // (40,20) this returns (40,10).
        return new GeoPoint2(Math.min(northWest.latitude, southEast.latitude),
                Math.min(northWest.longitude, southEast.longitude));
    }

    /** The north-east corner: the largest latitude and longitude. */
    public GeoPoint2 getMaxCorner() {
        return new GeoPoint2(Math.max(northWest.latitude, southEast.latitude),
                Math.max(northWest.longitude, southEast.longitude));
    }
}
