/*
 * Circle geometry stored as a center coordinate and a radius. Coordinate-based operations
 * (coordinate array, point count, coordinate filters) see only the center. computeEnvelope grows
 * the center's point box by the radius on every side, and toJTSGeometry buffers a JTS point at the
 * center by the radius, which gives a polygon approximation of the circle.
 */
package com.zaltetia.android.maps.v3.geometry;

import com.vividsolutions.jts.geom.Point;

public class GeoCircle extends Geometry {

	private static final long serialVersionUID = 1L;
	private Coordinate center;
	private double radius;
	
	public GeoCircle(Coordinate center, double radius) {
		// A null center is swapped for a new Coordinate, so both constructors leave center
		// non-null.
		if (center == null) {
			center = new Coordinate();
		}
		this.center = center;
		this.radius = radius;
	}
	
	public GeoCircle(double x, double y, double radius) {
		this(new Coordinate(x, y), radius);
	}

	@Override
	public String getType() {
		return "GeoCircle";
	}

	public Coordinate getCenter() {
		return center;
	}
	
	@Override
	public Coordinate[] getCoordinates() {
		if (isEmpty()) {
			return new Coordinate[0];
		}
		return new Coordinate[] { center };
	}
	
	@Override
	public int getNumPoints() {
		return isEmpty() ? 0 : 1;
	}
	
	@Override
	public boolean isEmpty() {
		return center == null;
	}
	
	@Override
	public boolean isValid() {
		// Validity needs a valid center and a radius that is a number above zero; a zero or
		// negative radius fails.
		return center.isValid() && !Double.isNaN(radius) && radius > 0;
	}

	@Override
	public int getDimension() {
		return 0;
	}
	
	public double getRadius() {
		return radius;
	}

	@Override
	public void apply(CoordinateFilter filter) {
		filter.filter(center);
	}

	@Override
	public void apply(GeometryComponentFilter filter) {
		filter.filter(this);
	}
	
	@Override
	public boolean equals(Geometry other, double tolerance) {
		if (!hasSameClass(other)) {
			return false;
		}
		if (isEmpty() && other.isEmpty()) {
			return true;
		}
		// Centers may differ within the tolerance, but the radii must match exactly.
		return isWithinTolerance(center, ((GeoCircle) other).center, tolerance)
				&& Double.compare(radius, ((GeoCircle) other).radius) == 0;
	}

	@Override
	protected Envelope computeEnvelope() {
		if (isEmpty()) {
			return new Envelope();
		}
		Envelope env=new Envelope();
		env.setxMin(center.x);
		env.setxMax(center.x);
		env.setyMin(center.y);
		env.setyMax(center.y);
		// Example: center (10,20) with radius 5 gives x 5..15 and y 15..25; a negative radius
		// larger than zero width makes expandBy reset the envelope to empty.
		env.expandBy(radius);
		return env;
	}

	@Override
	public com.vividsolutions.jts.geom.Geometry toJTSGeometry() {
		Point point = factory.createPoint(center.toJTSCoordinate());
		return point.buffer(radius);
	}
}
