/*
 * Read-only contract for a map feature, implemented by Graphic: an ID, a name, a description, an
 * attribute map, a geometry, a symbol and a visibility flag.
 */
package com.zaltetia.android.maps.v3.graphics;

import com.zaltetia.android.maps.v3.geometry.Geometry;
import com.zaltetia.android.maps.v3.symbol.Symbol;

import java.util.Map;

public interface Feature 
{
	long getId(); //自动生成id
	String getName();//获取名字
	String getDescription();//获取描述信息
	Object getAttributeValue(String key);//获取key值相应的attribute信息
	Map<String,Object> getAttributes();//获取attribute信息集合
	Geometry getGeometry();//获取Geometry
	Symbol getSymbol();//获取symbol
	boolean isVisible();//是否可见
}
