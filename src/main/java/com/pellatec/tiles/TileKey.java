/*
 * Identifies a map tile by column, row and level; equality and hashing use all three fields, and
 * copy and clone both return a new key with the same values.
 */
package com.pellatec.tiles;

public class TileKey
{
  public int column = 0;
  
  public int row = 0;
  
  public int level = 0;
  
  public TileKey(int column, int row, int level)
  {
    this.column = column;
    this.row = row;
    this.level = level;
  }
  
  public boolean equals(Object object)
  {
    if (object instanceof TileKey) {
      TileKey other = (TileKey)object;
      return (this.column == other.column) && (this.row == other.row) && (this.level == other.level);
    }
    return false;
  }
  
  public TileKey copy()
  {
    return new TileKey(this.column, this.row, this.level);
  }
  
  public int hashCode()
  {
    // Combines the fields with multiplier 29, e.g. column 1, row 2, level 3 gives 29*(29*88+2)+3 =
    // 74069.
    return 29 * (29 * (29 * 3 + this.column) + this.row) + this.level;
  }
  
  public String toString()
  {
    return this.column + "_" + this.row + "_" + this.level;
  }
  
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return copy();
  }
}
