/*
 * Pins the variable-length number and string encoding of DataWriter and DataReader, writing into a
 * byte array and reading it back. Both helpers also assert that the writer's and reader's
 * positions equal the byte count, so every value must be read to its exact end. The tests cover
 * round trips at group and sign boundaries, encoded lengths, strings with null and a double, and
 * an EOFException from a cut stream.
 */
package com.mirora.protocol.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

/** The variable-length numbers and strings that every search, bus and route reply is made of. */
public class DataCodecTest {

    private static byte[] write(long value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(out, "UTF-8");
        writer.writeVarLong(value);
        // getPosition has to count exactly the bytes that reached the stream.
        assertEquals(out.size(), writer.getPosition());
        return out.toByteArray();
    }

    private static long read(byte[] bytes) throws IOException {
        DataReader reader = new DataReader(new ByteArrayInputStream(bytes), "UTF-8");
        long value = reader.readVarLong();
        // Reading must use up every byte. A decoder that stops early or runs over fails here even
        // when the value matches.
        assertEquals(bytes.length, reader.getPosition());
        return value;
    }

    @Test
    public void varLongRoundTripsAtGroupAndSignBoundaries() throws IOException {
        // The values sit on both sides of each seven-bit limit, in positive and negative form:
        // 63/64 and -64/-65 for one byte, 8191/8192 and -8192/-8193 for two. The int and long
        // extremes are included as well.
        long[] values = {0, 1, -1, 63, 64, -64, -65, 127, 128, 8191, 8192, -8192, -8193,
                Integer.MAX_VALUE, Integer.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE};
        for (long value : values) {
            assertEquals(value, read(write(value)));
        }
    }

    @Test
    public void varLongUsesSevenBitGroupsWithASignByteWhenNeeded() throws IOException {
        assertEquals(1, write(63).length);
        assertEquals(2, write(64).length);   // bit 0x40 would read as the sign
        assertEquals(1, write(-64).length);
        assertEquals(2, write(-65).length);
        assertEquals(0x80, write(64)[0] & 0xFF);
        // Long.MAX_VALUE has 63 value bits plus a sign bit, 64 bits in all, which need ceil(64 /
        // 7) = 10 groups.
        assertEquals(10, write(Long.MAX_VALUE).length);
    }

    @Test
    public void stringsCarryTheirByteLength() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(out, "UTF-8");
        writer.writeString("西湖");
        // A null string is accepted and reads back as the empty string, not null.
        writer.writeString(null);
        writer.writeDouble(120.155);
        DataReader reader = new DataReader(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
        assertEquals("西湖", reader.readString());
        assertEquals("", reader.readString());
        // A delta of 0 demands the exact double back.
        assertEquals(120.155, reader.readDouble(), 0);
        assertEquals(writer.getPosition(), reader.getPosition());
    }

    @Test
    public void aShortStreamRaisesEof() throws IOException {
        // 1L << 40 takes several bytes. Dropping the last byte leaves the reader partway through
        // the number, which must end in EOFException rather than a partial value.
        byte[] bytes = write(1L << 40);
        byte[] cut = new byte[bytes.length - 1];
        System.arraycopy(bytes, 0, cut, 0, cut.length);
        try {
            read(cut);
            fail();
        } catch (EOFException expected) {
        }
    }
}
