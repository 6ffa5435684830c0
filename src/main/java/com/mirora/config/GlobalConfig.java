package com.mirora.config;

import com.mirora.device.AppConfig;

/**
 * Paths and download server of MapDataDownloader, taken from AppConfig: the download server is the
 * map data server (host[:port][/path]).
 */
public class GlobalConfig {

    /** No device id is read; the download server gets this unknown-IMEI value. */
    private static final String IMEI = "000000000000000";

    /** The data directory, ending with "/". */
    public static String getDataPath() {
        return AppConfig.getDataPath();
    }

    /** The map directory; with a trailing "/" when withSeparator is set. */
    public static String getMapPath(boolean withSeparator) {
        String path = AppConfig.getMapPath();
        // getMapPath always ends with "/", so dropping the last character removes exactly that
        // separator: ".../map/" becomes ".../map".
        return withSeparator ? path : path.substring(0, path.length() - 1);
    }

    /** Format of a download URL from the server and a file name. */
    public static String getDownloadUrlFormat() {
        // The first %s is the server (host[:port][/path]) and the second is the file name.
        return "http://%s/%s";
    }

    public static String getDownloadServer() {
        return AppConfig.getServerUrl();
    }

    public static String getImei() {
        return IMEI;
    }
}
