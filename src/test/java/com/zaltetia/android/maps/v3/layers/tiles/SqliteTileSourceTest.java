/*
 * Checks that SqliteTileSource stores grid tiles given to onTileData(bytes, column, row, zoom) and
 * answers getTile(x, y, zoom) in the engine's tiling by assembling one or more stored tiles. It
 * also checks that TileCacheSet asks its sources in the order they were added. Each test uses its
 * own file in the temporary folder.
 */
package com.zaltetia.android.maps.v3.layers.tiles;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Offline tile files: one table map_<zoom> per level of the geographic grid, cut to the engine's tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SqliteTileSourceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * A lossless one-colour PNG of 256 pixels square, so pixel checks can compare colours exactly.
     */
    static byte[] png(int colour) {
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private SqliteTileSource source(String name) {
        return new SqliteTileSource(new File(dir.getRoot(), name), null);
    }

    @Test
    public void savedTilesAreCutToTheEngineGrid() {
        SqliteTileSource source = source("a.cache");
        // zoom 3: 4 rows of 45 degrees from 90 north; engine column 0 is grid column 4
        source.onTileData(png(Color.RED), 4, 0, 3);
        source.onTileData(png(Color.BLUE), 4, 1, 3);
        // engine row 1 (latitude 41..66.5) straddles grid rows 0 and 1
        Bitmap tile = source.getTile(0, 1, 3);
        assertEquals(256, tile.getWidth());
        // Pixel row 10 lies above the split between the two grid rows and row 250 lies below it;
        // the provider tests put that split at pixel 217 for this tile.
        assertEquals(Color.RED, tile.getPixel(128, 10));
        assertEquals(Color.BLUE, tile.getPixel(128, 250));
        // engine row 2 (latitude 66.5..79.3) lies in grid row 0 alone
        assertEquals(Color.RED, source.getTile(0, 2, 3).getPixel(128, 128));
        // Saving the same grid tile again replaces it, and the next getTile already shows the new
        // colour.
        source.onTileData(png(Color.GREEN), 4, 0, 3);
        assertEquals(Color.GREEN, source.getTile(0, 2, 3).getPixel(128, 128));
        // Engine column 1 needs grid column 5, and zoom 4 has nothing stored, so both calls give
        // null rather than a blank tile.
        assertNull(source.getTile(1, 1, 3));
        assertNull(source.getTile(0, 1, 4));
        source.release();
    }

    @Test
    public void levelsOutsideTheFilesMetadataAreNotRead() {
        File f = new File(dir.getRoot(), "b.tmp");
        // Creating the file first with a meta_info row limits the levels to 4..5; the source has
        // to keep this table rather than replace it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("create table meta_info(name, displayName, minLevel, maxLevel, xmin, ymin, xmax, ymax, time, version, srid)");
        db.execSQL("insert into meta_info values(?,?,?,?,?,?,?,?,?,?,?)",
                new Object[] { "b", "B", 4, 5, -180, -90, 180, 90, "2014", "1", 4326 });
        db.close();
        SqliteTileSource source = source("b.tmp");
        source.onTileData(png(Color.RED), 4, 0, 3);
        source.onTileData(png(Color.RED), 8, 0, 4);
        // The zoom 3 tile is stored but lies below minLevel, so it is not served; at zoom 4, grid
        // column 8 feeds engine column 0.
        assertNull(source.getTile(0, 2, 3));
        assertNotNull(source.getTile(0, 5, 4));
    }

    @Test
    public void cacheSetAnswersFromTheFirstFileHoldingTheTile() {
        SqliteTileSource first = source("1.tmp"), second = source("2.tmp");
        first.onTileData(png(Color.RED), 4, 0, 3);
        second.onTileData(png(Color.BLUE), 4, 0, 3);
        second.onTileData(png(Color.BLUE), 5, 0, 3);
        TileCacheSet set = new TileCacheSet();
        set.addTileCache(first);
        set.addTileCache(second);
        // Both files hold this tile, and the set returns the one from the file added first. Column
        // 1 exists only in the second file and column 2 in neither.
        assertEquals(Color.RED, set.getTile(0, 2, 3).getPixel(0, 0));
        assertEquals(Color.BLUE, set.getTile(1, 2, 3).getPixel(0, 0));
        assertNull(set.getTile(2, 2, 3));
        set.release();
        assertNull(set.getTile(0, 2, 3));
    }
}
