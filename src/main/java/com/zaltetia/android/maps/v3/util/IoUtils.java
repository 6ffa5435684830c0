/*
 * Reads a whole local file or an HTTP GET response body into a byte array. downloadUrl calls
 * downloadUrlCompressed, which parses the URL and hands it to downloadUrlBytes, where the transfer
 * happens and gzip decoding is optional. Each step prints the stack trace of any exception and
 * returns null instead of throwing, so callers must check for null.
 */
package com.zaltetia.android.maps.v3.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * io操作工具类
 * 
 */
public class IoUtils {

    /**
     * The read timeout applies to each blocking read on the connection, while the connect timeout
     * covers only opening it.
     */
    private static final int READ_TIMEOUT_MS = 2000;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    // get file bytes
    public static byte[] readFile(String pPath) {
        // A missing file only logs at debug level and returns null. An existing empty file returns
        // an empty array.
        File file = new File(pPath);
        if (file.exists()) {
            try {
                byte buf[] = new byte[1024];
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len;
                // read returns -1 at end of stream, so the loop stops there. Each pass appends
                // only the len bytes actually read.
                while ((len = fis.read(buf, 0, buf.length)) > 0) {
                    baos.write(buf, 0, len);
                }
                fis.close();
                byte[] result = baos.toByteArray();
                baos.close();
                return result;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("IOUtils readFile", pPath + " not found.");
        }
        return null;
    }

    // download url bytes
    public static byte[] downloadUrl(String urlStr) {
        return downloadUrlCompressed(urlStr, false);
    }

    public static byte[] downloadUrlCompressed(String urlStr, boolean compressed) {
        URL url = null;
        try {
            // A malformed URL string throws here, is caught below, and gives null.
            url = new URL(urlStr);
            return downloadUrlBytes(url, compressed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] downloadUrlBytes(URL url, boolean compressed) {
        byte[] byteFinal = null;
        HttpURLConnection hConn = null;
        try {
            hConn = (HttpURLConnection) url.openConnection();
            hConn.setDoInput(true);
            hConn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            hConn.setReadTimeout(READ_TIMEOUT_MS);
            hConn.setRequestMethod("GET");
            InputStream inStream = hConn.getInputStream();
            byte[] buffer = new byte[2048];
            int size = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();// 缓存

            // When compressed is true, the body is gunzipped here whatever the response headers
            // say. A body that is not gzip throws, and the result is null.
            if (compressed) {
                GZIPInputStream gin = new GZIPInputStream(inStream);// 解压
                while ((size = gin.read(buffer)) > 0) {
                    baos.write(buffer, 0, size);
                }
                gin.close();

            } else {

                while ((size = inStream.read(buffer)) > 0) {
                    baos.write(buffer, 0, size);
                }

            }

            inStream.close();// 关闭
            byteFinal = baos.toByteArray();// 获取
            baos.close();// 关闭流
        } catch (Exception e) {
            // byteFinal is only assigned after a full read, so any failure partway through
            // discards the partial data and returns null.
            e.printStackTrace();
        } finally {
            if (hConn != null) {
                // The connection is disconnected on every path, whether or not the read succeeded.
                hConn.disconnect();
            }
        }
        return byteFinal;
    }
}
