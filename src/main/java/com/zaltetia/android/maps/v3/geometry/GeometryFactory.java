package com.zaltetia.android.maps.v3.geometry;

import com.zaltetia.android.maps.v3.MapViewHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 几何对象构造工厂实现了以下标准构造方法来构造几何：
 * <p>
 * 利用详细描述几何结构和坐标值的构造方法构建几何。
 * 创建任意类型的几何，包括GeometryCollection。
 * </p>
 * 
 * <p>
 * 此类用于构建所有类型的Geometry。
 * </p>
 * 
 */
public class GeometryFactory implements Serializable
{
	private static final long serialVersionUID = 0x0000000001;

	public GeometryFactory()
	{
	}

	/** 
	 * 返回给定坐标的基元几何点
	 * 
	 * @param coord 构成几何点的唯一坐标
	 * 
	 * @return GeoPoint 几何点
	 */
	public GeoPoint createPoint(Coordinate coord)
	{
		return new GeoPoint(coord);
	}

	/**
	 * 返回给定坐标数组所包含的坐标中第一个坐标作为坐标构造点
	 * 
	 * @param coord 用于构成几何点的坐标数组
	 * 
	 * @return GeoPoint 几何点
	 */
	public GeoPoint createPoint(Coordinate coord[])
	{
		// Only the first coordinate is used; null or empty input builds a point from a null
		// coordinate.
		if (coord != null && coord.length > 0)
		{
			return new GeoPoint(coord[0]);
		}
		return new GeoPoint(null);
	}

	/**
	 * 返回给定坐标集合所包含的坐标中第一个坐标作为坐标构造点
	 * 
	 * @param coord 用于构成几何点的坐标集合
	 * 
	 * @return GeoPoint 几何点
	 */
	public GeoPoint createPoint(ArrayList<Coordinate> coord)
	{
		if (coord != null && coord.size() > 0)
		{
			return new GeoPoint(coord.get(0));
		}
		return new GeoPoint(null);
	}

	/** 
	 * 用指定的坐标数组构造一个基元线
	 * 
	 * @param coord 用于构成折线的坐标数组
	 * 
	 * @return GeoLineString 折线
	 */
	public GeoLineString createLineString(Coordinate coord[])
	{
		return new GeoLineString(coord);
	}

	/**	
	 * 用指定的坐标集合构造一个基元线
	 * 
	 * @param coord 用于构成基元线的坐标集合
	 * 
	 * @return GeoLineString 折线
	 */
	public GeoLineString createLineString(ArrayList<Coordinate> coord)
	{
		// Null or empty lists build a line string from a null array instead of an empty one.
		if (coord != null && coord.size() > 0)
		{
			Coordinate array[] = new Coordinate[coord.size()];
			coord.toArray(array);
			return new GeoLineString(array);
		}
		return new GeoLineString(null);
	}

	/**	
	 * 用指定的坐标数组构造一个基元环
	 * 
	 * @param coord 用于构成基元环形的坐标数组
	 * 
	 * @return GeoLinearRing 环形
	 */
	public GeoLinearRing createLinearRing(Coordinate coord[])
	{
		return new GeoLinearRing(coord);
	}

	/** 
	 * 用指定的坐标集合构造一个基元环
	 * 
	 * @param coord 用于构成环形的坐标集合
	 * 
	 * @return GeoLinearRing 环形
	 */
	public GeoLinearRing createLinearRing(ArrayList<Coordinate> coord)
	{
		// Null or empty lists build a ring from a null array.
		if (coord != null && coord.size() > 0)
		{
			Coordinate array[] = new Coordinate[coord.size()];
			coord.toArray(array);
			return new GeoLinearRing(array);
		}
		return new GeoLinearRing(null);
	}

	/**
	 * 用外环环形构建基元多边形
	 * 
	 * @param shell 多边形的外环环
	 * 
	 * @return GeoPolygon 多边形
	 */
	public GeoPolygon createPolygon(GeoLinearRing shell)
	{
		// Passes null holes, so the polygon has only the shell.
		return createPolygon(shell, null);
	}

	/**
	 * 用外环环形和内环环形数组构建一个基元多边形
	 * 
	 * @param shell 多边形的外环环
	 * @param holes 多边形内的洞的内环环数组
	 * 
	 * @return GeoPolygon 多边形
	 */
	public GeoPolygon createPolygon(GeoLinearRing shell, GeoLinearRing holes[])
	{
		return new GeoPolygon(shell, holes);
	}

	/**
	 * 利用指定的点数组构建一个复合点对象
	 * 
	 * @param point 构成复合点的点数组
	 * 
	 * @return MultiGeoPoint 复合点
	 */
	public MultiGeoPoint createMultiPoint(GeoPoint point[])
	{
		return new MultiGeoPoint(point);
	}

	/** 
	 * 利用指定的线段数组构建一个复合线对象
	 * 
	 * @param geoLineString 构成复合线的线段数组
	 * 
	 * @return MultiGeoLineString 复合线
	 */
	public MultiGeoLineString createMultiLineString(GeoLineString geoLineString[])
	{
		return new MultiGeoLineString(geoLineString);
	}

	/**
	 * 利用指定的多边形数组构建一个复合面对象
	 * 
	 * @param polygons 构成复合面的多边形数组
	 * 
	 * @return MultiGeoPolygon 复合面
	 */
	public MultiGeoPolygon createMultiPolygon(GeoPolygon polygons[])
	{
		return new MultiGeoPolygon(polygons);
	}

	/**
	 * 创建一个不明确或是同质的GeometryCollection，利用指定的几何数组以及通过几何数组创建的集合
	 * 
	 * @param geometries 构成集合的几何对象
	 * 
	 * @return GeometryCollection GeometryCollection本身
	 */
	public GeometryCollection createGeometryCollection(Geometry geometries[])
	{
		return new GeometryCollection(geometries);
	}
	
	public GeoLinearRing createCircle(Coordinate center, double radius)
	{
		// Defaults to 360 points, one per degree.
		return createCircle(center, radius, 360);
	}
	
	/**
	 * <p>通过圆心与半径构造一个圆，实质还是基元环</p>
	 * <p>运算失败时返回空</p>
	 * 
	 * @param center 圆心坐标
	 * @param radius 半径
	 * @param size 圆所包含坐标数量
	 * @return 圆
	 */
	public GeoLinearRing createCircle(Coordinate center, double radius, int size)
	{		
		try
		{
			// One extra slot holds the closing point that repeats the first.
			Coordinate[] coords = new Coordinate[size + 1];
			for (int i = 0; i < coords.length; i++)
				coords[i] = new Coordinate();
			
			double angle = 0;
			// Step angle in radians; with size 360 each step is one degree. A size of zero gives
			// an infinite step and a single closing point.
			double delta = Math.toRadians(360.0 / size);
			
			for (int i=0; i < size; i++)
			{
				coords[i].x = center.x + radius * Math.cos(angle);
				coords[i].y = center.y + radius * Math.sin(angle);
				coords[i].z = center.z;
				angle += delta;
			}
			
			// The closing point copies x and y but keeps the default z, not the centre's z.
			coords[size].x = coords[0].x;
			coords[size].y = coords[0].y;
			return createLinearRing(coords);
		}
		catch(Exception e)
		{
			if (MapViewHelper.debugEnabled)
				e.printStackTrace();
			// Failures such as a null centre or negative size yield null.
			return null; 
		}
	}
}
