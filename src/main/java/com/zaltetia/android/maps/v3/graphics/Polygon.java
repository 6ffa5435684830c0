/*
 * A filled polygon graphic: the given points become the exterior ring of a GeoPolygon, drawn with
 * a single-colour SimpleFillSymbol.
 */
package com.zaltetia.android.maps.v3.graphics;

import com.zaltetia.android.maps.v3.geometry.Coordinate;
import com.zaltetia.android.maps.v3.geometry.GeoLinearRing;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.GeoPolygon;
import com.zaltetia.android.maps.v3.symbol.SimpleFillSymbol;

public class Polygon extends Graphic { 
	
	private static final long serialVersionUID = 1L;

	public Polygon(final GeoPoint[] points, int color) {
		super(null, new SimpleFillSymbol(color));
		setPoints(points);
	}
	
	public void setPoints(final GeoPoint[] list) {
		
		Coordinate[] coordinates = null;
		if(list != null)
		{
			coordinates = new Coordinate[list.length];
			for(int i = 0;i < list.length ;i++) {
				// Every element must be non-null. A null array passes null coordinates to
				// GeoLinearRing.
				coordinates[i] = list[i].getCoordinate();
			}
		}
		
		GeoLinearRing[] groundRings = (GeoLinearRing[])null;
		// Interior rings of the current polygon are carried over, so replacing the outline keeps
		// any holes. On the first call, from the constructor, the geometry is null and no rings
		// are passed.
		final GeoPolygon poly = (GeoPolygon) this.geometry;
		if (poly != null) {
			int numInnerRings = poly.getNumInteriorRing();
			groundRings = new GeoLinearRing[numInnerRings];
			for (int i = 0; i < numInnerRings;i++) {
				groundRings[i] = (GeoLinearRing) poly.getInteriorRingN(i);
			}
		}
			
		this.geometry = 
				new GeoPolygon(
						new GeoLinearRing(coordinates),
						groundRings
				);
	}
	
	public GeoPoint[] getPoints() {
		final Coordinate[] coordinates = geometry.getCoordinates();
		if(coordinates == null) return null;
		
		GeoPoint[] list = new GeoPoint[coordinates.length];
		for(int i = 0; i < coordinates.length ;i++) {
			// Builds new GeoPoint objects from the coordinates that the geometry returns.
			list[i] = new GeoPoint(coordinates[i]);
		}
		return list;
	}
	
	public void setColor(int color) {
		((SimpleFillSymbol)symbol).setColor(color);
	}
	
	public int getColor() {
		return ((SimpleFillSymbol)symbol).getColor();
	}
}
