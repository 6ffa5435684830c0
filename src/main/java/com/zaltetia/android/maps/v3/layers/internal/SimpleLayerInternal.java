/*
 * A MapLayer configured only by the properties passed in, adding nothing else.
 */
package com.zaltetia.android.maps.v3.layers.internal;

import com.b.a.tile.MapLayer;

public class SimpleLayerInternal extends MapLayer {

    public SimpleLayerInternal(LayerProperty props) {
        super(props);
    }
}
