/*
 * Wraps a route as a MapOverlay drawn with a LineOverlay. The constructor turns each GeoPoint2
 * into a map point and stores the overlay named drawName in the inherited item field, which
 * setOption and applyOption cast back to change width and color. On LoadException the exception is
 * printed and item is not assigned.
 */
package com.mirora;

import com.mapengine.core.error.LoadException;
import com.b.a.tile.LineOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * 轨迹，与TileListRequest相同，但使用LineOverlay绘制
 * 
 * 
 */
public class TileListRequestAlt extends MapOverlay {
    
    /**
     * @param tileList 构成轨迹的点列表
     * @param drawName 轨迹的名字
     */
    public TileListRequestAlt(List<GeoPoint2> tileList, String drawName) {
        List mapPlist = new ArrayList<>();
        // A null or empty list gives an overlay with no points.
        if (tileList != null && tileList.size() > 0) {
            for (GeoPoint2 geo : tileList) {
                mapPlist.add(geo.toMapPoint());
            }
        }
        try {
            item = new LineOverlay(mapPlist, drawName);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }
    
    protected TileListRequestAlt(LineOverlay tl) {
        item = tl;
    }
    
    /**
     * 获取操作轨迹的句柄
     * 
     * @return 操作轨迹的句柄
     */
    LineOverlay getHandle() {
        return (LineOverlay) item;
    }
    
    /**
     * 轨迹宽度
     */
    public void setOption(int width) {
        ((LineOverlay) item).lineWidth = width;
    }

    /**
     * 轨迹颜色
     */
    public void applyOption(int color) {
        ((LineOverlay) item).setColor(color);
    }
}
