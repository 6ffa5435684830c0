/*
 * Carries a well-known id and well-known text for a geographic transformation. The default
 * constructor sets the id to 0 and the text to null, and both create factories return a new
 * instance made by that constructor.
 */
package com.zaltetia.android.maps.v3.geometry;

class GeographicTransformation {

	private int wkid;
	private String wktext;

	/**
	 * Package-private, so code in other packages gets instances only through the create factories.
	 */
	GeographicTransformation() {
		this.wkid = 0;
		this.wktext = null;
	}

	public static GeographicTransformation create(int wkid) {
		GeographicTransformation geographicTransformation = new GeographicTransformation();
		return geographicTransformation;
	}

	public static GeographicTransformation create(String wkt) {
		GeographicTransformation geographicTransformation = new GeographicTransformation();
		return geographicTransformation;
	}

	public int getWkid() {
		return this.wkid;
	}

	public String getWktext() {
		return this.wktext;
	}

	public String toJson() {
		return null;
	}

	@Override
	public String toString() {
		return null;
	}
}
