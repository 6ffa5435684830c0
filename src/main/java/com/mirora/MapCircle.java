/*
 * Wraps a CircleOverlay in the inherited item field. Public GeoPoint2 values are converted to map
 * points and radii in metres to Distance values on the way in, and centers are turned back into
 * GeoPoint2 on the way out.
 */
package com.mirora;

import com.mapengine.core.error.LoadException;
import com.pellatec.map.tile.CircleOverlay;
import com.pellatec.units.Distance;

public class MapCircle  extends MapOverlay {
	protected MapCircle(CircleOverlay item) {
		this.item = item;
	}

    public MapCircle(GeoPoint2 center, double radius, String title) {
    	// With a null center the constructor returns early and item is never assigned here.
    	if (center == null) {
    		return;
    	}
    	com.mirora.map.GeoPoint2 tp = center.toMapPoint();
    	try {
			item = new CircleOverlay(tp, new Distance(radius, Distance.Unit.M), title);
		} catch (LoadException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 设置颜色
     */
    public void setColor(int color) {
    	((CircleOverlay)item).setColor(color);
    }
    
    /**
     * 设置半径(单位：米)
     */
    public void setRadius(double radius) {
    	((CircleOverlay)item).setRadius(new Distance(radius, Distance.Unit.M));
    }
    
    /**
     * 设置中心点
     */
    public void setCenter(GeoPoint2 center) {
    	try {
			((CircleOverlay)item).setCenter(center.toMapPoint());
		} catch (LoadException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 获取中心点
     */
    public GeoPoint2 getCenter() {
    	com.mirora.map.GeoPoint2 tp = ((CircleOverlay)item).getCenter();
    	return new GeoPoint2(tp.latitude, tp.longitude);
    }
    
}
