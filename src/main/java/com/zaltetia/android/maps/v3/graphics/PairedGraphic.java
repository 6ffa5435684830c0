/*
 * A Graphic with no geometry or symbol of its own that holds two other graphics, a left one and a
 * right one, exposed through getters only.
 */
package com.zaltetia.android.maps.v3.graphics;

public class PairedGraphic extends Graphic
{
	private static final long serialVersionUID = 1L;
	private Graphic graphicLeft = null;
	private Graphic graphicRight = null;
		
	public PairedGraphic(Graphic lgraphic, Graphic rgraphic) {	
		super(null,null);
		this.graphicLeft = lgraphic;
		this.graphicRight = rgraphic;
	}

	public Graphic getGraphicLeft() {
		return graphicLeft;
	}

	public Graphic getGraphicRight() {
		return graphicRight;
	}

}
