/*
 * Cuts 256 pixel tiles from downloaded source tiles laid out on a grid of equal degrees per zoom,
 * indexed from longitude 0 and latitude 0 rather than from latitude 90. getTile picks the column
 * from the tile's left-edge longitude and one or two rows from its two edge latitudes. It
 * downloads through the inherited downloadTile, so the saver still receives every source tile
 * fetched.
 */
package com.zaltetia.android.maps.v3.layers.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.layers.TiledLayer;
import com.mirora.MapLayout.TileRenderer;

public class ScaledOnlineTileSource extends OnlineTileSource {

    public ScaledOnlineTileSource(String baseUrl, TileRenderer tileSaver, TiledLayer.TileInfo tileInfo) {
        super(baseUrl, tileSaver, tileInfo);
    }
    
    @Override
    public Bitmap getTile(int x, int y, int z) {
        
        Bitmap srcTile = null;
        Bitmap srcTile2 = null;
        Bitmap destTile = null;
        
        final int tileSize = 256;
        final double res = resolutionAt(tileSize, z);
        
        double lat1 = yToLatitude(y * tileSize, res);
        double lat2 = yToLatitude((y + 1) * tileSize, res);
        
        // Only the left edge chooses the column, and each source tile is drawn at full width, so
        // there is no horizontal cut.
        double lon1 = toDegrees((x * tileSize), res) ;
        
        // source tiles cover a fixed number of degrees per zoom level
        double size = 2 * 256.0 / Math.pow(2, z);
        // Math.floor rounds downward, so negative coordinates also map to the index below them.
        int c = (int)Math.floor(lon1 / size);
        // With z 10, size is 0.5, so latitude 30.2 gives r1 60.4 and row 60. Rows grow with
        // latitude here, and both branches need r2 >= r1.
        double r1 = lat1 / size;
        double r2 = lat2 / size;
        int r11 = (int)Math.floor(r1);
        int r22 = (int)Math.floor(r2);
        try{
            if(r11 == r22){
                srcTile = downloadTile(c, r11, z);
                if(srcTile == null) return null;
                
                // Fractions are measured up from the bottom of the source image: r1 3.25 and r2
                // 3.75 give source pixel rows 64 to 192.
                Rect rect = new Rect(0, tileSize - (int)(tileSize * (r2 - r22)), tileSize, tileSize - (int)(tileSize * (r1 - r11)));
                Rect rect2 = new Rect(0, 0, tileSize, tileSize);
                destTile = Bitmap.createBitmap(tileSize, tileSize, srcTile.getConfig());
                Canvas canvas= new Canvas(destTile);
                canvas.drawBitmap(srcTile, rect, rect2, null);
            } else if(r22 == r11 + 1){
                // Row r22 is fetched first; if r11 then fails, srcTile2 is recycled and nulled so
                // the finally block skips it.
                srcTile2 = downloadTile(c, r22, z);
                if(srcTile2 == null) return null;
                
                Rect rect2 = new Rect(0, tileSize - (int)(tileSize * (r2 - r22)), tileSize, tileSize);
                srcTile = downloadTile(c, r11, z);
                if(srcTile == null){
                    if(srcTile2 != null) srcTile2.recycle();
                    srcTile2 = null;
                    return null;
                }
                destTile = Bitmap.createBitmap(tileSize, tileSize, srcTile.getConfig());
                Canvas canvas= new Canvas(destTile);
                Rect rect = new Rect(0, 0, tileSize, tileSize - (int)(tileSize * (r1 - r11)));
                // The split point comes from the distance between r2 and the r22 boundary, scaled by
                // the tile height in rows.
                Rect rect3 = new Rect(0, (int)(tileSize * (r2 - r22) / (r2 - r1)), tileSize, tileSize);
                
                // With r1 2.5 and r2 3.25 the split is 85: the top 85 rows come from the bottom 64
                // pixels of row 3, and the remaining 171 come from the top 128 pixels of row 2.
                canvas.drawBitmap(srcTile, rect, rect3, null);
                canvas.drawBitmap(srcTile2, rect2, new Rect(0, 0, tileSize, rect3.top), null);
                if(srcTile != null) srcTile.recycle();
            }
        }
        catch (Exception e) {
            // a tile cut from a single source tile is returned as drawn so far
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

}
