package com.zaltetia.android.maps.v3;

import com.mirora.MapLayout;

/**
 * Helper class for MapView Extension
 */
public class MapViewHelper {

	/** When true, caught exceptions print their stack traces */
	public static boolean debugEnabled = true;

	/** Marks the given map view as licensed */
	public static void setLicensed(MapView mapView) {
		// Only sets the flag. After onCreate, the license error view keeps its current visibility.
		mapView.licensed = true;
	}

	public static MapLayout getEngine(MapView mapView) {
		// Null until the view's onCreate has run.
		return mapView.engine;
	}
}
