package com.mirora.protocol.response;

import com.mirora.util.ByteReader;

import java.io.IOException;

/**
 * One block of a binary reply; type is the block's type id (20 header, 21 code, 40 region map,
 * 8193 raw); BaseQuery reads the blocks.
 */
public abstract class Response {
    public int type;

    /**
     * Fills this block's fields from in; read failures come out as IOException.
     */
    public abstract void parse(ByteReader in) throws IOException;
}
