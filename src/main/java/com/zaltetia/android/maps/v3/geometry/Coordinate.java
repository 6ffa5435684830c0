package com.zaltetia.android.maps.v3.geometry;

/** A point's x, y (and z, NaN when unset), on JTS's Coordinate; converts to and from it. */
public class Coordinate extends com.vividsolutions.jts.geom.Coordinate {

	private static final long serialVersionUID = 1L;

	public Coordinate() {
		super();
	}

	public Coordinate(double x, double y) {
		super(x, y);
	}

	public Coordinate(double x, double y, double z) {
		super(x, y, z);
	}

	/** Valid when x and y are finite numbers. */
	public boolean isValid() {
		// Only x and y are checked; z is NaN for two-dimensional points and would fail the test.
		return !Double.isNaN(x) && !Double.isInfinite(x) && !Double.isNaN(y) && !Double.isInfinite(y);
	}

	public com.vividsolutions.jts.geom.Coordinate toJTSCoordinate() {
		// A new plain JTS Coordinate carrying x, y and z, without this subclass.
		return new com.vividsolutions.jts.geom.Coordinate(x, y, z);
	}

	public static Coordinate fromJTSCoordinate(com.vividsolutions.jts.geom.Coordinate c) {
		return new Coordinate(c.x, c.y, c.z);
	}
}
