/*
 * Holds descriptive data about a tile database: names, zoom range, extent, time and version
 * strings, srid and file size. fromDatabase fills a new instance from the first row of the
 * meta_info table and then reads the size of the database file. The rest is plain getters and
 * setters. SqliteTileSource uses the zoom range to reject reads outside it.
 */
package com.zaltetia.android.maps.v3.layers.tiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.util.CommonUtils;

import java.io.File;

public class TileMetadata {
    
    private String name = null;
    private String displayName = null;
    /**
     * These defaults apply only to instances built directly, since fromDatabase sets every field.
     */
    private int minLevel = 0;
    private int maxLevel = 20;
    /**
     * Float literals are widened to double; these whole numbers are exact either way.
     */
    private double xmin = -180.0f;
    private double ymin = -90.0f;
    private double xmax = 180.0f;
    private double ymax = 90.0f;
    private long fileSize = 0;
    private String time = null;
    private String version = null;
    private int srid = 4326;
    
    /**
     * Returns null unless meta_info exists, has at least one row and contains all eleven columns,
     * checked in order. One missing column discards the whole object rather than keeping defaults.
     * Only the first row is read, and any exception also gives null, printed only in debug mode.
     */
    public static TileMetadata fromDatabase(SQLiteDatabase database){
        TileMetadata metadata = null;
        Cursor cur = null;
        try{
            if(false == CommonUtils.hasTable(database, "meta_info"))  return null;
            cur = database.rawQuery("select * from [meta_info]", null);
            if(!cur.moveToFirst()) return null;
            metadata = new TileMetadata();
            int index = cur.getColumnIndex("name");
            if(index == -1) return null;
            String str = cur.getString(index);
            metadata.setName(str);
            
            index = cur.getColumnIndex("displayName");
            if(index == -1) return null;
            str = cur.getString(index);
            metadata.setDisplayName(str);
            
            index = cur.getColumnIndex("minLevel");
            if(index == -1) return null;
            int level = cur.getInt(index);
            metadata.setMinLevel(level);
            
            index = cur.getColumnIndex("maxLevel");
            if(index == -1) return null;
            level = cur.getInt(index);
            metadata.setMaxLevel(level);
            
            index = cur.getColumnIndex("xmin");
            if(index == -1) return null;
            double value = cur.getDouble(index);
            metadata.setXmin(value);
            
            index = cur.getColumnIndex("ymin");
            if(index == -1) return null;
            value = cur.getDouble(index);
            metadata.setYmin(value);
            
            index = cur.getColumnIndex("xmax");
            if(index == -1) return null;
            value = cur.getDouble(index);
            metadata.setXmax(value);
            
            index = cur.getColumnIndex("ymax");
            if(index == -1) return null;
            value = cur.getDouble(index);
            metadata.setYmax(value);
            
            index = cur.getColumnIndex("time");
            if(index == -1) return null;
            str = cur.getString(index);
            metadata.setTime(str);
            
            index = cur.getColumnIndex("version");
            if(index == -1) return null;
            str = cur.getString(index);
            metadata.setVersion(str);
            
            index = cur.getColumnIndex("srid");
            if(index == -1) return null;
            level = cur.getInt(index);
            metadata.setSrid(level);
            
            // The size is read once here and is not updated by later writes through
            // SqliteTileSource.onTileData; File.length gives 0 if the path does not exist.
            File f = new File(database.getPath());
            metadata.setFileSize(f.length());
            
        }
        catch (Exception e) {
            if(MapViewHelper.debugEnabled) e.printStackTrace();
            return null;
        }
        finally{
            // Runs on the early returns too, so the cursor is closed whether or not the row was
            // complete.
            if(cur != null) cur.close();
            cur = null;
        }
        return metadata;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getMinLevel() {
        return minLevel;
    }

    /**
     * No check against maxLevel: if minLevel exceeds maxLevel, SqliteTileSource.readTile rejects
     * every zoom.
     */
    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * The range is inclusive: readTile accepts a zoom equal to maxLevel.
     */
    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public double getXmin() {
        return xmin;
    }

    public void setXmin(double xmin) {
        this.xmin = xmin;
    }

    public double getYmin() {
        return ymin;
    }

    public void setYmin(double ymin) {
        this.ymin = ymin;
    }

    public double getXmax() {
        return xmax;
    }

    public void setXmax(double xmax) {
        this.xmax = xmax;
    }

    public double getYmax() {
        return ymax;
    }

    public void setYmax(double ymax) {
        this.ymax = ymax;
    }

    /**
     * Size in bytes, as File.length reports it.
     */
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Kept as the raw string from meta_info; nothing here parses it.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getSrid() {
        return srid;
    }

    public void setSrid(int srid) {
        this.srid = srid;
    }

}
