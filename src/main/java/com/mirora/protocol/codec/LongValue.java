/*
 * Wraps a long as a codec value encoded with the signed varlong format. Because the constructor is
 * protected, code outside the package creates instances through of().
 */
package com.mirora.protocol.codec;

import java.io.IOException;

public class LongValue extends BinaryObject {
	private long value;

	protected LongValue(long value) {
		super(ValueType.INT);
		this.value = value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	protected void writeTo(DataWriter out) throws IOException {
		out.writeVarLong(value);
	}

	public static LongValue read(DataReader in) throws IOException {
		return new LongValue(in.readVarLong());
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		if (!(o instanceof LongValue)) {
			return false;
		}
		
		LongValue value = (LongValue)o;
		
		// Two instances are equal only when their long values match.
		if (value.value != this.value) {
			return false;
		}
		
		return true;
	}

	public static LongValue of(long value) {
		LongValue longValue = new LongValue(value);
		return longValue;
	}

}
