/*
 * A text label placed at a GeoPoint and drawn with a TextSymbol that holds the font size, colours,
 * typeface, rotation, offsets, anchor and perspective flag. The label string itself is kept as the
 * Graphic name, so getText and getName return the same value. The accessors cast the protected
 * fields, so the geometry must stay a GeoPoint and the symbol a TextSymbol.
 */
package com.zaltetia.android.maps.v3.graphics;

import android.graphics.Typeface;

import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.symbol.TextSymbol;

public class Text extends Graphic
{

	private static final long serialVersionUID = 1L;

	public Text(final GeoPoint position, String text,int fontSize, int fontColor,float anchorU, float anchorV) {
		// The anchor given here reaches the symbol unclamped; only anchor() limits it to the range
		// 0 to 1.
		super(position, new TextSymbol(text, fontSize, fontColor,null, anchorU, anchorV));
		// Also stores the text as the name, which is the value getText reads.
		setText(text);
	}
	
	/**
	 * 实现anchor 将值限制在 0 - 1之间
	 * @param anchorU
	 * @param anchorV
	 */
	public void anchor(float anchorU, float anchorV) {    	
		// Clamps the same way as Marker.anchor: values below 0 become 0, values above 1 become 1,
		// -0.0 becomes 0.0 and NaN becomes 1.0. For example, (1.2, -3) is stored as (1.0, 0.0).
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
		((TextSymbol)symbol).setAnchor(anchorU, anchorV);
	}
	
	public int getBgColor() {
		return ((TextSymbol)symbol).getBgColor();
	}
	
	public void setBgColor(int value) {
		((TextSymbol)symbol).setBgColor(value);
	}
	
	public int getFontColor() {
		return ((TextSymbol)symbol).getColor();
	}
	
	public void setFontColor(int fontColor) {
		((TextSymbol)symbol).setColor(fontColor);
	}
	
	public int getFontSize() {
		return ((TextSymbol)symbol).getSize();
	}
	
	public void setFontSize(int fontSize) {
		((TextSymbol)symbol).setSize(fontSize);
	}
	
	public Typeface getTypeface() {
		return ((TextSymbol)symbol).getTypeface();
	}

	public void setTypeface(Typeface font) {
		((TextSymbol)symbol).setTypeface(font);
	}
	
	public String getText() {
		return getName();
	}
	
	public void setText(String text) {
		// Changes only the Graphic name; the TextSymbol is left unchanged.
		setName(text);
	}
	
	public float getRotate() {
		return ((TextSymbol)symbol).getAngle();
	}
	
	public void setRotate(float angle) {
		((TextSymbol)symbol).setAngle(angle);
	}
	
	public void setOffsetX(float x) {
		((TextSymbol)symbol).setOffsetX(x);
	}
	
	public float getOffsetX() {
		return ((TextSymbol)symbol).getOffsetX();
	}
	
	public void setOffsetY(float y) {
		((TextSymbol)symbol).setOffsetY(y);
	}
	
	public float getOffsetY() {
		return ((TextSymbol)symbol).getOffsetY();
	}
	
	public boolean isPerspective() {
		return ((TextSymbol)symbol).isPerspective();
	}
	
	/**
	 * 是否使用近大远小 透视效果
	 * @param perspective
	 */
	public void setPerspective(boolean perspective) {
		((TextSymbol)symbol).setPerspective(perspective);
	}
	
	public float getAnchorU(){
		return ((TextSymbol)symbol).getAnchorU();
	}
	
	public float getAnchorV(){
		return ((TextSymbol)symbol).getAnchorV();
	}
	
	public void setPosition(GeoPoint point) {
		// Stores the given reference, not a copy.
		geometry = point;
	}
	
	public GeoPoint getPosition() {
		return (GeoPoint)geometry;
	}

}
