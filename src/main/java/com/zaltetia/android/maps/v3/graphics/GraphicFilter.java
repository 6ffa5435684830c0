package com.zaltetia.android.maps.v3.graphics;

/**
 * Allows filtering processing on a {@link Graphic}.
 */
public interface GraphicFilter
{
	/**
     * Apply filtering to a graphic.
     * 
     * @param graphic the graphic to filter.
     * @return the filtered graphic. It can be the same graphic instance
     * as the one passed in parameter.
     */
	Graphic filter(final Graphic graphic);
}
