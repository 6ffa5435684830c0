/*
 * Mutable latitude/longitude pair. It converts to the map package's point type and delegates
 * distance to that type.
 */
package com.mirora;


public class GeoPoint2{
	public double latitude;
	public double longitude;

	public GeoPoint2(double lat, double log) {
		this.latitude = lat;
		this.longitude = log;
	}

	com.mirora.map.GeoPoint2 toMapPoint() {
    	return new com.mirora.map.GeoPoint2(latitude, longitude);
    }
	
	public static double distance(GeoPoint2 p1, GeoPoint2 p2) {
		return com.mirora.map.GeoPoint2.greatCircleMeters(p1.latitude, p1.longitude, p2.latitude, p2.longitude);
	}

	/**
	 * Both bounds are inclusive, so (90, -180) passes.
	 */
	public boolean isValid(){
		return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
	}

	@Override
	public String toString(){
		return "Lat:" + String.valueOf(latitude) + "Lon:" + String.valueOf(longitude);
	}
	
	@Override
	public boolean equals(Object o) {
		if ( o instanceof GeoPoint2 ) {
			GeoPoint2 gp = (GeoPoint2) o;
			// Points match when both coordinates differ by less than 1e-5, so latitudes 30.000001
			// and 30.000009 compare equal.
			return (Math.abs(latitude - gp.latitude) < 1e-5 &&
					Math.abs(longitude - gp.longitude) < 1e-5); // 小数点后第五位, 1.11m
		}
		return false;
	}
}
