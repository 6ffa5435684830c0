package com.zaltetia.android.maps.v3.geometry;

/**
 * 
 * 当前几何对象是由一个或多个GeoLineString组成的集合
 *
 */
public class MultiGeoLineString extends GeometryCollection 
{
	private static final long serialVersionUID = 1L;

	public MultiGeoLineString(GeoLineString[] lines) 
    {
		super(lines);
	}

	/** 
	 * 当前几何点的拓扑维度
	 * 
	 * @return int 拓扑维度
	 */
	public int getDimension() 
    {
		return 1;
	}

	/**
	 * 当前几何点的类型名称
	 * 
	 * @return 当前几何点类型名称
	 */
	public String getGeometryType() 
    {
		return "MultiGeoLineString";
	}


	/**
	 *  Get Whether or not the GeoLineString instances in this  MultiGeoLineString are closed
	 *  
	 * @return {@code true} if the GeoLineString instances in this multilinestring are closed, {@code false} if not
	 */
	public boolean isClosed()
	{
		 // An empty collection counts as not closed.
		 if (isEmpty())
			 return false; 
		 for (int i = 0; i < geometries.length; i++)
			 if (!((GeoLineString) geometries[i]).isClosed())
				 return false; 
		 return true; 
	}

	/** 
	 * 确定当前几何对象是否与给定几何对象相等到指定的容量
     * <p>类名、坐标个数、坐标值都相等才相等</p>
	 * 
	 * @param gc				另一几何 	    
	 * @param tolerance 相等的容量
	 *
	 * @return true 相等	                
	 * @return false 不相等
	 */
	public boolean equals(Geometry gc, double tolerance)
	{
		// Class check runs first so the cast in the parent comparison cannot fail.
		if (!hasSameClass(gc))
			return false;
		return super.equals(gc, tolerance);
	}
}
