package com.zaltetia.android.maps.v3.graphics;

import java.util.List;

/**
 * Allows filtering on an array of {@link Graphic}s.
 */
public interface GraphicsFilter
{
	/**
     * Apply filtering to an array of graphics.
     * 
     * @param graphics an array of graphics to filter.
     * @return the inputed array of graphics modified. It can be the same array
     * as the one given in parameter.
     */
	public List<Graphic> filter(final List<Graphic> graphics);
}
