package com.b.a.tile;

import com.pellatec.tiles.TileKey;

//brief 地图请求结构类

public class RenderItem implements Comparable
{

	public TileKey	position;    //二维坐标
	private MapLayer.LayerProperty mode;		//请求资源模式
	public int priority;	  //请求优先级
	public int	index; //序号
	public int  layer;	//地图图层

	/*
	 * @breif Constructor
	 * @param mode        请求资源模式
	 * @return None
	 */
	public RenderItem(MapLayer.LayerProperty mode)
	{
		// A new request starts at tile (0, 0, 0) with priority, index and layer all 0.
		position = new TileKey(0, 0, 0);
		priority = 0;
		index = 0;
		layer = 0;
		this.mode = mode;
	}

	/*
	 * @breif 比较请求的优先级
	 * @param comparend        请求
	 * @return1 当前优先级大，返回 1
	 * @return-1 当前优先级小，返回 -1
	 * @return 0 优先级相等， 返回0 
	 */
	public int comparePriority(RenderItem comparend)
	{
		// Orders by priority alone, so an ascending sort puts higher priorities last.
		if (priority < comparend.priority)
		{
			return -1;
		}
		else if (priority > comparend.priority)
		{
			return 1;
		}
		return 0;
	}


	public MapLayer.LayerProperty getMode() {
		return mode;
	}


	@Override
	public String toString()
	{
		return position.column + "_" + position.row + "_" + position.level + "_" + mode.type;

	}

	/*
	 * @breif 判断请求是否等同
	 * @param obj	比较的另外一个请求
	 * @return true 两个请求等同， false 两个请求不等同
	*/
	@Override
	public boolean equals(Object obj)
	{
		RenderItem other = null;
		if (obj == null) {
			return false;
		} else if (obj instanceof RenderItem) {
			other = (RenderItem) obj;
		} else {
			return false;
		}
		// Equality ignores priority and index: requests for the same tile, mode and layer are
		// equal.
		return position.equals(other.position) && mode.equals(other.mode)
				&& layer == other.layer;
	}

	@Override
	public int hashCode()
	{
		int hash = 29;
		return hash * position.hashCode() + mode.hashCode() + layer;
	}

	/*
	 * @breif 比较请求的优先级
	 * @param arg0  另外一个请求
	 * @return1 当前优先级大，返回 1
	 * @return-1 当前优先级小，返回 -1
	 * @return 0 优先级相等， 返回0 
	 */
	@Override
	public int compareTo(Object arg0) {

		// Throws ClassCastException when the argument is not a RenderItem.
		RenderItem com = (RenderItem)arg0;
		return comparePriority(com);
	}

}
