/*
 * Spatial reference identified by an SRID, with a coordinate system parsed from WKT. The wkid
 * constructor always parses the same WGS 84 text and then calls initialize, which derives the
 * system type, unit, semi-major axis and pannable extent from the parsed system. create wraps that
 * constructor and turns any failure into null. Equality and isWGS84 look only at the SRID. name
 * and tolerance are not set by any shown path, so they keep their initial null and NaN.
 */
package com.zaltetia.android.maps.v3.geometry;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.referencing.CoordinateSystem;
import com.zaltetia.android.maps.v3.referencing.GeographicCoordinateSystem;
import com.zaltetia.android.maps.v3.referencing.ProjectedCoordinateSystem;
import com.zaltetia.android.maps.v3.referencing.WktParser;

import java.io.Serializable;

/**
 * <p>
 * 此类封装了空间参考。空间参考可以是由一个已知的坐标系统（与投影）或由自定义WKT（auth.）。 
 * </p>
 *
 */
public class SpatialReference 
  implements Serializable
{
  private static final long serialVersionUID = 0x0000000001;
 
  public static int WKID_WGS84 = 4326; 

  private int srid = 0;
  private CoordinateSystem crs = null;
  private Unit unit = null;
  private Type coordinateSystemType = null;
  private String name = null;
  private String text = null;
  private double tolerance = Double.NaN;
  private double semiMajorAxis;
  private Envelope pannableExtent = null;
  
  public static enum Type
  {
    
    /**地理坐标系*/
    GEOGRAPHIC, 
    
    /**投影坐标系*/
    PROJECTED    
  }
  
  /**构造函数*/
  protected SpatialReference()
  {
  }

  /**重载函数，参数为EPSG编码*/
  protected SpatialReference(int wkid) throws Exception
  {	  
	  // The SRID is stored before parsing, so it keeps the caller's value even though the WKT text
	  // below does not depend on it.
	  this.srid = wkid;	  
	  try {
		  WktParser parser = new WktParser();
		  
		  // 坐标系统固定使用WGS 84的WKT描述，与wkid无关
		  this.text = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4326\"]]";
		  
		  // Parsing must come before initialize, which reads crs; any exception here, including
		  // initialize's own for an unrecognized system, is turned into the
		  // IllegalArgumentException below.
		  this.crs = parser.parse( this.text );
		  this.initialize();
	  }
	  catch(Exception e) {
		  throw new IllegalArgumentException("给定的空间参考有误或不支持，请确认空间参考是否正确。");
	  }
  }
  
  /**
   * <p>
   * 创建一个空间参考
   * </p>
   * 
   * @param wkid 参考系统的EPSG
   * @return 一个新的空间参考(或为空)
   */
  public static SpatialReference create(int wkid)
  {
	// Callers get null rather than an exception when construction fails, so they must check the
	// result.
	try {
	  SpatialReference spatialReference = new SpatialReference(wkid);
	  return spatialReference;	
	}
    catch(Exception e) {
      if (MapViewHelper.debugEnabled)
      	e.printStackTrace();
      return null;
    }
  }

  /**
   * Null until initialize recognizes the coordinate system; GeometryEngine.geodesicDistance uses
   * it to choose spherical or planar distance and returns NaN when it is null.
   */
  public Type getCoordinateSystemType()
  {
    return this.coordinateSystemType;
  }

  /**
   * 获取这个空间参考的WKID
   * 
   * @return The SRID (the EPSG if WKID property set)
   */
  public int getSRID()
  {
    return this.srid;
  }

  /**
   * <p>
   * 空间参考的名称
   * </p>
   * 
   * @return 空间参考的名称
   */
  public String getName()
  {
    return this.name;
  }

  /**
   * <p>
   * 适合于此空间参考平移的最大范围
   * </p>
   * 
   * @return 空间参考的最大范围
   */
  public Envelope getPannableExtent()
  { 
    return this.pannableExtent; 
  }
  
  /**
   * <p>
   * 空间参考的WKT表示
   * </p>
   * 
   * @return 空间参考的WKT表示
   */
  public String getText()
  { 
    if (this.text == null) {
    }

    return this.text;
  }

  /**
   * <p>
   * 与此空间参考的点容许度
   * </p>
   * 
   * @return 与此空间参考的容许度
   */
  public double getTolerance()
  {
    return this.tolerance;
  }

  /**
   * <p>
   * 描述此空间参考正在使用的主要单位
   * </p>
   * 
   * @return 空间参考的单位
   */
  public Unit getUnit()
  {
    if (this.unit == null) {
    }

    return this.unit;
  }

  /**
   * 获取关联的坐标系统
   * 
   * @return 关联的坐标系统
   */
  public CoordinateSystem getCRS() 
  {
	  return crs;
  }
  
  /**
   * 获取长半轴长
   * 
   * @return the semiMajorAxis
   */
  public double getSemiMajorAxis() 
  {
    return semiMajorAxis;
  }

  /**
   * 判断是否为WGS84
   * 
   * @return 是否为WGS84
   */
  public boolean isWGS84()
  {
    // Compares against WKID_WGS84 as it stands when called, because that field is a static that is
    // not final.
    if (this.srid == SpatialReference.WKID_WGS84)
      return true; 
    return false;
  }
  
  /**
   * 获取json格式描述
   * 
   * @return 始终为null
   */
  public String toJson()
  {
	  return null;
  }
  
  public boolean equals(Object obj)
  {
    if (!(obj instanceof SpatialReference))
      return false; 
 
    SpatialReference sr = (SpatialReference)obj;
    // Only the SRID is compared, so two references with the same SRID are equal whatever their
    // parsed systems.
    return this.srid == sr.srid;
  }
  
  /**
   * 
   * 内部base 参数初始化
   * 
   */
  private void initialize()
  {
    // With no coordinate system, type, unit and extent stay null and semiMajorAxis stays 0.
    if (this.crs == null)
      return; 
    
    if (crs instanceof GeographicCoordinateSystem)
    {
      this.coordinateSystemType = Type.GEOGRAPHIC;
      // The geographic extent is in degrees: longitude -180 to 180, latitude -90 to 90.
      this.pannableExtent = new Envelope(-180,-90,180,90);
      this.unit = new AngularUnit();
      this.semiMajorAxis = ((GeographicCoordinateSystem)crs).getDatum().getSpheroid().getSemiMajorAxis();
    }
    else if (crs instanceof ProjectedCoordinateSystem)
    {
      this.coordinateSystemType = Type.PROJECTED;
      this.semiMajorAxis = ((ProjectedCoordinateSystem)this.crs).getGeographicCoordinateSystem().getDatum().getSpheroid().getSemiMajorAxis();
      // 2πa/2 is πa, half the equator's length; for a = 6378137 this is about 20037508.34, which
      // the float cast rounds.
      float maxPannabel = (float)(2 * Math.PI * semiMajorAxis / 2); 
      this.pannableExtent = new Envelope(-maxPannabel, -maxPannabel, maxPannabel, maxPannabel);
      // The SRID is passed as the unit code.
      this.unit = new LinearUnit(this.srid);
    }
    else
      throw new IllegalArgumentException("unknow crs specified"); 
  } 
}
