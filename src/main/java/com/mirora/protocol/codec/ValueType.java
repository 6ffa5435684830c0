/*
 * Names the six codec value kinds, each identified by a one-byte tag. The private constructor
 * limits instances to the six constants. equals compares only the tag. toString turns a tag into a
 * readable name and returns "unknown" for any tag that matches none of the constants.
 */
package com.mirora.protocol.codec;

public class ValueType {

    public final byte tag;
    
    public static ValueType INT = new ValueType((byte) 16);
    public static ValueType STRING = new ValueType((byte) 17);
    public static ValueType BINARY = new ValueType((byte) 18);
    public static ValueType DOUBLE = new ValueType((byte) 19);
    public static ValueType ARRAY = new ValueType((byte) 32);
    public static ValueType MAP = new ValueType((byte) 33);

    private ValueType(byte tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        if (tag == INT.tag) {
            return "int";
        } else if (tag == STRING.tag) {
            return "string";
        } else if (tag == BINARY.tag) {
            return "binary data";
        } else if (tag == DOUBLE.tag) {
            return "double";
        } else if (tag == ARRAY.tag) {
            return "array";
        } else if (tag == MAP.tag) {
            return "map";
        } else {
            return "unknown";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ValueType && ((ValueType) obj).tag == tag) {
            return true;
        }
        return false;
    }
    
 
}
