package com.mirora.map;

import android.content.Context;

import com.mirora.atlas.BuildingOutline;
import com.mirora.atlas.Label;
import com.mirora.atlas.TileDownload;

import java.util.Arrays;

/**
 * Stand-in for the native vector renderer, whose library is not here: rendering a "vector" tile
 * fills the tile's pixel buffer with one plain colour ("satellite" tiles keep their raster
 * background), and it returns no labels, no lost tiles and no buildings.
 */
public class Ca {
    private static final int LAND_COLOR = 0xFFEFEBE2;
    private static final ThreadLocal<int[]> pixels = new ThreadLocal<int[]>();

    public static void tk_init_context(int[] buffer, int width, int height) {
        pixels.set(buffer);
    }

    public static void tk_context_set_scale(int scaleX, int scaleY) {
    }

    public static void tk_fini_context() {
        pixels.remove();
    }

    public static Label[] tk_render_tile(Context context, int x, int y, int zoom, String style, int scaleX, int scaleY) {
        int[] buffer = pixels.get();
        if (buffer != null && "vector".equals(style)) {
            Arrays.fill(buffer, LAND_COLOR);
        }
        return new Label[0];
    }

    public static TileDownload[] tk_get_lost_tile_info() {
        return new TileDownload[0];
    }

    public static BuildingOutline[] tk_get_buildings() {
        return new BuildingOutline[0];
    }
}
