package com.zaltetia.android.maps.v3.referencing;

/** A coordinate reference system read from WKT (GEOGCS or PROJCS). */
public abstract class CoordinateSystem {

	/**
	 * For parsed WKT this is the first argument of the GEOGCS or PROJCS node.
	 */
	private final String name;

	protected CoordinateSystem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
