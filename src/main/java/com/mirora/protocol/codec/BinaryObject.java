/*
 * Base of the tagged binary values. write puts the type's tag byte and then the subclass body, and
 * read takes a tag and dispatches to the matching subclass reader, so a value written here reads
 * back as the same subclass. asBinaryObject and the from helpers turn plain Java values into these
 * values or into their encoded bytes.
 */
package com.mirora.protocol.codec;

import com.mirora.util.ByteUtils;

import java.io.IOException;

/**
 * A value of the codec: a type tag byte followed by the value that writeTo writes.
 */
public abstract class BinaryObject implements Writable {

    protected final ValueType type;

    protected BinaryObject(ValueType type) {
        this.type = type;
    }

    protected abstract void writeTo(DataWriter out) throws IOException;

    /**
     * The tag must come first, since read picks the reader from it before reading any body byte.
     */
    public void write(DataWriter out) throws IOException {
        out.writeByte(type.tag);
        writeTo(out);
    }

    /**
     * The base versions throw, so a caller asking for the wrong shape gets a ClassCastException
     * naming the actual type.
     */
    public ListValue asList() {
        throw new ClassCastException(type + " is not an array");
    }

    public MapValue asMap() {
        throw new ClassCastException(type + " is not a map");
    }

    public static BinaryObject read(DataReader in) throws IOException {
        return read(in, in.readByte());
    }

    /**
     * For callers that have already consumed the tag byte. An unknown tag ends with an
     * IOException.
     */
    public static BinaryObject read(DataReader in, byte tag) throws IOException {
        if (tag == ValueType.INT.tag) {
            return LongValue.read(in);
        } else if (tag == ValueType.STRING.tag) {
            return StringValue.read(in);
        } else if (tag == ValueType.BINARY.tag) {
            return BytesValue.read(in);
        } else if (tag == ValueType.DOUBLE.tag) {
            return DoubleValue.read(in);
        } else if (tag == ValueType.ARRAY.tag) {
            return ListValue.read(in);
        } else if (tag == ValueType.MAP.tag) {
            return MapValue.read(in);
        }
        throw new IOException("unknown value type " + tag);
    }

    /** Wraps a plain Java value (String, number, byte[]) in its codec value; codec values pass as they are. */
    public static BinaryObject asBinaryObject(Object value) {
        if (value instanceof BinaryObject) {
            return (BinaryObject) value;
        } else if (value instanceof String) {
            return new StringValue((String) value);
        } else if (value instanceof Double || value instanceof Float) {
            return new DoubleValue(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            return new LongValue(((Number) value).longValue());
        } else if (value instanceof byte[]) {
            return new BytesValue((byte[]) value);
        }
        throw new IllegalArgumentException("no codec type for " + value);
    }

    public static BinaryObject fromLong(long value) {
        return new LongValue(value);
    }

    /** The tagged encoding of a string value, as read back by read(DataReader). */
    public static byte[] fromString(String value) {
        return encode(new StringValue(value));
    }

    public static byte[] fromInteger(int value) {
        return encode(new LongValue(value));
    }

    /**
     * serialize declares IOException; it is rethrown unchecked so the from helpers need no throws
     * clause.
     */
    private static byte[] encode(BinaryObject value) {
        try {
            return ByteUtils.serialize(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
