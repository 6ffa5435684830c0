/*
 * Serves 256 pixel tiles from a SQLite file and stores downloaded ones into it. The constructor
 * opens or creates the file read-write and loads TileMetadata. getTile cuts the requested tile
 * from one or two stored source tiles the same way OnlineTileSource does, reading them through
 * readTile. onTileData writes raw tile bytes into the table for their zoom and creates that table
 * when it is missing. release closes the database; after that onTileData writes nothing and
 * readTile lookups come back null.
 */
package com.zaltetia.android.maps.v3.layers.tiles;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.util.CommonUtils;
import com.zaltetia.android.maps.v3.layers.TiledLayer;

import java.io.File;

import map.tile.TileMath;

/**
 * Reads tiles from a SQLite file with one table per zoom, named map_<zoom>, keyed by col and row.
 * It cuts requested tiles like OnlineTileSource, and onTileData writes into the same file.
 */
public class SqliteTileSource extends TileMath {
    
    /**
     * Null when opening failed; getTile then returns null for every tile.
     */
    protected SQLiteDatabase database;
    /**
     * Nothing shown sets ready, so isCacheable reports false.
     */
    protected boolean ready = false;
    /**
     * Null when meta_info is missing or incomplete; readTile then skips its zoom range check.
     */
    protected TileMetadata metadata;
    /**
     * Static, so every instance, including the scaled subclass, draws with this one default Paint.
     */
    protected static Paint tilePaint = new Paint();
    
    public SqliteTileSource(File f, TiledLayer.TileInfo tileInfo){
        
        try{
            database=SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            metadata = TileMetadata.fromDatabase(database);
        }
        catch (Exception e) {
            // The failure is printed regardless of debug mode and leaves database and metadata
            // null.
            e.printStackTrace();
        }
        
    }

    @Override
    public boolean isCacheable() {
        return ready;
    }

