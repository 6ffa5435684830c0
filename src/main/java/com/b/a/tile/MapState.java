package com.b.a.tile;

import com.pellatec.tiles.TileKey;
import com.pellatec.units.Distance;
import com.mirora.Owner;
import com.mirora.PointF2;
import com.mirora.map.GeoPoint2;

//地图状态信息类

public class MapState {
	private GeoPoint2 handler; // 中心点指拖手
	private GeoPoint2 secondHandler; // 第二个手指（选点后）
	/**
	 * Only the center starts non-null; the other references stay null until they are set.
	 */
	private PointF2 center = new PointF2(0, 0); // 地图中心点
	private Distance mode;            // 地图比例尺
	private String title = null;         //地图状态说明
	/**
	 * These public fields can be assigned directly, with no setter involved.
	 */
	public TileKey anchorPoint = null;
	public Owner info = null;               //选中对象


	/*
	 * @breif get the 地图中心点指拖手
	 * @param None
	 * @return GeoPoint2  地图中心点指拖手
	*/
	public GeoPoint2 getHandler() {
		return handler;
	}

	/*
	 * @breif set the 地图中心点指拖手
	 * @param GeoPoint2 地图中心点指拖手
	 * @return None
	*/
	public void setHandler(GeoPoint2 handler) {
		this.handler = handler;
	}

	/*
	 * @breif get the 地图中心点
	 * @param None
	 * @return PointF2    地图中心点坐标  
	*/
	public PointF2 getCenter() {
		return center;
	}

	/*
	 * @breif set the 地图中心点
	 * @param PointF2    地图中心点坐标 
	 * @return None
	*/
	public void setCenter(PointF2 center) {
		// The point passed in is stored as is; later changes to it show through getCenter.
		this.center = center;
	}

	/*
	 * @breif get the 地图比例尺
	 * @param None
	 * @return     Distance
	*/
	public Distance getMode() {
		return mode;
	}


	/*
	 * @breif set the 地图比例尺
	 * @param Distance           地图比例尺
	 * @return None
	*/
	public void setMode(Distance mode) {
		this.mode = mode;
	}

	/*
	 * @breif get the 地图状态说明
	 * @param None
	 * @return   String          地图状态说明
	*/
	public String getTitle() {
		return title;
	}

	/*
	 * @breif set the 地图状态说明
	 * @param title the title to set  String 地图状态说明
	 * @return None
	*/
	public void setTitle(String title) {
		this.title = title;
	}

	/*
	 * @breif get the 第二个手指（选点后） 
	 * @param None
	 * @return     the  GeoPoint2 第二个手指（选点后）
	*/
	public GeoPoint2 getSecondHandler() {
		return secondHandler;
	}

	/*
	 * @breif set the 第二个手指（选点后） 
	 * @param secondHandler  第二个手指（选点后） 
	 * @return None
	*/
	public void setSecondHandler(GeoPoint2 secondHandler) {
		// The second finger is stored separately from the first, and either may be null.
		this.secondHandler = secondHandler;
	}
}
