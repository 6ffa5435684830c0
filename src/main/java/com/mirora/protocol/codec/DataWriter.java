/*
 * Writes the primitives that DataReader reads to an OutputStream, keeping in position a count of
 * every byte written so callers can tell how far the output has grown. Strings are encoded with
 * the current charset, which setCharset can change between writes.
 */
package com.mirora.protocol.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DataWriter {
	private OutputStream output;
	private String charset;
	private int position;
	

	public DataWriter(OutputStream output, String charset) {
		this.output = output;
		this.charset = charset;
		this.position = 0;
	}

	public int getPosition() {
		return position;
	}

	public void writeByte(byte value) throws IOException {
		output.write(value);
		position += 1;
	}

	public void writeBytes(byte[] bytes) throws IOException {
		output.write(bytes);
		position += bytes.length;
	}

	// Counterpart of DataReader.readVarLong: 7-bit groups written most significant first,
	// with an extra sign byte when the top group's sign bit does not match the value.
	public void writeVarLong(long value) throws IOException {
		boolean positive = value >= 0L;
		List<Byte> parts = new ArrayList<Byte>();
		// Groups are collected least significant first. Every group except the lowest carries the
		// 0x80 continuation bit, and the list is written in reverse.
		parts.add((byte) (value & 0x7F));
		value >>= 7;
		// Stops once only sign bits remain, which is 0 for non-negative values and -1 for negative
		// ones.
		while (value != 0 && value != -1) {
			parts.add((byte) ((value & 0x7F) | 0x80));
			value >>= 7;
		}
		boolean positiveValue = (parts.get(parts.size() - 1) & 0x40) == 0;
		// Example: 64 fits one group, 0x40, but that group's 0x40 bit would read as negative, so
		// 0x80 is put in front and 0x80 0x40 is written. 128 becomes 0x81 0x00 with no extra byte.
		if (positive ^ positiveValue) {
			parts.add(positive ? (byte) 0x80 : (byte) 0xFF);
		}
		for (int i = parts.size() - 1; i >= 0; i -= 1) {
			output.write(parts.get(i));
		}
		position += parts.size();
	}

	public void writeDouble(double value) throws IOException {
		long longValue = Double.doubleToLongBits(value);
		writeLong64(longValue);
	}

	private void writeLong64(long value) throws IOException {
		output.write((byte) ((value >> 56) & 0xFF));
		output.write((byte) ((value >> 48) & 0xFF));
		output.write((byte) ((value >> 40) & 0xFF));
		output.write((byte) ((value >> 32) & 0xFF));
		output.write((byte) ((value >> 24) & 0xFF));
		output.write((byte) ((value >> 16) & 0xFF));
		output.write((byte) ((value >> 8) & 0xFF));
		output.write((byte) ((value >> 0) & 0xFF));
		position += 8;
	}

	public void writeString(String value) throws IOException {
		if (value == null) {
			// Null is written as length 0, so it reads back as the empty string.
			writeVarLong(0L);
		} else {
			byte[] bytes = value.getBytes(this.charset);
			writeVarLong(bytes.length);
			output.write(bytes);
			position += bytes.length;
		}
	}

	/**
	 * No length prefix is written, so the reader must learn the byte count some other way.
	 */
	public void writeRawString(String value) throws IOException {
		byte[] bytes = value.getBytes(this.charset);
		output.write(bytes);
		position += bytes.length;
	}

	public void writeStream(ByteArrayOutputStream stream) throws IOException {
		stream.writeTo(output);
		position += stream.size();
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getCharset() {
		return charset;
	}
}
