package com.zaltetia.android.maps.v3.geometry;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.io.GeometryReader;

import java.io.Serializable;

/**
 * 
 * <p>表示所有几何对象的抽象基础模型</p>
 * <p>子类通过实现以下方法进一步描述几何类型</p>
 * <p>1. Coordinates返回构成几何点的所有坐标数组表示</p>
 * <p>2. getType返回几何对象的类型名称</p>
 * <p>3. computeEnvelope返回外切几何对象的最小矩形范围</p>
 * <p>4. apply(GeometryComponentFilter)对当前几何对象内的所有组成部分进行过滤操作</p>
 *
 */
public abstract class Geometry implements Serializable, Cloneable 
{
	private static final long serialVersionUID = 0x0000000001;

	/**
	 * Shared filter that drops the cached envelope of every component it visits, used by
	 * geometryHasChanged.
	 */
	private static final GeometryComponentFilter invalidateFilter = new GeometryComponentFilter()
	{
		public void filter(Geometry g)
		{
			g.invalidateEnvelope();
		}

	};
	protected Envelope envelope = null;
	static final com.vividsolutions.jts.geom.GeometryFactory factory = new com.vividsolutions.jts.geom.GeometryFactory();
	private Object userData = null;
	/** 
	 * 获取该几何对象的用户自定义相关数据
	 * 
	 * @return Object cmap中为该对象可赋值的的用户自定义相关数据
	 */
	public Object getUserData()
	{
		return userData;
	}
	/**
	 * 设置该几何对象的自定义相关数据 
	 *  
	 * @param data cmap中为该对象可赋值的的用户自定义相关数据
	 */
	public void setUserData(Object data)
	{
		this.userData = data;
	}

	protected Geometry()
	{
	}

	/*
	 * <p>获取该几何对象的类型名称</p>
	 * 
	 * @return 当前几何对象类型名称
	 */
	public abstract String getType();

	/*
	 * <p>获取构成几何点的所有坐标</p>
	 * 
	 * @return java.lang.Coordinate[] 构成几何点的所有坐标
	 */
	public abstract Coordinate[] getCoordinates();

	public abstract int getNumPoints();

	/** 
	 * 当前几何对象的所含的几何部件的数量
	 * <p>通常为1</p>
	 * 
	 * @return int 几何部件的数量
	 */
	public int getNumGeometries()
	{
		return 1;
	}

	/**
	 * 获取第几个几何部件
	 * <p>    
	 * 若为几何集合类型，则将按照组成它们的顺序返回其中的n几何部分。
	 * 对于不是集合的几何对象，返回this。
	 * </p>
	 * 
	 * @param n 几何部件下标
	 * 
	 * @return 返回对应该下标的几何部件
	 */
	public Geometry getGeometryN(int n)
	{
		return this;
	}

	/**
	 * 当前几何对象是否为空(即不含点)。
	 * 
	 * @return boolean true | false
	 */
	public abstract boolean isEmpty();

	/**
	 * 当前几何对象是否合法
	 * 
	 * @return boolean true | false
	 */
	public abstract boolean isValid();

	/**
	 * 当前几何对象的面积
	 * 
	 * @return 当前几何对象的面积
	 */
	public double getArea()
	{
		return 0;
	}

	/**
	 * 当前几何对象的周长
	 * 
	 * @return 当前几何对象的周长
	 */
	public double getLength()
	{
		return 0;
	}

	/** 
	 * 当前几何对象的拓扑维度
	 * 
	 * @return int 当前几何对象的拓扑维度 
	 */
	public abstract int getDimension();

	/**
	 * 返回外切当前几何对象的最小外矩形
	 * 
	 * @return com.zaltetia.android.maps.v3.geometry.Envelope
	 */
	public Envelope getEnvelope()
	{
		// The envelope is computed lazily and cached; any change to coordinates must go through
		// geometryHasChanged or the cached value goes stale.
		if (envelope == null)
			envelope = computeEnvelope();
		return envelope;
	}

