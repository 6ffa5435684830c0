/*
 * A line graphic that turns an array of points into a GeoLineString, drawn with a SimpleLineSymbol
 * of the given colour and width.
 */
package com.zaltetia.android.maps.v3.graphics;

import com.zaltetia.android.maps.v3.geometry.Coordinate;
import com.zaltetia.android.maps.v3.geometry.GeoLineString;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.symbol.SimpleLineSymbol;

public class Polyline extends Graphic
{
	private static final long serialVersionUID = 1L;
	
	public Polyline(final GeoPoint[] points, int color,int width) {
		super(null, new SimpleLineSymbol(color, width));
		setPoints(points);
	}
	

	public void setColor(int color) {
		((SimpleLineSymbol)symbol).setColor(color);
	}
	
	public int getColor() {
		return ((SimpleLineSymbol)symbol).getColor();
	}
	
	public void setWidth(int width) {
		((SimpleLineSymbol)symbol).setWidth(width);
	}
	
	public int getWidth() {
		// The symbol's float width is truncated to an int, so 2.5 reads back as 2.
		return (int)((SimpleLineSymbol)symbol).getWidth();
	}
	
	public void setPoints(final GeoPoint[] list) {
		
		Coordinate[] coordinates = null;
		if(list != null)
		{
			coordinates = new Coordinate[list.length];
			for(int i = 0;i < list.length ;i++) {
				coordinates[i] = list[i].getCoordinate();
			}
		}
		// Each call replaces the whole geometry. A null array passes null coordinates to
		// GeoLineString.
		geometry = new GeoLineString(coordinates);
	}
	
	public GeoPoint[] getPoints() {
		final Coordinate[] coordinates = geometry.getCoordinates();
		if(coordinates == null) return null;
		
		// Returns new GeoPoint objects, so editing them does not change the line; setPoints does
		// that.
		GeoPoint[] list = new GeoPoint[coordinates.length];
		for(int i = 0; i < coordinates.length ;i++) {
			list[i] = new GeoPoint(coordinates[i]);
		}
		return list;
	}
}
