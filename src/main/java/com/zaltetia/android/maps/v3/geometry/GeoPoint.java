/*
 * Point geometry wrapping one Coordinate. The constructors always leave a non-null coordinate,
 * with z set to NaN when only x and y are given. Coordinate filters act on that stored coordinate
 * directly. The envelope is a zero-size box at the point, equality compares coordinates within a
 * tolerance, and clone copies the coordinate deeply.
 */
package com.zaltetia.android.maps.v3.geometry;

import com.vividsolutions.jts.geom.Point;

public final class GeoPoint extends Geometry {

	private static final long serialVersionUID = 1L;
	
	private Coordinate coordinate;
	
	/**
	 * A null coordinate is replaced by a new Coordinate, so the point is never empty after this
	 * constructor.
	 */
	public GeoPoint(Coordinate coordinate){
		if(coordinate==null){
			coordinate=new Coordinate();
		}
		this.coordinate=coordinate;
	}
	public GeoPoint(double x, double y){
		this(x,y,Double.NaN);
	}
	/**
	 * The field is still null while this constructor runs, so a new Coordinate is always created
	 * and then given x, y and z.
	 */
	public GeoPoint(double x, double y,double z) {
		if (coordinate == null) {
			coordinate = new Coordinate();	
		}
		this.coordinate.x=x;
		this.coordinate.y=y;
		this.coordinate.z=z;
	}
	@Override
	public void apply(GeometryComponentFilter filter) {
		filter.filter(this);
	}

	@Override
	public void apply(CoordinateFilter filter) {
		filter.filter(coordinate);
	}

	@Override
	public String getType() {
		return "GeoPoint";
	}
	
	public Coordinate getCoordinate() {
		return coordinate;
	}
	
	@Override
	public Coordinate[] getCoordinates() {
		if (isEmpty()) {
			return new Coordinate[ 0 ];
		}
		return new Coordinate[ ] { coordinate };
	}
	
	@Override
	public int getNumPoints() {
		return isEmpty() ? 0 : 1;
	}
	
	@Override
	public boolean isEmpty() {
		return coordinate == null;
	}
	
	@Override
	public boolean isValid() {
		return coordinate.isValid();
	}

	@Override
	public int getDimension() {
		return 0;
	}
	
	/**
	 * Returns NaN rather than throwing when no coordinate is set; getY does the same.
	 */
	public double getX(){
		if( coordinate==null){
			return Double.NaN;
		}
		return coordinate.x;	
	}
	
	public double getY(){		
		if( coordinate==null){
			return Double.NaN;
		}
		return coordinate.y;
	}
	
	@Override
	protected Envelope computeEnvelope() {
		if (isEmpty())
			return new Envelope();
		Envelope env =new Envelope();
		// Expanding an empty envelope by one point gives min equal to max on both axes: zero width
		// and height, yet not empty.
		env.expandToInclude(coordinate.x, coordinate.y);
		return env;
	}

	@Override
	public boolean equals(Geometry other, double tolerance) {
		if (!hasSameClass(other)) {
			return false;
		}
		if (isEmpty() && other.isEmpty()) {
			return true;
		}
		return isWithinTolerance(coordinate, ((GeoPoint) other).coordinate, tolerance);
	}
	
	@Override
	public Object clone() {
		GeoPoint geoPoint = (GeoPoint) super.clone();
		if (geoPoint == null)
			return null;
		// Clones the coordinate so the copy and the original can be changed independently.
		geoPoint.coordinate = (Coordinate) coordinate.clone();
		return geoPoint;
	}

	@Override
	public com.vividsolutions.jts.geom.Geometry toJTSGeometry() {
		Point point = factory.createPoint(coordinate.toJTSCoordinate());
		return point;
	}
}