	/**
	 * 获取该几何点的文本描述
	 * 
	 * @return java.lang.String 几何该点的文本描述
	 */
	public String toString()
	{
		com.vividsolutions.jts.io.WKTWriter writer = new com.vividsolutions.jts.io.WKTWriter();
		// Text output goes through the JTS conversion, so it is only as complete as the subclass's
		// toJTSGeometry.
		return writer.write(this.toJTSGeometry());
	}

	/**
	 * 创建一个当前几何对象的深拷贝
	 * 
	 * @return 当前几何点的副本 
	 */
	public Object clone()
	{
		try
		{
			// Object.clone copies fields shallowly; the envelope is copied below so the clone's
			// cache is not shared with this object.
			Geometry ret = (Geometry) super.clone();
			if (ret.envelope != null)
				ret.envelope = new Envelope(ret.envelope);
			return ret;
		}
		catch (CloneNotSupportedException cnse)
		{
			if (MapViewHelper.debugEnabled)
				cnse.printStackTrace();
			// Returns null instead of throwing, so callers of clone must check for null.
			return null;
		}
	}

	public void geometryHasChanged()
	{
		// Walks every component, not just this object, so nested collections also lose their
		// cached envelopes.
		apply(invalidateFilter);
	}

	protected void invalidateEnvelope()
	{
		this.envelope = null;
	}

	/**
	 * 执行CoordinateFilter中定义的对当前几何点的操作
	 * 
	 * @param filter 需要针对当前几何点执行的坐标过滤器操作
	 */
	public abstract void apply(CoordinateFilter filter);


	/**
	 * 对当前几何对象的所有组成部分执行GeometryComponentFilter中定义的操作
	 * 
	 * @param filter 需要针对当前几何对象各组成部分执行的过滤器操作
	 */
	public abstract void apply(GeometryComponentFilter filter);


	/**
	 * 判断当前几何是否与目标几何相等到指定的容量
	 * <p>类名、坐标个数、坐标值都相等才相等</p>
	 *
	 * @param other 目标几何.
	 * 
	 * @param tolerance 容量
	 * 
	 * @return true 相等
	 * @return false 不相等
	 */
	public abstract boolean equals(Geometry other, double tolerance);


	/**
	 * 判断当前几何是否与目标几何相等
	 * <p>类名、坐标个数、坐标值都相等才相等</p>
	 *
	 * @param other 目标几何
	 * 
	 * @return true 相等
	 * @return false 不相等
	 */
	public boolean equalsExact(Geometry other)
	{
		return equals(other, 0.0);
	}

	/** 计算当前几何外切的最小矩形 */
	protected abstract Envelope computeEnvelope();

	protected boolean isWithinTolerance(Coordinate p1, Coordinate p2,
			double tolerance)
	{
		// A zero tolerance uses exact coordinate equality rather than a distance test.
		if (tolerance == 0.0)
		{
			return p1.equals(p2);
		}
		double dist = p1.distance(p2);
		return dist <= tolerance;
	}

	protected boolean hasSameClass(Geometry other)
	{
		// Compares runtime class names, so a subclass never equals its parent class even with
		// identical coordinates.
		String name1 = this.getClass().getName();
		String name2 = other.getClass().getName();

		if (!name1.equals(name2))
			return false;
		return true;
	}
	
	public abstract com.vividsolutions.jts.geom.Geometry toJTSGeometry(); 
	 
	public static Geometry fromJTSGeometry(com.vividsolutions.jts.geom.Geometry geom)
	{
		try {
			// Converts through WKT text and back; any parse failure yields null rather than an
			// exception.
			return GeometryReader.getInstance().read(geom.toText());
		}
		catch(Exception e) {
			if (MapViewHelper.debugEnabled)
				e.printStackTrace();
			return null; 
		}
	}
}
