/*
 * Static zlib helpers built on java.util.zip. compress deflates a whole array and decompress
 * inflates one, each pumping the codec through a 1024-byte buffer into a growing byte stream.
 * Neither throws to the caller: on any failure the stack trace is printed and the input array
 * itself is returned.
 */
package com.mirora.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public abstract class Compression {

    private static final int BUFFER_SIZE = 1024;
    
    public static byte[] compress(byte[] data) {
        
        final byte EmptyBytes[] = new byte[0];
        
        byte[] result = data;
        
        Deflater compresser = new Deflater();
        compresser.reset();
        compresser.setInput(data);
        // finish marks the input as complete. Without it, finished() never becomes true and the
        // loop would not end.
        compresser.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[BUFFER_SIZE];       
            while (!compresser.finished()) {
                int i = compresser.deflate(buf);
                bos.write(buf, 0, i);
            }
            
            result = bos.toByteArray();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // end releases the codec's native memory, and the object cannot be used afterwards.
        compresser.end();
        
        return result;
    }
    
    public static byte[] decompress(byte[] data) {
        final byte EmptyBytes[] = new byte[0];

        byte[] result = data;
        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(data);
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            while (!decompresser.finished()) {
                int i = decompresser.inflate(buf);
                // A zero-length inflate while the inflater needs more input or a preset dictionary
                // means the stream cannot finish, and without this check the loop would spin
                // forever. The exception is caught below, so the caller gets the compressed input
                // back.
                if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    // 数据不完整，无法继续解压
                    throw new DataFormatException("incomplete data");
                }
                bos.write(buf, 0, i);
            }
            result = bos.toByteArray();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        
        decompresser.end();
        return result;
    }

}
