package com.zaltetia.android.maps.v3.layers;

import com.b.a.tile.MapLayer;
import com.zaltetia.android.maps.v3.MapView;

/**
 * Gives access to features of Layer that are not part of the public API.
 */
public class LayerUtils {

	/**
	 * Fetches a dynamic map layer's tile, for the given size and bounds.
	 */
	public static byte[] renderTile(final DynamicLayer layer, final int width,
			final int height, final double screenLeft,
			final double screenTop, final double screenRight,
			final double screenBottom) {
		return layer.fetchTileImage(width, height, screenLeft, screenTop,
				screenRight, screenBottom);
	}
	
	/**
	 * Sets the OnLayerVisibilityChangeListener to the given layer.
	 */
	public static void setVisibilityListener(final Layer layer,
			final Layer.OnLayerVisibilityChangeListener listener) {
		if (layer != null) {
			layer.setOnVisibilityChangeListener(listener);
		}
	}

	/**
	 * Returns null for a null layer instead of throwing.
	 */
	public static MapLayer getLayerSource(final Layer layer) {
		return layer == null ? null : layer.overlay;
	}

	/**
	 * Attaches the given MapView to the given Layer.
	 */
	public static void attachMapView(final Layer layer, final MapView mapview) {
		// The map view must be set before load() runs, since the layer may use it while loading.
		layer.mapView = mapview;
		layer.load();
	}
	
}
