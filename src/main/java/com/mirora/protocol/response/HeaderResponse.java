/*
 * Parses a fixed header: an unsigned 16-bit version followed by three 32-bit ints. When the
 * version is 1, the first two ints pass through a rotate-and-XOR transform before being stored.
 * The third is always stored as read.
 */
package com.mirora.protocol.response;

import com.mirora.util.ByteReader;

import java.io.IOException;

public class HeaderResponse extends Response {
	private int version;
	private int firstValue;
	private int secondValue;
	private int thirdValue;

	@Override
	public void parse(ByteReader in) throws IOException {
		this.version = in.readUnsignedShort();
		
		this.firstValue = in.readInt();
		this.secondValue = in.readInt();
		// version 1 carries the first two values in encoded form
		if (this.version == 1) {
		    this.firstValue = HeaderResponse.decodeFirst(this.firstValue);
		    this.secondValue = HeaderResponse.decodeSecond(this.secondValue);
		}
		this.thirdValue = in.readInt();
	}

	public int getVersion() {
		return version;
	}

	public int getFirstValue() {
		return firstValue;
	}

	public int getSecondValue() {
		return secondValue;
	}

	public int getThirdValue() {
		return thirdValue;
	}
	
	protected static int decodeFirst(int value) {
        return rotateLeft(value) ^ 0x196290e8;
    }
    
    protected static int decodeSecond(int value) {
        return value ^ 0x2bc2ef60;
    }
    
    /**
     * Rotates the 32 bits left by five. The arithmetic shift is masked so only the top five bits
     * remain, and they move to the bottom; for example, 0x80000001 becomes 0x00000030.
     */
    protected static int rotateLeft(int value) {
    	int low = value >> 27 & 0x1f;
    	int high = value << 5;
        return high | low;
    }
}
