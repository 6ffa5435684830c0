/*
 * Overlay item that also carries a primary and a secondary bitmap plus a layer mode. It reports a
 * map position only while the base item has resolved a point for it: setMapPosition keeps its own
 * copy of the value, and getMapPosition returns that copy instead of the base one.
 */
package com.b.a.tile;

import com.mapengine.core.error.LoadException;
import com.mirora.AnchoredBitmap;
import com.mirora.map.GeoPoint2;
import com.mirora.support.OverlayItem;

public class DualLayer extends OverlayItem{
    public static final int LAYER_NONE = 0;
    public static final int LAYER_LINE = 1;
    public static final int LAYER_FILL = 2;
    public static final int LAYER_SYMBOL = 3;
    public static final double SCALE_LIMIT = 1500000000;
    public  long lastUpdate;
    public int layerMode = LAYER_LINE;
    public AnchoredBitmap primary;
    public AnchoredBitmap secondary;
    private GeoPoint2 mapHolder;

    public DualLayer(GeoPoint2 mapPosition, AnchoredBitmap icon,AnchoredBitmap selectedIcon,AnchoredBitmap primary,
                     AnchoredBitmap secondary, String label, MapCamera2 mapCamera) throws LoadException {
        super(mapPosition, icon, selectedIcon, label, mapCamera);
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public void setMapPosition(GeoPoint2 value) throws LoadException {
        // Cleared before the base call, so a LoadException from it leaves getMapPosition returning
        // null.
        mapHolder = null;
        super.setMapPosition(value);
        if (getPoi()!=null) {
            mapHolder = value;
        }
    }

    @Override
    public GeoPoint2 getMapPosition() {
        return mapHolder;
    }
}
