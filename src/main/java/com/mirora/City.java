package com.mirora;

import com.mirora.map.GeoPoint2;

/**
 * A city of the city table with its centre point.
 */
public class City {
    /**
     * Can be null. CityInfo's copy, getCenter and parcel code allow for that.
     */
    protected GeoPoint2 location;

    public City(GeoPoint2 location) {
        this.location = location;
    }

    public GeoPoint2 getLocation() {
        return location;
    }
}
