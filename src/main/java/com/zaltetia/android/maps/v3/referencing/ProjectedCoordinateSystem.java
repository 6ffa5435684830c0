package com.zaltetia.android.maps.v3.referencing;

/** A PROJCS: a projection over a geographic coordinate system. */
public class ProjectedCoordinateSystem extends CoordinateSystem {

	/**
	 * Only the base GEOGCS is kept. WktParser reads neither the projection nor its parameters.
	 */
	private final GeographicCoordinateSystem geographic;

	public ProjectedCoordinateSystem(String name, GeographicCoordinateSystem geographic) {
		super(name);
		this.geographic = geographic;
	}

	public GeographicCoordinateSystem getGeographicCoordinateSystem() {
		return geographic;
	}
}
