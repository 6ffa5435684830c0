/*
 * A point graphic drawn with a picture: the geometry is a GeoPoint and the symbol a
 * PictureMarkerSymbol. The remaining methods read or set the icon, anchor, rotation, offsets,
 * draggable flag and perspective flag on that symbol. All of them cast the protected fields, so
 * these must keep those types.
 */
package com.zaltetia.android.maps.v3.graphics;

import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.symbol.PictureMarkerSymbol;

public class Marker
extends Graphic 
{
	private static final long serialVersionUID = 1L;
	
	public Marker(final GeoPoint position, BitmapDescriptor bitmapDescriptor) {
		// The anchor defaults to (0.5, 1.0), and no attributes are given.
		super(position, new PictureMarkerSymbol(bitmapDescriptor,0.5f,1.0f), null);
	}
	
	public Marker(final GeoPoint position, BitmapDescriptor bitmapDescriptor,float anchorU, float anchorV) {
		// Anchors given here go to the symbol as they are, without the clamping that anchor()
		// applies.
		super(position, new PictureMarkerSymbol(bitmapDescriptor,anchorU,anchorV), null);
	}
	
	/**
	 * 实现anchor 将值限制在 0 - 1之间
	 * @param anchorU
	 * @param anchorV
	 */
	public void anchor(float anchorU, float anchorV) {    	
		// Float.compare orders -0.0 below 0.0 and NaN above 1.0, so -0.0 becomes 0.0 and NaN
		// becomes 1.0. For example, (-0.2, 1.5) is stored as (0.0, 1.0).
		if (Float.compare(anchorU, 0.0f) < 0) {
			anchorU = 0.0f;
		} else if (Float.compare(anchorU, 1.0f) > 0) {
			anchorU = 1.0f;
		}
		if (Float.compare(anchorV, 0.0f) < 0) {
			anchorV = 0.0f;
		} else if (Float.compare(anchorV, 1.0f) > 0) {
			anchorV = 1.0f;
		}
		((PictureMarkerSymbol)symbol).setAnchor(anchorU, anchorV);
	}

	public BitmapDescriptor getIcon() {
		return ((PictureMarkerSymbol)symbol).getPicture();
	}
	
	public float getAnchorU(){
		return ((PictureMarkerSymbol)symbol).getAnchorU();
	}
	
	public float getAnchorV(){
		return ((PictureMarkerSymbol)symbol).getAnchorV();
	}
	
	public GeoPoint getPosition() {
		return (GeoPoint)geometry;
	}

	public boolean isDraggable() {
		return ((PictureMarkerSymbol)symbol).isDraggable();
	}
	
	public void setIcon(BitmapDescriptor descriptor) {
		((PictureMarkerSymbol)symbol).setPicture(descriptor);
	}
	
	public void setDraggable(boolean draggable) {
		((PictureMarkerSymbol)symbol).setDraggable(draggable);
	}
	
	public void setPosition(GeoPoint point) {
		// Stores the given GeoPoint reference itself, not a copy.
		geometry = point;
	}

	public boolean isPerspective() {
		return ((PictureMarkerSymbol)symbol).isPerspective();
	}
	
	/**
	 * 是否使用近大远小 透视效果
	 * @param perspective
	 */
	public void setPerspective(boolean perspective) {
		((PictureMarkerSymbol)symbol).setPerspective(perspective);
	}
	
	public float getRotate() {
		return ((PictureMarkerSymbol)symbol).getAngle();
	}
	
	public void setRotate(float angle) {
		((PictureMarkerSymbol)symbol).setAngle(angle);
	}
	
	public void setOffsetX(float x) {
		((PictureMarkerSymbol)symbol).setOffsetX(x);
	}
	
	public float getOffsetX() {
		return ((PictureMarkerSymbol)symbol).getOffsetX();
	}
	
	public void setOffsetY(float y) {
		((PictureMarkerSymbol)symbol).setOffsetY(y);
	}
	
	public float getOffsetY() {
		return ((PictureMarkerSymbol)symbol).getOffsetY();
	}
	
}
