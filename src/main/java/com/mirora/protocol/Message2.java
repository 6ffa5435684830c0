/*
 * Wraps a byte-keyed MapValue and offers typed readers that return a caller-supplied default
 * whenever a key is absent, so subclasses can read optional fields without checking first. Lists
 * and nested objects become domain types through a Decoder callback, one MapValue at a time. The
 * static readers work on any MapValue, and the instance versions pass the held data to them. Every
 * instance reader dereferences data, so it must be set through the checking constructor or a
 * setter before any read.
 */
package com.mirora.protocol;

import com.mapengine.core.error.LoadException;
import com.mirora.device.AppConfig;
import com.mirora.map.GeoPoint2;
import com.mirora.protocol.codec.ListValue;
import com.mirora.protocol.codec.MapValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装的数据结构是：{keyIndex:keyValue}的格式
 * 如：a:3
 * 如：{a:{x:2,y:3}}
 * 该类提供通用的数据读取方法，供子类使用
 */
public class Message2 {
	
	/**
	 * Map that every instance reader consults; it stays null after the no-argument constructor
	 * until setData or setDataChecked assigns it.
	 */
	protected MapValue data;

	public Message2() {
		
	}
	
	/**
	 * 构造
	 * @throws LoadException 当数据为null时抛出该异常
	 */
	public Message2(MapValue data) throws LoadException {
		this.data = data;
		if (this.data == null) {
			throw new LoadException("response data is null");
		}
	}
	
	/**
	 * 第二个参数没有起到实用功能
	 * @throws LoadException 当数据为null时抛出该异常
	 */
	public void setDataChecked(MapValue data, boolean isConfirm) throws LoadException {
		// The field is assigned before the null check, so after the exception the message holds
		// null data.
		this.data = data;
		if (this.data == null) {
			throw new LoadException("response data is null");
		}
	}
	
	public MapValue getData() {
		return data;
	}
	
	public void setData(MapValue data) {
		this.data = data;
	}
	
	protected <T> List<T> readList(byte key, Decoder<T> decoder) throws LoadException {
		return readList(key, decoder, null);
	}

	protected <T> List<T> readList(byte key, Decoder<T> decoder,
			List<T> defaultValue) throws LoadException {
		return readList(data, key, decoder, defaultValue);
	}

	/**
	 * An absent key yields defaultValue as is. A present key always yields a new list, which is
	 * empty when the stored list is null, and each element is cast to MapValue before decoding.
	 */
	public static <T> List<T> readList(MapValue data, byte key,
			Decoder<T> decoder, List<T> defaultValue) throws LoadException {
		List<T> list = null;
		if (data.containsKey(key)) {
			ListValue listValue = data.getList(key);
			list = new ArrayList<T>();
			if (listValue != null) {
				for (int i = 0; i < listValue.size(); i++) {
					list.add(decoder.decode((MapValue) listValue.get(i)));
				}
			}
		} else {
			list = defaultValue;
		}
		return list;
	}
	
	// 默认值为null
	public <T> T readObject(byte key, Decoder<T> decoder) throws LoadException {
		return readObject(key, decoder, null);
	}

	<T> T readObject(byte key, Decoder<T> decoder, T defaultValue)
			throws LoadException {
		T t = null;
		if (data.containsKey(key)) {
			t = decoder.decode(data.getMap(key));
		} else {
			t = defaultValue;
		}
		return t;
	}
	
	protected long readLong(byte key) {
		return readLong(key, 0L);
	}
	
	protected long readLong(byte key, long defaultValue) {
		return readLong(data, key, defaultValue);
	}
	
	protected String readString(byte key) {
		return readString(data, key, null);
	}
	
	protected String readString(byte key, String defaultValue) {
		return readString(data, key, defaultValue);
	}
	
	GeoPoint2 readPoint(byte lon, byte lat) {
		return readPoint(lon, lat, null);
	}

	public GeoPoint2 readPoint(byte lon, byte lat, GeoPoint2 defaultValue) {
		return readPoint(data, lon, lat, defaultValue);
	}

	public static GeoPoint2 readPoint(MapValue data, byte lon, byte lat, GeoPoint2 defaultValue) {
		GeoPoint2 point = null;
		// Both coordinate keys must be present, or the default is returned. The latitude value is
		// passed to GeoPoint2 first and the longitude second, each divided by the coordinate
		// scale.
		if (data.containsKey(lon) && data.containsKey(lat)) {
			point = new GeoPoint2(toScaled(data.getLong(lat)), toScaled(data.getLong(lon)));
		} else {
			point = defaultValue;
		}
		return point;
	}
	
	/**
	 * Turns one nested MapValue into a domain object; readList calls it once per element and
	 * readObject once for the whole value.
	 */
	public interface Decoder<T> {
		/**
		 * 由实现类完成具体的转换逻辑
		 */
		T decode(MapValue data) throws LoadException;
	}

	public static String readString(MapValue data, byte key, String defaultValue) {
		String string = null;
		if (data.containsKey(key)) {
			string = data.getString(key);
		} else {
			string = defaultValue;
		}
		return string;
	}

	public static long readLong(MapValue data, byte key, long defaultValue) {
		long num = 0L;
		if (data.containsKey(key)) {
			num = data.getLong(key);
		} else {
			num = defaultValue;
		}
		return num;
	}
	
	/**
	 * Converts a stored fixed-point integer to a double by dividing by AppConfig.COORDINATE_SCALE;
	 * the cast to double keeps the fraction that integer division would drop.
	 */
	public static double toScaled(long d) {
		return ((double)d) / AppConfig.COORDINATE_SCALE;
	}
	
	byte[] readBytes(byte key) {
		return readBytes(key, null);
	}

	byte[] readBytes(byte key, byte[] defaultValue) {
		byte[] bytes = null;

		if (data.containsKey(key)) {
			bytes = data.getBytes(key);
		} else {
			bytes = defaultValue;
		}

		return bytes;
	}
	
	double readDouble(byte key) {
		return readDouble(key, 0d);
	}


	double readDouble(byte key, double defaultValue) {
		double value = 0.0d;
		if (data.containsKey(key)) {
			value = data.getDouble(key);
		} else {
			value = defaultValue;
		}
		return value;
	}


}
