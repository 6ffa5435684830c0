/*
 * Base for layers that supply vector graphics: a subclass loads its data, returns the graphics
 * inside a geographic box at a zoom level, and filters a raw list of graphics.
 */
package com.zaltetia.android.maps.v3.layers;

import com.zaltetia.android.maps.v3.graphics.Graphic;

import java.util.List;

public abstract class VectorMapLayer extends Layer {
	protected VectorMapLayer(final String name) {
		super(name);
	}

	@Override
	protected abstract void load();

	protected abstract List<Graphic> queryGraphics(final double geoLeft,
			final double geoBottom, final double geoRight,
			final double geoTop, double mapZoomLevel);
	
	protected abstract List<Graphic> filterGraphics(List<Graphic> rawGraphics);
}
