/*
 * Holds one static method, declared to return a legend Bitmap for a symbol and geometry at a given
 * size and padding.
 */
package com.zaltetia.android.maps.v3.symbol;

import android.graphics.Bitmap;

import com.zaltetia.android.maps.v3.geometry.Geometry;

public class SymbolFactory {

    public static Bitmap getLegendImage(
            Symbol symbol,
            Geometry geom,
            int width,
            int height,
            int padding) {
        return null;
    }

}
