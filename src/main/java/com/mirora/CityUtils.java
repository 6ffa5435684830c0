/*
 * Static facade that forwards city and district lookups to CityDatabase. For name and code
 * queries, a missing or invalid record becomes an empty string. A map position is first converted
 * with toMapPoint and resolved to a city ID. That ID then goes through the same ID-based lookups,
 * so position queries and ID queries share one path.
 */
package com.mirora;

import com.mirora.map.CityDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class CityUtils {
	
	/**
	 * 根据城市名称获取城市数据ID
	 */
	public static int getCityId(String city) {
		return CityDatabase.getCityId(city);
	}
	
	/**
	 * 根据城市数据ID获取城市名称
	 */
	public static String getCityName(int cityId) {
		// Both a null result and a record that reports itself invalid yield "", so callers never
		// receive null from this method.
		CityInfo ci = CityDatabase.getCityInfo(cityId);
		if (ci != null && ci.isValid()) {
			return ci.getName();
		} else {
			return "";
		}
	}
	
	/**
	 * 根据城市数据ID获取城市区号
	 */
	public static String getCityCode(int cityId) {
		CityInfo ci = CityDatabase.getCityInfo(cityId);
		if (ci != null && ci.isValid()) {
			return ci.getCode();
		} else {
			return "";
		}
	}
	
	/**
	 * 根据地图位置获取城市数据ID
	 */
	protected static int getCityId(GeoPoint2 gp) {
		// The point is converted to the map layer's coordinate type before the lookup. getCityName
		// and getCityCode for positions both go through here.
		return CityDatabase.getCityId(gp.toMapPoint());
	}
	
	/**
	 * 根据地图位置获取城市名称
	 */
	public static String getCityName(GeoPoint2 gp) {
		return getCityName(getCityId(gp));
	}
	
	/**
	 * 根据区县数据ID获取区县代码
	 */
	protected static String getDistrictCode(int districtId) {
		// Districts are looked up as map data files rather than CityInfo records, so no validity
		// check applies; only a null file yields "".
		CityDatabase.MapDataFile mdf = CityDatabase.getDistrictFile(districtId);
		if (mdf != null) {
			return mdf.getCode();
		} else {
			return "";
		}
	}
	
	/**
	 * 根据区县数据ID获取区县名称
	 */
	public static String getDistrictName(int districtId) {
		CityDatabase.MapDataFile mdf = CityDatabase.getDistrictFile(districtId);
		if (mdf != null) {
			return mdf.getName();
		} else {
			return "";
		}
	}
	
	/**
	 * 根据城市数据ID获取城市信息
	 */
	public static CityInfo getCity(int cityId) {
		return CityDatabase.getCityInfo(cityId);
	}
	
	/**
	 * 根据省名称获取城市名称列表
	 */
	public static ArrayList<String> getCityNamesByProvince(String province){
		return CityDatabase.getCityNamesByProvince(province);
	}
	
	/**
	 * 根据城市数据ID获取下载信息
	 */
	public static DownloadStats getCityData(int cityId) {
		return CityDatabase.getCityData(cityId);
	}

	/**
	 * 获取名称为name的所有城市数据
	 */
	public static ArrayList<Integer> getCityIds(String name) {
		return CityDatabase.getCityIds(name);
	}
	
	/**
	 * 根据地图位置获取城市区号
	 */
	public static String getCityCode(GeoPoint2 gp) {
		return getCityCode(getCityId(gp));
	}
	
	/**
	 * 获取城市列表
	 */
	public static HashMap<String, String> getCityMap() {
		return CityDatabase.getCityMap();
	}
}
