/*
 * Helpers for raw byte buffers: they turn bytes into numbers (big-endian in bytesToShort,
 * bytesToInt and readIntOfLength, little-endian in the readXxxAt methods) and parse fixed-layout
 * records into GBK strings or TileDownload lists. parseTileDownloads builds on readTileDownloads,
 * which builds on readIntAt, which builds on bytesToInt. The class also converts full-width
 * characters to half-width, estimates the encoded length of a string, and turns BinaryObject
 * values into bytes and back with the codec setting from AppConfig. No state is kept between
 * calls.
 */
package com.mirora.util;

import com.mirora.atlas.TileDownload;
import com.mirora.device.AppConfig;
import com.mirora.map.CityDatabase;
import com.mirora.protocol.codec.BinaryObject;
import com.mirora.protocol.codec.DataReader;
import com.mirora.protocol.codec.DataWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class ByteUtils {

    /**
     * 取一个字节的无符号值int
     */
    public static int unsignedByte(byte b) {
        // A negative byte is its unsigned value minus 256, so adding 256 undoes that, for example
        // -1 becomes 255.
        if (b < 0) {
            return b + 256;
        } else {
            return b;
        }
    }

    /**
     * 两个字节转换成有符号的short
     */
    public static int bytesToShort(byte a, byte b) {
        // The first byte is not masked, so its sign carries into the result: 0xFF, 0xFE gives -2,
        // not 65534.
        return (a << 8) | (b & 0xff);
    }

    /**
     * 4个字节转换成有符号的int
     */
    public static int bytesToInt(byte a, byte b, byte c, byte d) {
        // Each byte is masked after shifting, so sign extension from the shift cannot spill into
        // the other byte positions.
        return ((a << 24) & 0xff000000) | ((b << 16) & 0x00ff0000)
                | ((c << 8) & 0x0000ff00) | (d & 0x000000ff);
    }

    /**
     * 以Little-endian读取int
     */
    public static int readIntAt(byte[] array, int offset) {
        // The four bytes are passed in reverse order to the big-endian bytesToInt, so bytes 01 00
        // 00 00 at offset read as 1.
        return ByteUtils.bytesToInt(array[offset + 3], array[offset + 2],
                array[offset + 1], array[offset]);
    }

    /**
     * 以Little-endian读取float
     */
    public static float readFloatAt(byte[] array, int offset) {
        byte[] bytes = new byte[4];
        int j = 0;
        for (int i = offset; i < offset + 4; i++) {
            bytes[j] = array[i];
            j++;
        }
        /*
         * bytes[0]为最低位，bytes[3]为最高位
         */
        int accum = 0;

        // Little-endian
        accum = accum | (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8
                | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
        return Float.intBitsToFloat(accum);
    }

    /**
     * 以Little-endian读取double
     */
    public static double readDoubleAt(byte[] array, int offset) {
        byte[] bytes = new byte[8];
        int j = 0;
        for (int i = offset; i < offset + 8; i++) {
            bytes[j] = array[i];
            j++;
        }
        /*
         * bytes[0]为最低位，bytes[7]为最高位
         */
        long accum = 0;
        int i = 0;

        // Little-endian
        for (int shiftBy = 0; shiftBy < 64; shiftBy += 8) {
            // Byte i lands at bit 8*i, so bytes[0] is least significant and bytes[7] fills the top
            // 8 bits of the long.
            accum |= ((long) (bytes[i] & 0xff)) << shiftBy;
            i++;
        }

        return Double.longBitsToDouble(accum);
    }

    public static int readIntOfLength(byte[] array, int offset, int length) {
        int result = 0;
        int offsetEnd = offset + length;
        for (int i = offset; i < offsetEnd; i += 1) {
            // Big-endian over length bytes: {0x01, 0x02} with length 2 gives 258; with a length
            // above 4 the earliest bytes are shifted out of the int.
            result = result << 8 | array[i] & 0xff;
        }
        return result;
    }

    public static List<String> readGbkStrings(byte[] buf, int len) {
        List<String> result = new ArrayList<String>();
        int offset = 0;
        // Records are 36 bytes apart, so len = 2 scans offsets 0 and 36; a record whose first byte
        // is zero ends the scan early.
        int max = len * 36;
        while (offset < max && buf[offset] != 0) {
            try {
                int count = 0;
                // The text ends at the first zero byte or after 32 bytes, whichever comes first,
                // and the remaining bytes of the 36-byte record are not read.
                while (count < 32 && (buf[offset + count] != 0)) {
                    count++;
                }
                if (count > 0) {
                    String cell = new String(buf, offset, count, "GBK");
                    result.add(cell);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            offset += 36;
        }
        return result;
    }

    public static List<TileDownload> parseTileDownloads(byte[] buf) {
        // The record count is the little-endian int at offset 4, and the records start at offset
        // 8; bytes 0 to 3 are not read.
        int count = ByteUtils.readIntAt(buf, 4);
        return readTileDownloads(buf, 8, count);
    }

    public static List<TileDownload> readTileDownloads(byte[] buf,
            int offset, int count) {
        List<TileDownload> result = new ArrayList<TileDownload>();
        if (count < 1) {
            return result;
        }

        for (int i = 0; i < count; i++) {
            // Each record is 12 bytes, holding zoom, x and y as little-endian ints, so record i
            // starts at offset + 12*i.
            int zoom = ByteUtils.readIntAt(buf, offset + 3 * 4 * i);
            int x = ByteUtils.readIntAt(buf, offset + 3 * 4 * i + 4);
            int y = ByteUtils.readIntAt(buf, offset + 3 * 4 * i + 8);
            CityDatabase.GeoRange range = CityDatabase.findRange(zoom);
            // A record whose zoom has no range from CityDatabase is dropped, so the list can be
            // shorter than count.
            if (range != null) {
                String bbox = range.toString();
                TileDownload dl = new TileDownload(zoom, x, y, bbox);
                result.add(dl);
            }
        }
        return result;
    }

    // 半角空格的值，在ASCII中为第32位！
    private static final char ASCII_SPACE = (char) 32;
    // 全角空格的值
    private static final char BIG_SPACE = (char) 12288;

    /**
     * 全角字符转半角字符
     */
    public static String fullWidthToHalfWidth(String input) {
        char c[] = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // U+3000 (12288) maps to the ASCII space, and U+FF01..U+FF5E map down by 65248 to
            // '!'..'~', for example 'Ａ' (65313) becomes 'A' (65).
            if (c[i] == BIG_SPACE)
                c[i] = ASCII_SPACE;
            else if (c[i] > (char) 65280 && c[i] < (char) 65375)
                c[i] -= (char) 65248;
        }
        return new String(c);
    }

    /**
     * 从字节数组反序列化以获取BinaryObject对象。
     *
     * @throws IOException
     */
    public static BinaryObject deserialize(byte[] data) throws IOException {
        // Null input gives null instead of an exception.
        if(data == null) {
            return null;
        }
        InputStream inputStream = new ByteArrayInputStream(data);
        // The codec setting comes from AppConfig, the same one serialize uses, so bytes written
        // there can be read back here.
        DataReader dataReader = new DataReader(inputStream, AppConfig.getCodecParam());
        BinaryObject result = BinaryObject.read(dataReader);
        return result;
    }

    /**
     * 序列化BinaryObject得到的字节数组
     *
     * @throws IOException
     */
    public static byte[] serialize(BinaryObject binary) throws IOException {
        if(binary == null) {
            return null;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataWriter dataWriter = new DataWriter(bo, AppConfig.getCodecParam());
        binary.write(dataWriter);
        return bo.toByteArray();
    }
    
    public static int encodedByteLength(String s) {
        char[] chars = s.toCharArray();
        int expansion = 0;
        for (int i = 0; i < chars.length; i++) {
            // A char survives the cast to byte and back only if it is 0..127; any other char
            // counts one extra byte, so "a中" gives 2 + 1 = 3.
            if ((char)(byte) chars[i] != chars[i]) ++expansion;
        }
        return s.length() + expansion;
    }

}
