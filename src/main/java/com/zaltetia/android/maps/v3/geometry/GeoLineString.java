/*
 * Polyline over an array of coordinates that is stored and returned by reference, so changes to a
 * coordinate are seen by both sides. A null array becomes an empty one, so every length-based
 * method works without a null check. Point accessors wrap stored coordinates in new GeoPoint
 * objects. The envelope comes from widening an empty Envelope over each coordinate, the length
 * from GeometryAlgorithms.length, and toJTSGeometry copies each coordinate into a LineString built
 * by the shared factory.
 */
package com.zaltetia.android.maps.v3.geometry;

import com.vividsolutions.jts.geom.LineString;

public class GeoLineString extends Geometry{

	private static final long serialVersionUID = 1L;
	protected Coordinate [] coordinates =null;
	
	/**
	 * Creates a <code>LineString</code> with the given coordinates.
	 * 
	 * @param coordinates
	 *            the vertices of the line string, or <code>null</code> to create the
	 *            empty geometry.
	 */
	public GeoLineString(Coordinate [] coordinates) {
		if(coordinates==null)
			coordinates=new Coordinate[0];
		this.coordinates=coordinates;
	}

	@Override
	public String getType() {
		return "GeoLineString";
	}

	public Coordinate getCoordinateN(int n){
		// An index at or past the end gives null; a negative index still reaches the array and
		// throws ArrayIndexOutOfBoundsException.
		if(n >= coordinates.length){
			return null;
		}
		return coordinates[n];
	}
	
	@Override
	public Coordinate[] getCoordinates() {
		return coordinates;
	}
	
	@Override
	public int getNumPoints() {
		return coordinates.length;
	}

	public GeoPoint getPointN(int n){
		if(n >= coordinates.length)
			return null;
		return new GeoPoint(coordinates[n]);
	}
	public GeoPoint getStartPoint() {
		if (isEmpty()) {
			return null;
		}
		return getPointN(0);
	}
	
	public GeoPoint getEndPoint() {
		if (isEmpty()) {
			return null;
		}
		return getPointN(getNumPoints() - 1);
	}
	
	public boolean isClosed() {
		if (isEmpty()) {
			return false;
		}
		// Closed means the first and last coordinates match under equals2D; a single-point line
		// compares its coordinate with itself and counts as closed.
		return getCoordinateN(0).equals2D(getCoordinateN(getNumPoints() - 1));
	}
	
	@Override
	public boolean isEmpty() {
		return (getNumPoints() == 0);
	}
	
	@Override
	public boolean isValid() {
		// With no coordinates the loop does nothing, so an empty line string counts as valid.
		for (Coordinate coordinate : coordinates) {
			if (!coordinate.isValid()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int getDimension() {
		return 1;
	}
	@Override
	public double getLength() {
		return GeometryAlgorithms.length(coordinates);
	}

	public boolean isCoordinate(Coordinate pt) {
		for (Coordinate element : coordinates) {
			if (element.equals(pt)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public Object clone() {
		// After the shallow super.clone, each coordinate is cloned into a new array, so the copy
		// shares no Coordinate objects with this one.
		GeoLineString geoLineString = (GeoLineString) super.clone();
		if (geoLineString == null)
			return null;
		geoLineString.coordinates = new Coordinate[coordinates.length];
		 
		for (int i = 0; i < coordinates.length; i++) {
			geoLineString.coordinates[i] = (Coordinate) coordinates[i].clone();
		}
		return geoLineString;
	}

	@Override
	public boolean equals(Geometry other, double tolerance) {
		if (!hasSameClass(other)) {
			return false;
		}
		return false;
	}

	@Override
	protected Envelope computeEnvelope() {
		if (isEmpty()) {
			return new Envelope();
		}
		Envelope env = new Envelope();
		// The first expandToInclude on the empty envelope sets all four bounds to that point, and
		// later ones only widen them: (1,5) then (3,2) gives x 1..3 and y 2..5.
		for (Coordinate coordinate : coordinates) {
			env.expandToInclude(coordinate);
		}
		return env;
	}
	
	@Override
	protected boolean hasSameClass(Geometry o) {
		return o instanceof GeoLineString;
	}

	@Override
	public void apply(GeometryComponentFilter filter) {
		filter.filter(this);
	}

	@Override
	public void apply(CoordinateFilter filter) {
		// The filter gets the stored coordinates themselves, so any change it makes alters this
		// geometry in place.
		for (int i = 0; i < coordinates.length; i++)
			filter.filter(coordinates[i]);
	}

	@Override
	public com.vividsolutions.jts.geom.Geometry toJTSGeometry() {
		com.vividsolutions.jts.geom.Coordinate[] jtsCoordinates = new com.vividsolutions.jts.geom.Coordinate[coordinates.length];
		for (int i = 0; i < coordinates.length; i++) {
			jtsCoordinates[i] = coordinates[i].toJTSCoordinate();
		}
		LineString lineString = factory.createLineString(jtsCoordinates);
		return lineString;
	}
}
