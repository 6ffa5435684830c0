package com.zaltetia.android.maps.v3.geometry;

/**
 * <p>提供一系列的关于几何点的静态方法</p>
 *
 */
public class GeometryAlgorithms
{
	/**
	 * <p>算出环形坐标的面积</p>
	 * <p>若（因为拓扑原因）环形坐标片段自相交，则计算结果不可知</p>
	 * 
	 * @param ring 构成环坐标数组
	 * @return 根据环坐标数组的方向决定正负
	 */
	public static double signedArea(Coordinate[] ring)
	{
		// Fewer than three coordinates cannot enclose an area, so null or short input gives 0.
		if (ring == null || ring.length < 3)
			return 0.0;

		double sum = 0.0;
		for (int i = 0; i < ring.length; i++)
		{
			double x = ring[i].x;
			double y = ring[i].y;
			double x1 = ring[(i + 1) % ring.length].x;
			double y1 = ring[(i + 1) % ring.length].y;
			// Trapezoid sum over consecutive pairs, last back to first (zero for a closed ring);
			// with the final negation a counter-clockwise ring gives a negative result. Example:
			// the unit square (0,0),(1,0),(1,1),(0,1) sums to 2 and returns -1.
			sum += (x + x1) * (y1 - y);
		}
		return -sum / 2;
	}
	
	/**
	 * <p>获取组成几何点的所有坐标数组的周长</p>
	 * 
	 * @param coordinates 构成环坐标数组
	 * @return 坐标数组的周长
	 */
	public static double length(Coordinate[] coordinates)
	{
		// Null, empty or single-point arrays all give 0, since the loop needs at least two points.
		if (coordinates == null || coordinates.length < 1)
			return 0.0;
		double length = 0.0;
		for (int i = 1; i < coordinates.length; i++)
		{
			length += coordinates[i].distance(coordinates[i - 1]);
		}
		return length;
	}
	
	
	/**
	 * <p>构成几何点的所有坐标的拓扑维度</p>
	 * <p>若坐标中有任何元素的Z值不为 Double.NaN，则返回维度为3D</p>
	 * <p>否则，返回维度为2D；坐标为空时返回0</p>
	 * 
	 * @param coordinates  构成环坐标数组
	 * 
	 * @return 拓扑维度
	 */
	public static int dimension(Coordinate[] coordinates)
	{
		if (coordinates == null || coordinates.length < 1)
			return 0;

		int dim = 2;
		for (Coordinate coordinate : coordinates)
		{
			// One coordinate with a real Z is enough to report 3.
			if (!Double.isNaN(coordinate.z))
			{
				dim = 3;
				break;
			}
		}
		return dim;
	}

}
