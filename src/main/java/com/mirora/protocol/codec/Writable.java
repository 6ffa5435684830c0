/*
 * Contract for objects that can emit themselves through a DataWriter.
 */
package com.mirora.protocol.codec;

import java.io.IOException;

public interface Writable {
	void write(DataWriter out) throws IOException;
}
