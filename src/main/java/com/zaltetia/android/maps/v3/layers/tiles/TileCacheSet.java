/*
 * Serves tiles from several offline tile sources as one, in the order they were added. getTile
 * asks each source in turn and returns the first non-null bitmap, or null when none has the tile;
 * release is passed on to each added source.
 */
package com.zaltetia.android.maps.v3.layers.tiles;

import android.graphics.Bitmap;

import com.mirora.MapLayout.TileRenderer;

import java.util.ArrayList;
import java.util.List;

/** Several offline tile files read as one source: the first that has a tile gives it. Read-only. */
public class TileCacheSet implements TileRenderer {

    protected final List<SqliteTileSource> caches = new ArrayList<SqliteTileSource>();

    public void addTileCache(SqliteTileSource cache) {
        caches.add(cache);
    }

    @Override
    public Bitmap getTile(int x, int y, int z) {
        // Order of addition is priority: an earlier source shadows a later one for the same x, y,
        // z.
        for (SqliteTileSource cache : caches) {
            Bitmap tile = cache.getTile(x, y, z);
            if (tile != null) return tile;
        }
        return null;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    /**
     * Data handed in here is dropped, so this set never gains tiles.
     */
    @Override
    public void onTileData(byte[] data, int x, int y, int z) {
    }

    @Override
    public void release() {
        for (SqliteTileSource cache : caches) cache.release();
    }
}
