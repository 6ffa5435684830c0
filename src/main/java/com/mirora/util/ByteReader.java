package com.mirora.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * {@link byte[]}数据读取器
 *
 */
public class ByteReader {

    /** 读取{@link String}类型字段使用的{@link char[]}数据缓存 */
    private static char[] charBuffer = new char[1024 * 20];

    /** {@link byte[]}数据 */
    private byte[] data;
    /** 读取数据位置 */
    private int position = 0;
    /** {@link byte[]}转化成{@link String}时使用的字符集 */
    private String charset;

    /**
     * {@link ByteReader}构造函数
     * @param data 要读取的{@link byte[]}
     * @param charset {@link byte[]}转化成{@link String}时使用的字符集
     */
    public ByteReader(byte[] data, String charset) {
        this(data, 0, charset);
    }

    /**
     * {@link ByteReader}构造函数
     * @param data 要读取的{@link byte[]}
     * @param position 读取数据起始位置
     * @param charset {@link byte[]}转化成{@link String}时使用的字符集
     */
    public ByteReader(byte[] data, int position, String charset) {
        if (position < 0) {
            // A negative start is clamped to 0; a start beyond the end is kept as given.
            position = 0;
        }
        this.position = position;
        this.data = data;
        this.charset = charset;
    }

    /**
     * 移动{@link #position}，跳过一些字段。
     * @param n 要跳过的字节数
     */
    public void skip(int n) {
        if (n <= 0) {
            return;
        }
        if (n > remaining()) {
            // Position is left unchanged when this throws.
            throw new IllegalArgumentException("n超过了剩余字节数！");
        }
        position += n;
    }

    /**
     * 返回剩余未读的字节数
     */
    public int remaining(){
        return data.length - position;
    }

    /**
     * 返回数据读取位置
     */
    public int getPosition() {
        return position;
    }

    /**
     * 返回{@link byte[]}数据
     */
    public byte[] getData() {
        return data;
    }


    /**
     * 读取2字节的有符号{@link short}型字段，转化成{@link int}。
     * @return  {@link int}型字段值
     */
    public int readUnsignedShort() {
        // The value is signed despite the method name: 0xFF,0xFF gives -1.
        int res = ByteUtils.bytesToShort(data[position],
                data[position + 1]);
        position += 2;
        return res;
    }

    /**
     * 读取1字节的无符号{@link byte}型字段，转化成{@link int}。
     * @return  {@link int}型字段值
     */
    public int readUnsignedByte() {
        return ByteUtils.unsignedByte(data[position++]);
    }

    /**
     * 读取{@link int}型字段。
     * @return  {@link int}型字段值
     */
    public int readInt() {
        // Big-endian, unlike ByteUtils.readIntAt.
        int res = ByteUtils.bytesToInt(data[position],
                data[position + 1], data[position + 2],
                data[position + 3]);
        position += 4;
        return res;
    }

    /**
     * 读取可变长度的{@link String}型字段，前2个字节表示{@link String}的长度。
     * @return  {@link String}型字段值
     * @throws IOException
     */
    public String readString() throws IOException {
        // The length prefix is 2 signed big-endian bytes.
        int len = ByteUtils.bytesToShort(data[position],
                data[position + 1]);
        position += 2;
        String res = decode(data, position, len, charset);
        // Position advances by len bytes, however many chars were decoded.
        position += len;
        return res;
    }

    /**
     * 方便的静态decode方法
     * @throws IOException
     */
    public static String decode(byte[] data, int offset, int len, String charSet)
        throws IOException {
      // All calls share one static 20480-char buffer, so at most that many chars come back per
      // string.
      final int n = decodeInto(data, offset, len, charBuffer, charSet);
      if (n >= 0) {
          return new String(charBuffer, 0, n);
      }
      // Returned when the reader reports no input, for example when len is 0.
      return null;
    }

    /**
     * decode to a given char[]
     * @param data the input bytes
     * @param offset the starting offset
     * @param len the number of bytes to decode
     * @param output the char[] buffer to write
     * @return the number of characters read, or -1 if there is no input
     * @throws IOException
     */
    public static int decodeInto(byte[] data, int offset, int len, char[] output, String charSet)
            throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data, offset, len);
        InputStreamReader reader = new InputStreamReader(inputStream, charSet);
        // Reads repeat until the input ends or output is full, so output holds up to
        // output.length chars.
        int n = reader.read(output);
        if (n > 0) {
            int r;
            while (n < output.length && (r = reader.read(output, n, output.length - n)) > 0) {
                n += r;
            }
        }
        reader.close();
        inputStream.close();
        return n;
    }
}
