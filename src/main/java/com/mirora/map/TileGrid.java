/*
 * Spatial hash for integer rectangles. The width×height plane is split into square cells of side
 * 2^shift, and each inserted rectangle is stored in every cell it covers, so overlap queries test
 * only rectangles that share a cell with the query. Cells form a flat row-major list indexed
 * row*columns+col. The constructor and resize size that list, clear2 empties it between passes,
 * and insert fills it for findOverlap and hasOverlap. The remaining methods test against width and
 * height, not against cells.
 */
package com.mirora.map;

import com.mirora.PointF2;

import java.util.ArrayList;
import java.util.List;

/**
 * 将平面划分为边长为 2^shift 的格子，按格子索引矩形以便快速检测重叠。
 */
public class TileGrid {
    public int columns;
    public int rows;
    public int width;
    public int height;
    public int cellCount;
    public List<List<IntBounds>> cells;
    public int shift;

    public TileGrid(int width, int height, int shift) {
        this.width = width;
        this.height = height;
        this.shift = shift;
        // Counts round up, so a partial edge cell still gets its own slot: width 100 with shift 5
        // gives 100>>5 = 3, plus one for the 4-pixel remainder, for 4 columns.
        int size = 1 << shift;
        columns = width >> shift;
        if ((width & (size - 1)) != 0) {
            columns++;
        }
        rows = height >> shift;
        if ((height & (size - 1)) != 0) {
            rows++;
        }
        cellCount = columns * rows;
        cells = new ArrayList<List<IntBounds>>(cellCount);
        for (int i = 0; i < cellCount; i++)
            cells.add(new ArrayList<IntBounds>());
    }

    public void resize(int width, int height) {
        // If the size is unchanged, every stored rectangle is kept; any real resize discards them
        // all.
        if (width == this.width && height == this.height)
            return;

        // The lists are emptied while cellCount still matches the old list, before the fields
        // change.
        clear2();

        this.width = width;
        this.height = height;

        columns = width >> shift;
        if ((width & ((1 << shift) - 1)) != 0) {
            columns++;
        }
        rows = height >> shift;
        if ((height & ((1 << shift) - 1)) != 0) {
            rows++;
        }

        cellCount = columns * rows;
        cells = new ArrayList<List<IntBounds>>(cellCount);
        for (int i = 0; i < cellCount; i++)
            cells.add(new ArrayList<IntBounds>());
    }

    /**
     * Drops every inserted rectangle but keeps the lists and dimensions, so the grid can be
     * refilled without reallocating.
     */
    public void clear2() {
        for (int i = 0; i < cellCount; i++)
            cells.get(i).clear();
    }

    /**
     * 将矩形加入其覆盖的所有格子
     */
    public void insert(IntBounds bounds) {
        // The range is clamped. A negative min starts at cell 0 and a max past the grid stops at
        // the last column or row. A rectangle lying wholly off any side gives an empty range and
        // is stored nowhere.
        int columnStart = bounds.minX > 0 ? (bounds.minX >> shift) : 0;
        int columnStop = bounds.maxX >> shift;
        columnStop = columnStop < columns ? columnStop : columns - 1;

        int rowStart = bounds.minY > 0 ? (bounds.minY >> shift) : 0;
        int rowStop = bounds.maxY >> shift;
        rowStop = rowStop < this.rows ? rowStop : this.rows - 1;
        // offset starts one row early because the loop adds columns before each use: with 4
        // columns and rowStart 2 it goes 4, then 8, which is cell (2, 0).
        int offset = (rowStart - 1) * this.columns;
        for (int row = rowStart; row <= rowStop; row++) {
            offset += this.columns;
            // Edges are inclusive, so with shift 5 a maxX of 32 also lands in column 1.
            for (int col = columnStart; col <= columnStop; col++)
                cells.get((offset + col)).add(bounds);
        }
    }

    /**
     * 返回第一个与之重叠的已加入矩形，没有则返回null
     */
    public IntBounds findOverlap(IntBounds bounds) {
        // Scans the same clamped cells row by row and returns the first stored rectangle whose
        // inclusive bounds intersect the query. Shared edges count as overlap, and a rectangle
        // held in several cells may be tested repeatedly.
        int columnStart = bounds.minX > 0 ? (bounds.minX >> shift) : 0;
        int columnStop = bounds.maxX >> shift;
        columnStop = columnStop < columns ? columnStop : columns - 1;

        int rowStart = bounds.minY > 0 ? (bounds.minY >> shift) : 0;
        int rowStop = bounds.maxY >> shift;
        rowStop = rowStop < this.rows ? rowStop : this.rows - 1;
        int offset = (rowStart - 1) * this.columns;
        for (int row = rowStart; row <= rowStop; row++) {
            offset += this.columns;
            for (int col = columnStart; col <= columnStop; col++) {
                List<IntBounds> test = cells.get((offset + col));
                int count = test.size();
                for (int i = 0; i < count; i++) {
                    IntBounds ret = null;
                    ret = test.get(i);
                    if (bounds.minX <= ret.maxX && bounds.maxX >= ret.minX && bounds.minY <= ret.maxY
                            && bounds.maxY >= ret.minY)
                        return ret;
                }

            }
        }
        return null;
    }

    public boolean hasOverlap(IntBounds bounds) {
        int columnStart = bounds.minX > 0 ? (bounds.minX >> shift) : 0;
        int columnStop = bounds.maxX >> shift;
        columnStop = columnStop < columns ? columnStop : columns - 1;

        int rowStart = bounds.minY > 0 ? (bounds.minY >> shift) : 0;
        int rowStop = bounds.maxY >> shift;
        rowStop = rowStop < this.rows ? rowStop : this.rows - 1;
        int offset = (rowStart - 1) * this.columns;
        for (int row = rowStart; row <= rowStop; row++) {
            offset += this.columns;
            for (int col = columnStart; col <= columnStop; col++) {
                List<IntBounds> test = cells.get((offset + col));
                int count = test.size();
                for (int i = 0; i < count; i++) {
                    IntBounds ret = null;
                    ret = test.get(i);
                    if (bounds.minX <= ret.maxX && bounds.maxX >= ret.minX && bounds.minY <= ret.maxY
                            && bounds.maxY >= ret.minY)
                        return true;
                }

            }
        }
        return false;
    }

    /**
     * max edges are inclusive, so maxX may be at most width - 1.
     */
    public boolean isInBounds(IntBounds bounds) {
        if ((bounds.minX >= 0) && (bounds.maxX < width) && (bounds.minY >= 0) && (bounds.maxY < height))
            return true;
        else
            return false;
    }

    /**
     * Half-open test with x in [0, width) and y in [0, height); the float overload below behaves
     * the same.
     */
    public boolean containsPoint(PointF2 str) {
        if (str.x < 0f || str.x >= width || str.y < 0f || str.y >= height)
            return false;
        else
            return true;
    }

    public boolean containsPoint(float x, float y) {
        if (x < 0f || x >= width || y < 0f || y >= height)
            return false;
        else
            return true;
    }

    /**
     * True only when the rectangle misses the grid entirely; one that is partly inside is neither
     * outside nor in bounds.
     */
    public boolean isOutside(IntBounds bounds) {
        if (bounds.maxX < 0 || bounds.minX >= width || bounds.maxY < 0 || bounds.minY >= height)
            return true;
        else
            return false;
    }
}
