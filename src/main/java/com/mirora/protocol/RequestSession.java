package com.mirora.protocol;

import java.io.ByteArrayOutputStream;

/**
 * The bytes of one reply received so far and not yet handed on; reset before each request.
 */
public class RequestSession {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * Clear before each request so bytes of an earlier reply never precede the new one.
     */
    public synchronized void reset() {
        received.reset();
    }

    public synchronized void append(byte[] data, int offset, int length) {
        received.write(data, offset, length);
    }

    /**
     * Returns a copy, so later appends do not change an array already handed out.
     */
    public synchronized byte[] getData() {
        return received.toByteArray();
    }
}
