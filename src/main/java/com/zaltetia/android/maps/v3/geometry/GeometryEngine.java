package com.zaltetia.android.maps.v3.geometry;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.referencing.GeographicCoordinateSystem;

/**
 * 封装了常用且实用的操作几何对象的静态方法集合。
 *
 */
public class GeometryEngine
{
	/**
	 * 根据给定的缓冲距离,返回指定几何的缓冲区
	 * 
	 * @param geometry     几何点.
	 * @param input        几何点所在的空间参考.
	 * @param distance     缓冲距离.
	 *
	 * @return 缓冲区对象
	 */
	public static GeoPolygon buffer(Geometry geometry, SpatialReference input, double distance)
	{
		try {
			// Only the coordinates of the JTS buffer result are kept, so a buffer with holes or
			// several parts is flattened into one ring.
			com.vividsolutions.jts.geom.Coordinate[] geoms = geometry.toJTSGeometry().buffer(distance).getCoordinates();
			Coordinate[] coords = new Coordinate[geoms.length];
			for (int i=0; i < geoms.length; i++)
				coords[i] = Coordinate.fromJTSCoordinate(geoms[i]);
			return new GeoPolygon(new GeoLinearRing(coords));
		}
		catch(Exception e)
		{
			if (MapViewHelper.debugEnabled)
				e.printStackTrace();
			// Any failure, including a null geometry, yields null.
			return null; 
		}
	}

	/**
	 * 确定第一个几何是否包含第二个几何
	 * 
	 * @param containing      包含几何	    
	 * @param contained       被包含几何	    
	 * @param input           包含几何与被包含几何的空间参考.
	 *
	 * @return true第一个几何完全包含第二个几何<br/>
	 *         false第一个几何不包含第二个几何
	 */
	public static boolean contains(Geometry containing, Geometry contained, SpatialReference input)
	{
		try {
			// The spatial reference argument is not used; both geometries are compared in their
			// own coordinates.
			return containing.toJTSGeometry().contains(contained.toJTSGeometry());
		}
		catch(Exception e)
		{
			if (MapViewHelper.debugEnabled)
				e.printStackTrace();
			// Errors are reported as false, so false can mean either not contained or failed.
			return false; 
		}
	}

	/**
	 * 根据两个给定的几何点,返回这两个几何的差值,即第一个几何 - 第二个几何
	 * 
	 * @param sourceLeft   线段一    	    
	 * @param sourceRight  线段二	    
	 * @param input        两个几何的空间参考.
	 *
	 * @return 几何点,表示对两个几何点执行差集运算所得的几何
	 */
	public static Geometry difference(Geometry sourceLeft, Geometry sourceRight, SpatialReference input)
	{
		try {
			return Geometry.fromJTSGeometry(sourceLeft.toJTSGeometry().difference(sourceRight.toJTSGeometry()));
		}
		catch(Exception e)
		{
			if (MapViewHelper.debugEnabled)
				e.printStackTrace();
			return null; 
		}
	}

	/**
	 * <p>计算地球表面两个几何点之间的距离(用米为单位表示)并返回一个double,如果失败则返回NaN</p>
	 * <p>如果两个给定的点都无法识别则返回NaN</p>
	 * <p>如果空间参考不支持则返回NaN</p>
	 * 
	 * @param start 起始坐标.            
	 * @param end 结束坐标.
	 * @param input 包含起始坐标和结束坐标的空间参考.
	 *
	 * @return double 两点间的距离
	 */
	public static double geodesicDistance(GeoPoint start, GeoPoint end, SpatialReference input)
	{
		// Null or invalid points and a missing spatial reference all give NaN rather than an
		// exception.
		if (start == null || !start.isValid() || end == null || !end.isValid() || input == null)
			return Double.NaN;
		return geodesicDistance(start.getX(), start.getY(), end.getX(), end.getY(), input);
	}

