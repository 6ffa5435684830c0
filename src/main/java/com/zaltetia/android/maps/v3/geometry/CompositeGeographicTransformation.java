/*
 * Collects geographic transformations in insertion order; add appends and returns this object so
 * calls chain, and getTransformations hands back the backing list itself.
 */
package com.zaltetia.android.maps.v3.geometry;

import java.util.ArrayList;
import java.util.List;

class CompositeGeographicTransformation{
	
	private List<GeographicTransformation> transformations = new ArrayList<GeographicTransformation>();
	
	public CompositeGeographicTransformation add(GeographicTransformation geographicTransformation){
		// Null arguments are dropped without error, so the list never holds null.
		if(geographicTransformation != null){
			this.transformations.add(geographicTransformation);
		}
		return this;
	}
	
	public List<GeographicTransformation> getTransformations(){
		return this.transformations;
	}
}
