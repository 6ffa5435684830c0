/*
 * Stores the reader without consuming any bytes, leaving the caller to read the body later through
 * getStream.
 */
package com.mirora.protocol.response;

import com.mirora.util.ByteReader;

import java.io.IOException;

public class RawResponse extends Response {
    private ByteReader stream;

    @Override
    public void parse(ByteReader in) throws IOException {
        stream = in;
    }

    public ByteReader getStream() {
        return stream;
    }
}
