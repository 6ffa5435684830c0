package com.zaltetia.android.maps.v3.geometry;

import com.vividsolutions.jts.geom.LinearRing;

/**
 * The stored coordinates leave out the closing point; the ring is only closed when it is converted
 * to JTS.
 */
public class GeoLinearRing extends GeoLineString{
	
	private static final long serialVersionUID2=1L;
	
	public GeoLinearRing(Coordinate[] coordinates){
		super(coordinates);
	}
	
	@Override
	public com.vividsolutions.jts.geom.Geometry toJTSGeometry(){
		// the first coordinate is repeated at the end to close the ring
		com.vividsolutions.jts.geom.Coordinate[] jtsCoordinates = new com.vividsolutions.jts.geom.Coordinate[coordinates.length+1];
		for (int i = 0; i < coordinates.length; i++) {
			jtsCoordinates[i] = coordinates[i].toJTSCoordinate();
		}
		// Copying coordinate 0 to the end closes the ring; e.g. 3 stored points give 4 JTS points.
		// An empty ring throws here.
		jtsCoordinates[jtsCoordinates.length-1] = coordinates[0].toJTSCoordinate();
		LinearRing linearRing = factory.createLinearRing(jtsCoordinates);
		return linearRing;
	}

	@Override
	public double getLength() {
		// the closing segment back to the first coordinate counts too
		return isEmpty() ? 0 : super.getLength() + coordinates[coordinates.length - 1].distance(coordinates[0]);
	}

	@Override
	public String getType() {
		return "GeoLinearRing";
	}
}
