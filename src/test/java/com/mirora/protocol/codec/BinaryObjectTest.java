/*
 * Checks the BinaryObject encoding by writing values through DataWriter into a byte array and
 * reading them back with DataReader, both using UTF-8 for strings. One test pins the exact bytes
 * of a map. Another round-trips nested lists and maps holding strings, longs, doubles and bytes.
 * The last pins the bytes of a two-element list and an empty list.
 */
package com.mirora.protocol.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The tagged values every search, bus and route reply is one of. */
public class BinaryObjectTest {

    private static byte[] write(BinaryObject value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        value.write(new DataWriter(out, "UTF-8"));
        return out.toByteArray();
    }

    private static BinaryObject read(byte[] bytes) throws IOException {
        return BinaryObject.read(new DataReader(new ByteArrayInputStream(bytes), "UTF-8"));
    }

    @Test
    public void mapKeysAreWrittenInAscendingSignedOrderWhateverTheyWerePutIn() throws IOException {
        MapValue map = new MapValue();
        map.putLong((byte) 5, 1);
        map.putLong((byte) 0x90, 2);   // a route's distance key, negative as a byte
        map.putLong((byte) 0, 3);
        // Keys compare as signed bytes, so 0x90 (-112) is written first, then 0, then 5, although
        // they were put in as 5, 0x90, 0.
        assertArrayEquals(new byte[] {33, 3, (byte) 0x90, 16, 2, 0, 16, 3, 5, 16, 1}, write(map));
    }

    @Test
    public void nestedListsAndMapsWithNegativeAndLongNumbersRoundTrip() throws IOException {
        MapValue station = new MapValue();
        station.putString((byte) 0x10, "龙翔桥");
        station.putLong((byte) 2, 12016500L);
        ListValue<MapValue> stations = new ListValue<MapValue>();
        stations.add(station);
        stations.add(new MapValue());
        // The deltas cover positive, negative, zero, and -8000000000, which does not fit in 32
        // bits.
        ListValue<LongValue> deltas = ListValue.fromLongs(java.util.Arrays.asList(12018150L, -165L, 0L, -8000000000L));
        MapValue reply = new MapValue();
        reply.putLong((byte) 0, 200);
        reply.putValue((byte) 0x20, stations);
        reply.putValue((byte) 2, deltas);
        reply.putDouble((byte) 3, -0.5);
        reply.putBytes((byte) 4, new byte[] {1, -1});

        MapValue back = read(write(reply)).asMap();

        // equals compares the whole decoded tree. The typed getters then check a nested string and
        // the long list with its sign and size intact.
        assertEquals(reply, back);
        assertEquals("龙翔桥", ((MapValue) back.getList((byte) 0x20).get(0)).getString((byte) 0x10));
        assertEquals(java.util.Arrays.asList(12018150L, -165L, 0L, -8000000000L), back.getList((byte) 2).toLongList());
    }

    @Test
    public void aListCarriesOneElementTagAndAnEmptyListNone() throws IOException {
        ListValue<Object> list = new ListValue<Object>();
        list.add(1L);
        list.add(-1);
        // Per the test name, the Long 1 and the Integer -1 share a single element tag. The empty
        // list is written with none and still reads back as size 0.
        assertArrayEquals(new byte[] {32, 2, 16, 1, 0x7f}, write(list));
        assertArrayEquals(new byte[] {32, 0}, write(new ListValue<Object>()));
        assertEquals(0, read(new byte[] {32, 0}).asList().size());
    }
}
