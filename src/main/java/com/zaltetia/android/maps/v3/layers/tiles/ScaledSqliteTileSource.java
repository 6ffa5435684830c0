/*
 * Works out the same equal-degree column and rows as ScaledOnlineTileSource and cuts the tile the
 * same way. It reads source tiles with readTile from the map_<zoom> tables and draws them with the
 * shared tilePaint. getTile returns null before any work when the database failed to open.
 * readTile and onTileData only forward to SqliteTileSource.
 */
package com.zaltetia.android.maps.v3.layers.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.layers.TiledLayer;

import java.io.File;

public class ScaledSqliteTileSource extends SqliteTileSource {

    public ScaledSqliteTileSource(File f, TiledLayer.TileInfo tileInfo) {
        super(f, tileInfo);
    }
    
    @Override
    public Bitmap getTile(int x, int y, int z) {
        
        if(database == null) return null;
        
        Bitmap srcTile = null;
        Bitmap srcTile2 = null;
        Bitmap destTile = null;
        
        final int tileSize = 256;
        final double res = resolutionAt(tileSize, z);
        
        double lat1 = yToLatitude(y * tileSize, res);
        double lat2 = yToLatitude((y + 1) * tileSize, res);
        
        double lon1 = toDegrees((x * tileSize), res) ;
        
        // stored tiles cover a fixed number of degrees per zoom level
        double size = 2 * 256.0 / Math.pow(2, z);
        // Column and row are rounded down to the stored tile index.
        int c = (int)Math.floor(lon1 / size);
        // At z 8 size is 2 degrees; a left-edge longitude of -3 gives column floor(-1.5) = -2,
        // where an int cast would give -1, so the lookup col can be negative.
        double r1 = lat1 / size;
        double r2 = lat2 / size;
        int r11 = (int)Math.floor(r1);
        int r22 = (int)Math.floor(r2);
        try{
            
            if(r11 == r22){
                srcTile = readTile(c, r11, z);
                if(srcTile == null) return null;
                
                Rect rect = new Rect(0, tileSize - (int)(tileSize * (r2 - r22)), tileSize, tileSize - (int)(tileSize * (r1 - r11)));
                Rect rect2 = new Rect(0, 0, tileSize, tileSize);
                destTile = Bitmap.createBitmap(tileSize, tileSize, srcTile.getConfig());
                Canvas canvas= new Canvas(destTile);
                canvas.drawBitmap(srcTile, rect, rect2, tilePaint);
            } else if(r22 == r11 + 1){
                // Row r22 is read first, and the tile is null as soon as either stored tile is
                // missing.
                srcTile2 = readTile(c, r22, z);
                if(srcTile2 == null) return null;
                
                Rect rect2 = new Rect(0, tileSize - (int)(tileSize * (r2 - r22)), tileSize, tileSize);
                srcTile = readTile(c, r11, z);
                if(srcTile == null){
                    if(srcTile2 != null) srcTile2.recycle();
                    srcTile2 = null;
                    return null;
                }
                // destTile copies the pixel config of the row r11 tile.
                destTile = Bitmap.createBitmap(tileSize, tileSize, srcTile.getConfig());
                Canvas canvas= new Canvas(destTile);
                Rect rect = new Rect(0, 0, tileSize, tileSize - (int)(tileSize * (r1 - r11)));
                // The source rows are split at the r22 boundary; the cut position scales the
                // fractional distance from r2 to that boundary by the tile's row span.
                Rect rect3 = new Rect(0, (int)(tileSize * (r2 - r22) / (r2 - r1)), tileSize, tileSize);
                
                // rect3 is the lower part of the destination, so the row r11 tile fills the tile
                // below the split and the row r22 tile fills it above.
                canvas.drawBitmap(srcTile, rect, rect3, tilePaint);
                canvas.drawBitmap(srcTile2, rect2, new Rect(0, 0, tileSize, rect3.top), tilePaint);
                if(srcTile != null) srcTile.recycle();
            }
        }
        catch (Exception e) {
            // a tile cut from a single stored tile is returned as drawn so far
            if(r11 != r22){
                if(destTile != null) destTile.recycle();
                destTile = null;
                if(MapViewHelper.debugEnabled) e.printStackTrace();
            }
        }
        finally{
            if(srcTile != null) srcTile.recycle();
            if(srcTile2 != null) srcTile2.recycle();
        }
        
        return destTile;
    }
    
    @Override
    protected Bitmap readTile(int col, int row, int zoom) {
        
        return super.readTile(col, row, zoom);
    }
    
    @Override
    public void onTileData(byte[] data, int col, int row, int zoom) {
        super.onTileData(data, col, row, zoom);
    }
    
    /**
     * Returns the highest tile index along one axis, 2^z - 1: z 3 gives 2 << 2 = 8, minus 1 is 7.
     * z 0 is handled apart because 2 << -1 shifts by 31 and yields 0, which would give -1. From z
     * 31 the shift overflows int, and z 31 gives Integer.MAX_VALUE.
     */
    protected int lastTileIndex(int z)
    {
        if (z < 0)
            throw new IllegalArgumentException("zoomLevel must not be negative: " + z);
        if (z == 0)
            return 0;
        int index = 2 << (z - 1);
        return index - 1;
    }


}
