/*
 * Ordered list of codec values, encoded as a varlong count, then one type tag taken from the first
 * element, then each element's payload. Because read decodes every element with that single tag,
 * all elements must share one type for a list to round-trip. Helpers convert to and from plain
 * Long and String lists.
 */
package com.mirora.protocol.codec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListValue<T> extends BinaryObject {
	private List<T> items;

	public ListValue() {
		super(ValueType.ARRAY);
		items = new ArrayList<T>();
	}

	@Override
	public ListValue<T> asList() {
		return this;
	}

	public void add(T value) {
		items.add(value);
	}

	public T get(int index) {
		return items.get(index);
	}

	public T remove(int index) {
		return items.remove(index);
	}

	public int size() {
		return items.size();
	}

	@Override
	public String toString() {
		if (items == null) {
			return "null";
		}
		final int max = items.size();
		// The capacity is only an estimate of four characters per element plus the brackets.
		final StringBuilder sb = new StringBuilder(2 + 4 * max);
		sb.append('[');
		if (max == 0) {
			return "[]";
		} else {
			sb.append(items.get(0));
			for (int i = 1; i < max; i += 1) {
				sb.append(", ");
				sb.append(items.get(i));
			}
		}
		sb.append(']');
		return sb.toString();
	}

	// The element type tag is written once, before the first element
	@Override
	protected void writeTo(DataWriter out) throws IOException {
		// An empty list writes only its count, and read skips the tag when the count is zero, so
		// both sides stay aligned.
		int count = items.size();
		out.writeVarLong(count);
		for (int i = 0; i < count; i += 1) {
			BinaryObject item = BinaryObject.asBinaryObject(items.get(i));
			if (i == 0) {
				out.writeByte(item.type.tag);
			}
			item.writeTo(out);
		}
	}

	public static ListValue read(DataReader in) throws IOException {
		int count = (int) in.readVarLong();
		ListValue list = new ListValue();
		if (count > 0) {
			byte type = in.readByte();
			for (int i = 0; i < count; i += 1) {
				list.add(BinaryObject.read(in, type));
			}
		}
		return list;
	}

	protected ListValue<T> asListValue() {
		return this;
	}

	public ArrayList<Long> toLongList() {
		int size = this.size();
		ArrayList<Long> list = new ArrayList<Long>(size);
		for (Object object : items) {
			// Each element must be a LongValue, or the cast throws ClassCastException.
			LongValue value = (LongValue) BinaryObject.asBinaryObject(object);
			list.add(value.getValue());
		}
		return list;
	}

	public static ListValue<LongValue> fromLongs(List<Long> list) {
		ListValue<LongValue> values = new ListValue<LongValue>();
		// Unboxing each Long means a null entry throws NullPointerException.
		for (long value : list) {
			values.add(new LongValue(value));
		}
		return values;
	}

	public ArrayList<String> toStringList() {
		int size = this.size();
		ArrayList<String> list = new ArrayList<String>(size);
		for (Object object : items) {
			// Concatenation uses each element's toString, so a null element becomes the text null.
			list.add(object + "");
		}
		return list;
	}

	public static ListValue<StringValue> fromStrings(List<String> list) {
		ListValue<StringValue> values = new ListValue<StringValue>();
		for (String value : list) {
			values.add(new StringValue(value));
		}
		return values;
	}
	

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		if (!(o instanceof ListValue<?>)) {
			return false;
		}
		
		ListValue<?> value = (ListValue<?>)o;
		
		// Delegates to List.equals, which compares elements in order using their own equals.
		if (null != value.items) {
			if (!value.items.equals(this.items)) {
				return false;
			}
		} else {
			if (value.items != this.items) {
				return false;
			}
		}
		
		return true;
	}

}