	/** 见重载方法说明-geodesicDistance().
	 * 
	 * @param startX 起始坐标x点.
	 * @param startY 起始坐标y点.
	 * @param endX 结束坐标x点.
	 * @param endY 结束坐标y点.
	 * @param inputSR 包含起始坐标和结束坐标的空间参考.
	 *
	 * @return double 两点间的距离
	 */
	public static double geodesicDistance(double startX, double startY, double endX, double endY, SpatialReference inputSR)
	{
		if (inputSR == null)
			return Double.NaN;

		SpatialReference.Type coordinateSystemType = inputSR.getCoordinateSystemType();

		if (SpatialReference.Type.GEOGRAPHIC == coordinateSystemType)
		{
			GeographicCoordinateSystem system = (GeographicCoordinateSystem)inputSR.getCRS();
			if (system == null)
				return Double.NaN;

			double lon1 = Math.toRadians(startX);
			double lat1 = Math.toRadians(startY);
			double lon2 = Math.toRadians(endX);
			double lat2 = Math.toRadians(endY);

			// Spherical law of cosines written with Cartesian unit vectors; the result is the
			// central angle in radians.
			double dis = Math.acos(Math.max(-1.0, Math.min(1.0, Math.cos(lat1) * Math.cos(lon1) * Math.cos(lat2) * Math.cos(lon2) + Math.cos(lat1) * Math.sin(lon1) * Math.cos(lat2) * Math.sin(lon2) + Math.sin(lat1) * Math.sin(lat2))));
			// Angle times the semi-major axis gives metres on a sphere of that radius. Example: 1
			// degree on the equator with radius 6378137 is about 111319 m.
			return dis * system.getDatum().getSpheroid().getSemiMajorAxis();
		}

		if (SpatialReference.Type.PROJECTED == coordinateSystemType)
			return Math.hypot(startX - endX, startY - endY);

		// Any other coordinate system type yields NaN.
		return Double.NaN;
	}

	/**
	 * 根据两个给定的几何点,返回这两个几何的交集
	 * 
	 * @param sourceLeft   线段一    	    
	 * @param sourceRight  线段二	    
	 * @param input        两个几何的空间参考.
	 *
	 * @return 几何点,表示对两个几何点执行交集运算所得的几何
	 */
	public static Geometry intersect(Geometry sourceLeft, Geometry sourceRight, SpatialReference input)
	{
		try {
			return Geometry.fromJTSGeometry(sourceLeft.toJTSGeometry().intersection(sourceRight.toJTSGeometry()));
		}
		catch(Exception e)
		{
			if (MapViewHelper.debugEnabled)
				e.printStackTrace();
			return null; 
		}
	}

	/** 见重载函数说明：project();
	 * 
	 * @param pt   需投影的点	    
	 * @param inputSR 初始空间参考
	 * @param outputSR 需转换到的空间参考 
	 *
	 * @return 一个代表输出空间参考后的点
	 */
	public static GeoPoint project(GeoPoint pt, SpatialReference inputSR, SpatialReference outputSR)
	{
		if (pt == null || !pt.isValid() || inputSR == null || outputSR == null)
			return null;
		// 投影转换尚未实现，始终返回null
		
		return null;
	}

	/** 将点从inputSR转换到outputSR之间的空间参考.
	 * 
	 * @param x   点x的坐标	    
	 * @param y 点y的坐标
	 * @param inputSR 初始空间参考
	 * @param outputSR 需转换到的空间参考 
	 *
	 * @return ture转换成功<br/>
	 *         false转换不成功
	 */
	public static boolean project(double x, double y, SpatialReference inputSR, SpatialReference outputSR)
	{
		if (inputSR == null || outputSR == null) return false;
		// Equal SRIDs are treated as needing no conversion.
		if (inputSR.getSRID() == outputSR.getSRID()) return true;
	
		// Depends on the point overload, which currently always returns null, so different SRIDs
		// give false.
		GeoPoint outPoint = project(new GeoPoint(x, y), inputSR, outputSR);
		if (outPoint == null) return false;
		
		outPoint.getX();
		outPoint.getY();
		return true;
	}
	 
	/**
	 * 确定两个给定的几何点是否接触
	 * 
	 * @param sourceLeft   线段一    	    
	 * @param sourceRight  线段二	    
	 * @param input        两个几何的空间参考.
	 *
	 * @return true两个几何点接触<br/>
	 *         false两个几何点不接触
	 */
	public static boolean touches(Geometry sourceLeft, Geometry sourceRight, SpatialReference input)
	{
		try {
			return sourceLeft.toJTSGeometry().touches(sourceRight.toJTSGeometry());
		}
		catch(Exception e)
		{
			if (MapViewHelper.debugEnabled)
				e.printStackTrace();
			// Errors are reported as false, the same as not touching.
			return false; 
		}
	}

	/**
	 * 根据两个给定的几何点,返回这两个几何的并集
	 * 
	 * @param sourceLeft   线段一    	    
	 * @param sourceRight  线段二	    
	 * @param input        两个几何的空间参考.
	 *
	 * @return 几何点，表示对两个几何点执行并集运算所得的几何
	 */
	public static Geometry union(Geometry sourceLeft, Geometry sourceRight, SpatialReference input)
	{
		try {
			// The spatial reference argument is not used; conversion failures give null.
			return Geometry.fromJTSGeometry(sourceLeft.toJTSGeometry().union(sourceRight.toJTSGeometry()));
		}
		catch(Exception e)
		{
			if (MapViewHelper.debugEnabled)
				e.printStackTrace();
			return null; 
		}
	}
}
