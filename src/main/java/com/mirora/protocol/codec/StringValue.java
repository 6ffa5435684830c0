/*
 * Holds one string as a codec value tagged ValueType.STRING. read builds it from
 * DataReader.readString and writeTo emits it with DataWriter.writeString. toString returns the raw
 * string, which may be null.
 */
package com.mirora.protocol.codec;

import java.io.IOException;

public class StringValue extends BinaryObject {

    private String value;

    protected StringValue(String str) {
        super(ValueType.STRING);
        value = str;
    }

    public void setValue(String str) {
        value = str;
    }

    protected String getValue() {
        return value;
    }

    @Override
    protected void writeTo(DataWriter writer) throws IOException {
        writer.writeString(value);
    }

    public static StringValue read(DataReader reader) throws IOException {
        String value = reader.readString();
        return new StringValue(value);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof StringValue) {
            StringValue target = (StringValue) obj;
            // Two values are equal when their strings are equal. Two null strings also count as
            // equal, while a null and a non-null string do not.
            if ((null != target.value && !target.value.equals(value)) || (null == target.value && target.value != value)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static StringValue of(String value) {
        return new StringValue(value);
    }

}
