/*
 * Holds a raw byte array as a codec value, written as a varlong length followed by the bytes and
 * read back in the same order. Equality compares contents byte by byte.
 */
package com.mirora.protocol.codec;

import java.io.IOException;

public class BytesValue extends BinaryObject {
	private byte[] bytes;

	protected BytesValue(byte[] bytes) {
		super(ValueType.BINARY);
		this.bytes = bytes;
	}

	@Override
	protected void writeTo(DataWriter out) throws IOException {
		out.writeVarLong(bytes.length);
		out.writeBytes(bytes);
	}

	public static BytesValue read(DataReader in) throws IOException {
		int size = (int) in.readVarLong();
		return new BytesValue(in.readBytes(size));
	}

	public byte[] getBytes() {
		return bytes;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		if (!(o instanceof BytesValue)) {
			return false;
		}
		
		BytesValue value = (BytesValue)o;
		
		// Arrays of different length are unequal; two null arrays count as equal, and one null
		// with one non-null as unequal.
		if (null != value.bytes && null != this.bytes) {
			if (value.bytes.length != this.bytes.length) {
				return false;
			} else {
				int i = 0;
				for (byte b : this.bytes) {
					if (b != value.bytes[i++]) {
						return false;
					}
				}
			}
		} else {
			if (!(null == value.bytes && null == this.bytes)) {
				return false;
			}
		}
		
		return true;
	}

}
