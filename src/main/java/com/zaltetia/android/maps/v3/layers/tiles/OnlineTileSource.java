/*
 * Serves 256 pixel tiles by downloading source tiles over HTTP and cutting the requested tile from
 * them. getTile turns the tile's top and bottom pixel rows into latitudes with the inherited
 * TileMath helpers and maps those to fractional source rows. It then fetches one source tile or
 * two adjacent ones through downloadTile, which builds the request with buildTileUrl. Source
 * bitmaps are recycled before getTile returns.
 */
package com.zaltetia.android.maps.v3.layers.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.util.IoUtils;
import com.zaltetia.android.maps.v3.layers.TiledLayer;
import com.mirora.MapLayout.TileRenderer;

import map.tile.TileMath;

/**
 * Fetches source tiles over HTTP and cuts each requested 256 pixel tile from one or two of them,
 * stacked vertically. isCacheable is always true because nothing has to be opened first.
 */
public class OnlineTileSource extends TileMath {
    
    protected String baseUrl = null;
    protected TileRenderer tileSaver = null;

    public OnlineTileSource(String baseUrl, TileRenderer tileSaver, TiledLayer.TileInfo tileInfo) {
        this.baseUrl = baseUrl;
        this.tileSaver = tileSaver;
    }
    
    @Override
    public boolean isCacheable() {
        return true;
    }
    
    @Override
    public Bitmap getTile(int x, int y, int z) {
        
        Bitmap srcTile = null;
        Bitmap srcTile2 = null;
        Bitmap destTile = null;
        
        final int tileSize = 256;
        // At z 3 this is 4. At z 0 the shift distance -1 acts as 31, so z is expected to be at
        // least 1.
        final int numTiles = 1 << (z - 1);
        final double res = resolutionAt(tileSize, z);
        
        double lat1 = yToLatitude(y * tileSize, res);
        double lat2 = yToLatitude((y + 1) * tileSize, res);
        
        // the requested tile is cut from one source tile or from two stacked ones
        final int c = x + numTiles;
        // Counts source rows from latitude 90 downward: with numTiles 4, latitude 45 gives 1.0 and
        // latitude 0 gives 2.0. Both branches need r1 <= r2; rows more than one apart match
        // neither branch, and null is returned.
        double r1 = (90 - lat2) / 180 * numTiles;
        double r2 = (90 - lat1) / 180 * numTiles;
        int r11 = (int)r1;
        int r22 = (int)r2;
        
        try{
            
            if(r11 == r22){
                srcTile = downloadTile(c, r11, z);
                if(srcTile == null) return null;
                
                // For r1 2.25 and r2 2.5 this takes source pixel rows 64 to 128 and stretches them
                // over the whole tile.
                Rect rect = new Rect(0, (int)(tileSize * (r1 - r11)), tileSize, (int)(tileSize * (r1 - r11) + tileSize * (r2 - r1)));
                Rect rect2 = new Rect(0, 0, tileSize, tileSize);
                destTile = Bitmap.createBitmap(tileSize, tileSize, srcTile.getConfig());
                Canvas canvas= new Canvas(destTile);
                canvas.drawBitmap(srcTile, rect, rect2, null);
            }
            else if(r22 == r11 + 1){
                srcTile = downloadTile(c, r11, z);
                if(srcTile == null) return null;
                
                Rect rect = new Rect(0, (int)(tileSize * (r1 - r11)), tileSize, (int)(tileSize * (r1 - r11) + tileSize - tileSize * (r1 - r11)));
                
                srcTile2 = downloadTile(c, r22, z);
                if(srcTile2 == null){
                    if(srcTile != null) srcTile.recycle();
                    // Nulling srcTile keeps the finally block from recycling it a second time.
                    srcTile = null;
                    return null;
                }
                destTile = Bitmap.createBitmap(tileSize, tileSize, srcTile2.getConfig());
                Canvas canvas= new Canvas(destTile);
                Rect rect2 = new Rect(0, 0, tileSize, (int)(tileSize * (r2 - r22)));
                // Splits the tile in proportion to the two source heights: r1 1.75 and r2 2.25
                // give 64 rows each, so the split is at 128. A whole-number r2 empties rect2, and
                // the upper tile then fills everything.
                Rect rect3 = new Rect(0, rect.height() * tileSize / (rect.height() + rect2.height()), tileSize, tileSize);
                
                canvas.drawBitmap(srcTile2, rect2, rect3, null);
                canvas.drawBitmap(srcTile, rect, new Rect(0, 0, tileSize, rect3.top), null);
            }
        }
        catch (Exception e) {
            if(destTile != null) destTile.recycle();
            destTile = null;
            if(MapViewHelper.debugEnabled) e.printStackTrace();
        }
        finally{
            if(srcTile != null) srcTile.recycle();
            if(srcTile2 != null) srcTile2.recycle();
        }
        
        return destTile;
    }
    
    /**
     * Returns null for a null URL, a failed download or undecodable bytes. The saver gets the raw
     * bytes only after decoding succeeds, keyed by the source col, row and zoom rather than the
     * requested x and y.
     */
    protected Bitmap downloadTile(int col, int row, int zoom){
        
        Bitmap bitmap = null;
        String tileUrl = buildTileUrl(col, row, zoom);
        if(tileUrl == null) return null;
        
        byte[] data = IoUtils.downloadUrl(tileUrl);
        if(data == null) return null;
        
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if(bitmap != null && tileSaver!= null) tileSaver.onTileData(data, col, row, zoom);
        
        return bitmap;
    }
    
    protected String buildTileUrl(int col, int row, int zoom){
        
        if(baseUrl == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("/EzMap?Service=getImage&Type=RGB&Col=");
        sb.append(col);
        sb.append("&Row=");
        sb.append(row);
        sb.append("&Zoom=");
        sb.append(zoom);
        sb.append("&V=0.3");
        
        return sb.toString();
    }

}
