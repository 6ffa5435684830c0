/*
 * Collection built from points that reports dimension 0 and the type name MultiGeoPoint, counts as
 * valid whatever its children are, and equals only another MultiGeoPoint with matching points in
 * the same order.
 */
package com.zaltetia.android.maps.v3.geometry;

public class MultiGeoPoint extends GeometryCollection
{
	private static final long serialVersionUID = 1L;

	public MultiGeoPoint(GeoPoint point[]) {
		super(point);
	}

	public int getDimension() {
		return 0;
	}

	public String getType() {
		return "MultiGeoPoint";
	}

	public boolean isValid() {
		return true;
	}

	public boolean equals(Geometry geom, double tolerance) {
		if (!hasSameClass(geom)) {
			return false;
		} else {
			return super.equals(geom, tolerance);
		}
	}

	/**
	 * n must be below the child count; the child at that index is read as a GeoPoint.
	 */
	protected Coordinate getCoordinateAt(int n) {
		return ((GeoPoint) geometries[n]).getCoordinate();
	}
}
