/*
 * Wraps an engine Overlay for MapLayout; isValid requires a non-null item that reports itself
 * active.
 */
package com.mirora;

import com.b.a.tile.Overlay;

public abstract class MapOverlay {
    protected Overlay item;

    protected boolean isValid() {
        if(item == null){
            return false;
        }

        return item.isActive();
    }

    Overlay getItem(){
        return item;
    }
}
