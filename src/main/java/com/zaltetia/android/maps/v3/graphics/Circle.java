/*
 * A filled circle graphic whose geometry is a GeoCircle and whose symbol is a SimpleFillSymbol.
 * Every accessor casts those two fields to these types, so they must keep them. The outline is
 * optional: the stroke setters create a SimpleLineSymbol of width 1.0 on first use, and the stroke
 * getters fall back when there is none.
 */
package com.zaltetia.android.maps.v3.graphics;

import com.zaltetia.android.maps.v3.geometry.Coordinate;
import com.zaltetia.android.maps.v3.geometry.GeoCircle;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.symbol.LineSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleFillSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleLineSymbol;

public class Circle extends Graphic
{
	private static final long serialVersionUID = 1L;
	
	public Circle(final GeoPoint position, final double radius, int fillColor) {
		// The superclass gets no geometry. The GeoCircle is built right after from the centre's x
		// and y and the radius.
		super(null, new SimpleFillSymbol(fillColor, SimpleFillSymbol.STYLE.SOLID));

		geometry = new GeoCircle(position.getX(), position.getY(),radius);
	}
	
	public Circle(final GeoPoint position, final double radius, int fillColor,int outlineColor,int outlineWidth) {
		this(position, radius, fillColor);
				
		((SimpleFillSymbol)symbol).setOutline(new SimpleLineSymbol(outlineColor, outlineWidth));
	}
	
	/**
	 * Moves the circle by writing the new x and y into the Coordinate that getCenter returns,
	 * instead of building a new GeoCircle.
	 */
	public void setCenter(final GeoPoint position) {
		Coordinate coordinate = ((GeoCircle)geometry).getCenter();
		coordinate.x = position.getX();
		coordinate.y = position.getY();
	}
	
	public GeoPoint getCenter() {
		Coordinate coordinate = ((GeoCircle)geometry).getCenter();
		// Returns a new GeoPoint, so changing it does not move the circle.
		return new GeoPoint(coordinate.x,coordinate.y);
	}
	
	public void setRadius(final double radius) {
		Coordinate coordinate = ((GeoCircle)geometry).getCenter();
		// Replaces the geometry with a GeoCircle built from the current centre and the new radius.
		geometry = new GeoCircle(coordinate,radius);
	}
	
	public double getRadius() {
		return ((GeoCircle)geometry).getRadius();
	}
	
	public void setStrokeColor(final int color) {
		LineSymbol lineSymbol = ((SimpleFillSymbol)symbol).getOutline();
		// With no outline yet, a new one of width 1.0 is made before the colour is applied.
		if(lineSymbol == null) lineSymbol = new SimpleLineSymbol(color, 1.0f);
		((LineSymbol)lineSymbol).setColor(color);
		((SimpleFillSymbol)symbol).setOutline(lineSymbol);
	}
	
	public int getStrokeColor() {
		LineSymbol lineSymbol = ((SimpleFillSymbol)symbol).getOutline();
		if(lineSymbol != null) return ((LineSymbol)lineSymbol).getColor();
		else return ((SimpleFillSymbol)symbol).getColor();
	}
	
	public void setStrokeWidth(final int width) {
		LineSymbol lineSymbol = ((SimpleFillSymbol)symbol).getOutline();
		// A missing outline is created in the fill colour with width 1.0, then given the requested
		// width.
		if(lineSymbol == null) lineSymbol = new SimpleLineSymbol(((SimpleFillSymbol)symbol).getColor(), 1.0f);
		((LineSymbol)lineSymbol).setWidth(width);
		((SimpleFillSymbol)symbol).setOutline(lineSymbol);
	}
	
	public int getStrokeWidth() {
		LineSymbol lineSymbol = ((SimpleFillSymbol)symbol).getOutline();
		// The float width is truncated, so 2.5 reads back as 2. No outline reads as width 0.
		if(lineSymbol != null) return (int)((LineSymbol)lineSymbol).getWidth();
		else return 0;
	}
	
	public void setFillColor(int color) {
		((SimpleFillSymbol)symbol).setColor(color);
	}

	public int getFillColor() {
		return ((SimpleFillSymbol)symbol).getColor();
	}
}
