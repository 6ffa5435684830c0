/*
 * Keeps a byte-keyed table of codec values. It serializes as a varlong count followed, for each
 * entry, by the key byte, a type tag byte and the value's payload. Typed put methods wrap plain
 * values and replace any earlier entry under the same key. Typed getters require the key and cast
 * to the expected value class. Message2 reads protocol fields through these getters after checking
 * containsKey.
 */
package com.mirora.protocol.codec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MapValue extends BinaryObject {
	private HashMap<Byte, BinaryObject> entries;

	public MapValue() {
		super(ValueType.MAP);
		entries = new HashMap<Byte, BinaryObject>();
	}

	public void putLong(byte key, long value) {
		entries.put(key, new LongValue(value));
	}

	public void putString(byte key, String value) {
		entries.put(key, new StringValue(value));
	}

	public void putDouble(byte key, double value) {
		entries.put(key, new DoubleValue(value));
	}

	public void putBytes(byte key, byte[] value) {
		entries.put(key, new BytesValue(value));
	}

	public void putValue(byte key, BinaryObject value) {
		entries.put(key, value);
	}

	public void remove(byte key) {
		if (containsKey(key)) {
			entries.remove(key);
		}
	}
	
	public boolean containsKey(byte key) {
		return entries.containsKey(key);
	}

	/**
	 * Throws IllegalArgumentException for a missing key, and ClassCastException if the stored
	 * value is not a StringValue; the other typed getters follow the same rule.
	 */
	public String getString(byte key) {
		checkKey(key);
		StringValue value = (StringValue) entries.get(key);
		return value.getValue();
	}

	public long getLong(byte key) {
		checkKey(key);
		LongValue value = (LongValue) entries.get(key);
		return value.getValue();
	}

	public double getDouble(byte key) {
		checkKey(key);
		DoubleValue value = (DoubleValue) entries.get(key);
		return value.getValue();
	}

	public byte[] getBytes(byte key) {
		checkKey(key);
		BytesValue value = (BytesValue) entries.get(key);
		return value.getBytes();
	}

	public BinaryObject getValue(byte key) {
		checkKey(key);
		return (BinaryObject) entries.get(key);
	}

	public ListValue getList(byte key) {
		checkKey(key);
		BinaryObject object = entries.get(key);
		return object.asList();
	}

	public MapValue getMap(byte key) {
		checkKey(key);
		BinaryObject object = entries.get(key);
		return object.asMap();
	}

	private void checkKey(byte key) {
		if (!containsKey(key)) {
			throw new IllegalArgumentException("no such key");
		}
	}

	// Entries are written in ascending key order
	@Override
	public void writeTo(DataWriter out) throws IOException {
		int size = entries.size();
		out.writeVarLong(size);
		List<Byte> keys = new ArrayList<Byte>(entries.keySet());
		// Byte sorts as signed, so negative keys are written before 0; sorting makes the output
		// independent of HashMap order.
		Collections.sort(keys);
		for (Byte key : keys) {
			out.writeByte(key);
			entries.get(key).write(out);
		}
	}

	public static MapValue read(DataReader in) throws IOException {
		int size = (int) in.readVarLong();
		MapValue map = new MapValue();
		// A repeated key in the input replaces the earlier value, so the map can end up smaller
		// than the count.
		for (int i = 0; i < size; i++) {
			byte key = in.readByte();
			byte type = in.readByte();
			map.putValue(key, BinaryObject.read(in, (byte) type));
		}
		return map;
	}

	@Override
	public MapValue asMap() {
		return this;
	}

	protected MapValue asMapValue() {
		return this;
	}

	public List<Byte> keys() {
		return new ArrayList<Byte>(entries.keySet());
	}
	
	@Override
	public String toString() {
		if (entries == null)
			return "null";
		final int max = entries.size();
		final StringBuilder sb = new StringBuilder(2 + 4 * max);
		sb.append('[');
		if (max == 0) {
			return "[]";
		} else {
			// Unlike writeTo, this follows HashMap iteration order, so the keys appear unsorted in
			// the text.
			List<Byte> keys = new ArrayList<Byte>(entries.keySet());
			for (Byte key : keys) {
				if (sb.length() > 1) {
					sb.append(", ");
				}
				sb.append(key);
				sb.append('=');
				sb.append(entries.get(key));
			}
		}
		sb.append(']');
		return sb.toString();
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		if (!(o instanceof MapValue)) {
			return false;
		}
		
		MapValue value = (MapValue)o;
		
		// HashMap.equals compares keys and values, using each value's own equals.
		if (null != value.entries) {
			if (!value.entries.equals(this.entries)) {
				return false;
			}
		} else {
			if (value.entries != this.entries) {
				return false;
			}
		}
		
		return true;
	}

}
