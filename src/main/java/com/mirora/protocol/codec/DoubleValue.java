/*
 * Wraps a double as a codec value, stored as its eight IEEE 754 bytes through
 * DataWriter.writeDouble and read back with DataReader.readDouble.
 */
package com.mirora.protocol.codec;

import java.io.IOException;

public class DoubleValue extends BinaryObject {
	private double value;

	protected DoubleValue(double value) {
		super(ValueType.DOUBLE);
		this.value = value;
	}

	protected double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	@Override
	protected void writeTo(DataWriter out) throws IOException {
		out.writeDouble(value);
	}

	public static DoubleValue read(DataReader in) throws IOException {
		return new DoubleValue(in.readDouble());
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
		
		if (!(o instanceof DoubleValue)) {
			return false;
		}
		
		DoubleValue value = (DoubleValue)o;
		
		// Uses primitive comparison, so 0.0 equals -0.0, and a NaN equals only the same instance
		// through the identity check above.
		if (value.value != this.value) {
			return false;
		}
		
		return true;
	}

}
