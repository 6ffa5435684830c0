package com.b.a.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mapengine.core.error.LoadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Disk cache of raster tiles as JPEG files, one per tile, in the app's cache directory.
 */
public class TileCache {
    private final TilesView view;
    private File dir = null;

    public TileCache(TilesView view) {
        this.view = view;
    }

    public void init(Context context) throws LoadException {
        File d = new File(context.getCacheDir(), "tiles");
        // An existing directory is reused. If it cannot be made, dir stays null and get/put do
        // nothing.
        if (!d.isDirectory() && !d.mkdirs()) {
            throw new LoadException("cannot create tile cache " + d);
        }
        dir = d;
    }

    private File fileOf(RenderItem item) {
        // The map type is part of the file name, so tiles of different map types do not collide.
        // The rest of the name comes from the item's toString.
        return new File(dir, view.getMapType() + "_" + item + ".jpg");
    }

    /** The cached tile's bitmap, or null when it is not cached. */
    public synchronized Bitmap get(RenderItem item) {
        if (dir == null) {
            return null;
        }
        File f = fileOf(item);
        // A file that cannot be decoded also yields null from decodeFile.
        return f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    public synchronized void put(RenderItem item, byte[] jpeg) {
        if (dir == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(fileOf(item));
            try {
                out.write(jpeg);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A partly written file is removed so that get never decodes a truncated JPEG. The
            // error itself is dropped.
            fileOf(item).delete();
        }
    }

    /** Number of cached tiles. */
    public synchronized int size() {
        // list() gives null on an I/O error, which counts as 0. Files of every map type are
        // counted.
        String[] names = dir == null ? null : dir.list();
        return names == null ? 0 : names.length;
    }

    /** Nothing stays open between calls (each tile is its own file), and the files stay for the next start. */
    public void close() {
    }
}
