/*
 * Holds the shared compile-time constants of the map library: file name prefixes, suffixes and
 * cache file names, charset names, tile and zoom limits taken from the engine's MapConstants,
 * default asset image names and assorted numeric defaults. There is only static final data here
 * and no behaviour.
 */
package com.zaltetia.android.maps.v3.util;

import com.mapengine.MapConstants;

/**
 * 
 * Constants
 * 
 */
public class Constants {

    /**
     * 日志打印标志
     */
    public final static String TAG = "EzMap";
    /**
     * 瓦片尺寸
     */
    public final static int TILE_SIZE = 256;

    // 以下为公共常量

    public final static String VM_PREFIX = "vm";
    public final static String VMP_SUFFIX = ".vmp";
    public final static String VMP_CACHE_FILE = "vmp.cache";

    public final static String META_INFO_FILE = "meta_info";

    public final static String TM_PREFIX = "tm";

    public final static String WMTS_PREFIX = "wmts";
    /**
     * Built from WMTS_PREFIX, so it reads "wmts.cache", and renaming the prefix also renames this
     * cache file.
     */
    public final static String WMTS_CACHE_FILE = WMTS_PREFIX + ".cache";

    public final static String TMP_SUFFIX = ".tmp";
    public final static String TMP_CACHE_FILE = "tmp.cache";

    /**
     * These are charset names as strings, for APIs that take a charset by name.
     */
    public final static String CHARSET_UTF8 = "UTF-8";
    public final static String CHARSET_GBK = "GBK";
    public final static String CHARSET_ISO_8859_1 = "ISO-8859-1";

    public final static float MIN_PITCH = -60;

    /**
     * This is a boxed Byte rather than a primitive byte, so reading it as a byte unboxes it.
     */
    public final static Byte DEFAULT_BYTE_VALUE = (byte) 12;

    /**
     * The tile width and height come from the engine's MapConstants.TILE_SIZE, not from the local
     * TILE_SIZE of 256 above.
     */
    public final static int DEFAULT_TILE_WIDTH = MapConstants.TILE_SIZE;
    public final static int DEFAULT_TILE_HEIGHT = MapConstants.TILE_SIZE;

    /** Zoom range of the layers and the map, the engine's. */
    public final static int MIN_ZOOM_LEVEL = MapConstants.MIN_ZOOM;
    /**
     * These constants mirror the engine's values, so they follow any change there without an edit
     * here.
     */
    public final static int MAX_ZOOM_LEVEL = MapConstants.MAX_ZOOM;

    public final static float DEFAULT_ZOOM_STEP = 5f;

    public final static float MAX_DISTANCE = 1000;
    public final static float HALF_SCALE = 0.5f;

    public final static short DEFAULT_LEVEL_STEP = 10;

    /**
     * These are bare file names with no directory part, and callers add the folder themselves.
     */
    public final static String DEFAULT_MARKER_IMAGE = "marker_default.png";

    public final static String DEFAULT_SYMBOL_IMAGE = "symbol_default.png";

    public final static double COORD_SCALE = 1e7;

    /**
     * 网络图片缓存深度
     */
    public final static int DEFAULT_CACHE_DEPTH = 32;

    /**
     * 网络状态反馈重试次数
     */
    public final static int DEFAULT_RETRY_TIMES = 3;

    public final static int DEFAULT_LINE_WIDTH = 10;
    /**
     * 默认线程数
     */
    public final static int DEFAULT_THREAD_COUNT = 5;

    public final static int DEFAULT_MARKER_OFFSET = 46;
    /**
     * 显示标注物大小(默认)
     */
    public final static int DEFAULT_MARKER_SIZE = 50;
    public final static float ZERO_FLOAT = 0.0f;
}
