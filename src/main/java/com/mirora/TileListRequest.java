/*
 * Wraps a route as a MapOverlay. The constructor turns each GeoPoint2 into a map point and builds
 * a PolylineLayer named drawName in the inherited item field, which the other methods cast back to
 * set width and color. If building the layer throws LoadException, the exception is printed and
 * item is not assigned.
 */
package com.mirora;

import com.mapengine.core.error.LoadException;
import com.b.a.tile.PolylineLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 轨迹
 * 
 * 
 */
public class TileListRequest extends MapOverlay {
    
    /**
     * @param tileList 构成轨迹的点列表
     * @param drawName 轨迹的名字
     */
    public TileListRequest(List<GeoPoint2> tileList, String drawName) {
        List mapPlist = new ArrayList<>();
        // A null or empty list gives a layer with no points.
        if (tileList != null && tileList.size() > 0) {
            for (GeoPoint2 geo : tileList) {
                mapPlist.add(geo.toMapPoint());
            }
        }
        try {
            item = new PolylineLayer(mapPlist, drawName);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }
    
    protected TileListRequest(PolylineLayer tl) {
        item = tl;
    }
    
    /**
     * 获取操作轨迹的句柄
     * 
     * @return 操作轨迹的句柄
     */
    PolylineLayer getHandle() {
        return (PolylineLayer) item;
    }
    
    /**
     * 轨迹宽度
     */
    public void setOption(int width) {
        ((PolylineLayer) item).lineWidth = width;
    }

    /**
     * 轨迹颜色
     */
    public void applyOption(int color) {
        ((PolylineLayer) item).setColor(color);
    }
}