    @Override
    public Bitmap getTile(int x, int y, int z) {
        
        if(database == null) return null;
        
        Bitmap srcTile = null;
        Bitmap srcTile2 = null;
        Bitmap destTile = null;
        
        final int tileSize = 256;
        // At z 5 this gives 16 source rows between latitudes 90 and -90 and an x offset of 16
        // columns.
        final int numTiles = 1 << (z - 1);
        final double res = resolutionAt(tileSize, z);
        
        double lat1 = yToLatitude(y * tileSize, res);
        double lat2 = yToLatitude((y + 1) * tileSize, res);
        
        // the requested tile is cut from one stored tile or from two stacked ones
        final int c = x + numTiles;
        double r1 = (90 - lat2) / 180 * numTiles;
        double r2 = (90 - lat1) / 180 * numTiles;
        int r11 = (int)r1;
        int r22 = (int)r2;
        try{
            if(r11 == r22){
                srcTile = readTile(c, r11, z);
                if(srcTile == null) return null;
                
                // r1 3.5 and r2 3.75 select source rows 128 to 192, stretched to fill the tile.
                Rect rect = new Rect(0, (int)(tileSize * (r1 - r11)), tileSize, (int)(tileSize * (r1 - r11) + tileSize * (r2 - r1)));
                Rect rect2 = new Rect(0, 0, tileSize, tileSize);
                destTile = Bitmap.createBitmap(tileSize, tileSize, srcTile.getConfig());
                Canvas canvas= new Canvas(destTile);
                canvas.drawBitmap(srcTile, rect, rect2, SqliteTileSource.tilePaint);
            }
            else if(r22 == r11 + 1){
                srcTile = readTile(c, r11, z);
                if(srcTile == null) return null;
                
                Rect rect = new Rect(0, (int)(tileSize * (r1 - r11)), tileSize, (int)(tileSize * (r1 - r11) + tileSize - tileSize * (r1 - r11)));
                
                srcTile2 = readTile(c, r22, z);
                if(srcTile2 == null){
                    if(srcTile != null) srcTile.recycle();
                    srcTile = null;
                    return null;
                }
                destTile = Bitmap.createBitmap(tileSize, tileSize, srcTile2.getConfig());
                Canvas canvas= new Canvas(destTile);
                Rect rect2 = new Rect(0, 0, tileSize, (int)(tileSize * (r2 - r22)));
                // Each part of the tile gets its share of the two source heights: 32 rows from the
                // upper tile and 96 from the lower put the split at 64.
                Rect rect3 = new Rect(0, rect.height() * tileSize / (rect.height() + rect2.height()), tileSize, tileSize);
                
                canvas.drawBitmap(srcTile2, rect2, rect3, SqliteTileSource.tilePaint);
                canvas.drawBitmap(srcTile, rect, new Rect(0, 0, tileSize, rect3.top), SqliteTileSource.tilePaint);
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
     * Gives null whenever metadata did not load.
     */
    public TileMetadata getMetadata(){
        if(metadata != null) return metadata;
        return null;
    }
    
    @Override
    public void release() {
        if(database != null)database.close();
    }
    
    @Override
    public void onTileData(byte[] data, int col, int row, int zoom) {
        if(data == null) return;
        SQLiteDatabase db = database;
        // Both checks return without writing, so nothing is stored through a closed or read-only
        // database.
        if(!db.isOpen() || db.isReadOnly()) return;
        
        StringBuilder sb = new StringBuilder(20);
        sb.append("map_");
        sb.append(zoom);
        String tableName = sb.toString();
        
        // Table names come from the int zoom, such as map_12, and a table is created on its first
        // write with col and row as the primary key.
        boolean flag = CommonUtils.hasTable(db, tableName);
        if(false == flag){
            StringBuilder sql = new StringBuilder("create table if not exists [");
            sql.append(tableName);
            sql.append("](col long, row long,data blob,");
            sql.append("primary key(col, row))");
            db.execSQL(sql.toString());
        }
        ContentValues cv = new ContentValues();
        cv.put("col", col);
        cv.put("row", row);
        cv.put("data", data);
        // replace overwrites any earlier tile at the same col and row instead of failing on the
        // key.
        db.replace(tableName, null, cv);
    }
    
    /**
     * Returns null when metadata rules out the zoom, the table is missing, no row matches, the
     * blob is empty or cannot be decoded, or any exception occurs. With minLevel 3 and maxLevel
     * 12, zoom 13 returns before any query.
     */
    protected Bitmap readTile(int col, int row, int zoom) {
        
        if(metadata != null){
            if(zoom < metadata.getMinLevel() || zoom > metadata.getMaxLevel()) return null;
        }
        
        Cursor cur = null;
        
        Bitmap bitmap = null;
        
        StringBuilder sb = new StringBuilder(20);
        StringBuilder sql = new StringBuilder(100);
        
        try {
            sb.append("map_");
            sb.append(zoom);
            String tableName = sb.toString();
            
            boolean flag = CommonUtils.hasTable(database, tableName);
            if(false == flag ) return null;
            
            sql.append("select data from ");
            sql.append(tableName);
            sql.append(" where col=");
            sql.append(col);
            sql.append(" and row=");
            sql.append(row);
            
            cur = database.rawQuery(sql.toString(), null);
            if(cur == null) return null;
            if(cur.moveToFirst()){
                int index = cur.getColumnIndex("data");
                if(index == -1) return null;
                
                byte[] imageByte = cur.getBlob(index);
                if(imageByte != null && imageByte.length > 0){
                    bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                    return bitmap;
                }
            }
        }
        catch (Exception e) {
            if(MapViewHelper.debugEnabled) e.printStackTrace();
            return null;
        }
        finally{
            try{
                // The cursor is closed on every path, including the early returns inside try;
                // errors from close are ignored.
                if(cur != null) cur.close();
            }
            catch (Exception e) {
            }
        }
        
        return bitmap;
    }

}
