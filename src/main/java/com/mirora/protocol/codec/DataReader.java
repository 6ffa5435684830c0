/*
 * Reads protocol primitives from an InputStream: single bytes, length-bounded byte runs, signed
 * variable-length integers, big-endian doubles and length-prefixed strings. Every byte consumed is
 * counted in position. It is the read side of DataWriter, and the codec value classes call it from
 * their read methods.
 */
package com.mirora.protocol.codec;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class DataReader {
	private static final String EMPTY = "";
	private static final int BUFFER_SIZE = 8192;

	private String charset;
	private InputStream input;
	private int position;

	public DataReader(InputStream input, String charset) {
		position = 0;
		this.charset = charset;
		this.input = input;
	}

	public int getPosition() {
		return position;
	}

	public byte readByte() throws IOException {
		int ch = input.read();
		if (ch == -1) {
			throw new EOFException("read 1 byte,0 left");
		} else {
			position += 1;
			return (byte) ch;
		}
	}

	/**
	 * Reads in chunks of at most 8192 bytes because InputStream.read may return fewer bytes than
	 * asked. A negative size is rejected, and an early end of stream throws EOFException.
	 */
	public byte[] readBytes(int size) throws IOException {
		if (size < 0) {
			throw new IOException("invalid length " + size);
		}
		int bufferSize = Math.min(size, BUFFER_SIZE);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(bufferSize);
		byte[] chunk = new byte[bufferSize];
		int total = 0;
		while (total < size) {
			int read = input.read(chunk, 0, Math.min(chunk.length, size - total));
			if (read == -1) {
				throw new EOFException("read " + size + " bytes," + total + " left");
			}
			buffer.write(chunk, 0, read);
			total += read;
		}
		position += size;
		return buffer.toByteArray();
	}
	
	// Variable-length signed value in 7-bit groups, most significant first;
	// bit 0x40 of the first byte is the sign, bit 0x80 marks a following byte.
	public long readVarLong() throws IOException {
		// Example: bytes 0x81 0x00 give 1, then (1<<7)|0 = 128. The single byte 0x7F has its sign
		// bit set, so (-1<<7)|0x7F = -1.
		byte value = readByte();
		long negative = (value & 0x40) != 0 ? -1L : 0L;
		long result = (negative << 7) | (value & 0x7F);
		while ((value & 0x80) != 0) {
			value = readByte();
			result = (result << 7) | (value & 0x7F);
		}
		return result;
	}

	public double readDouble() throws IOException {
		long value = readLong64();
		return Double.longBitsToDouble(value);
	}

	private long readLong64() throws IOException {
		long value = 0L;
		for (int i = 0; i < 8; i++) {
			// Big-endian: the first byte read ends up in the top eight bits.
			value = (value << 8) | (readByte() & 0xFF);
		}
		return value;
	}

	public String readString() throws IOException {
		String result;
		int length = (int) readVarLong();
		// The prefix counts encoded bytes, not characters; a zero or negative length yields the
		// empty string with no further reads.
		if (length > 0) {
			result = new String(readBytes(length), this.charset);
		} else {
			result = EMPTY;
		}
		return result;
	}
}
