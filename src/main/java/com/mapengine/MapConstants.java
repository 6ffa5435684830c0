package com.mapengine;

/**
 * The engine's constants and global map settings. The settings that the SDK or the display set
 * at run time (tile size and scale, zoom range, debug and cache flags) are plain static fields,
 * read by the engine under the same names.
 */
public final class MapConstants {

    /** Tile edge in pixels; DisplayInfo doubles it with SCALE on dense screens. */
    public static int TILE_SIZE = 256;
    /** Pixel scale the renderer draws tiles at. */
    public static int SCALE = 1;
    /** World size in pixels at zoom 0. */
    public static final int WORLD_SIZE = 256;
    /** Gap left between drawn tiles, in pixels. */
    public static final float TILE_GAP = 0f;

    /** Zoom range; MapSdk sets it from the app's configuration. */
    public static int MIN_ZOOM = 3;
    public static int MAX_ZOOM = 19;

    /**
     * Final primitive constants are inlined into the classes that read them. Changing one means
     * recompiling those classes.
     */
    public static final boolean USE_OPENGL = true;
    public static boolean RENDERING_PAUSED = false;
    public static boolean SUPPRESS_ZOOM_EVENTS = false;
    public static final boolean TILT_SUPPORTED = true;
    public static final boolean CAMERA_3D_ENABLED = true;
    public static final boolean ROTATION_SUPPORTED = true;

    /** Base of a fling's exponential slow-down; 0 turns flings off. */
    public static final double FLING_DECAY = 0.5;
    public static final long FADE_DURATION_MS = 300;
    /**
     * ARGB with alpha 0xFF, i.e. opaque.
     */
    public static final int GRID_COLOR = 0xFFD8D8D8;
    public static final int BACKGROUND_COLOR = 0xFFF2EFE9;
    /** Textures kept beyond the visible tiles. */
    public static final int EXTRA_TEXTURES = 16;
    /** Tiles one render thread works on at once. */
    public static final int MAX_SLOTS = 4;
    /** Render and download threads of a vector layer. */
    public static int threadCount = 2;
    public static boolean downloadEnabled = true;

    /**
     * Ends with a slash because Label appends "label_<style>.png" directly.
     */
    public static String drawableDir = "drawable/";
    public static final String ICON_DIR = "icons/";
    public static String assetFolder = "";
    public static boolean debugMode = false;
    public static boolean useCache = false;
    public static int logLevel = 0;

    /**
     * Holds constants only, so there are no instances.
     */
    private MapConstants() {
    }
}
