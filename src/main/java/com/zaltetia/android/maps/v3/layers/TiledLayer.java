package com.zaltetia.android.maps.v3.layers;

/**
 * TiledLayer is an abstract class extends the {@linkplain Layer} class capable of showing tiled
 * map images.
 */

public abstract class TiledLayer extends Layer {

  private TileInfo tileInfo = null; // TileInfo of the server map service

  /**
   * Constructs a TiledLayer object with the given path.
   * 
   * @param path the resource path of the server map service
   */
  public TiledLayer(String path) {
    super(path);

  }

  /**
   * Gets tileInfo of the server map service. This method is used for getting the level of detail
   * information while drawing the tile map.
   * 
   * @return tileInfo of the server map service
   * @see TileInfo
   */
  public TileInfo getTileInfo() {
    return tileInfo;
  }

  protected void setTileInfo(TileInfo tileInfo) {
    this.tileInfo = tileInfo;
  }

  /**
   * TileInfo contains the information about the levels and resolutions of a tiled layer.
   * 
   * @see TiledLayer#getTileInfo()
   */
  public static class TileInfo {

    /**
     * The x-coordinate of the the starting/origin point (upper left) to the map tiling scheme.
     */
    private double originX = 0;

    /**
     * The y-coordinate of the the starting/origin point (upper left) to the map tiling scheme.
     */
    private double originY = 0;

    /**
     * The level of detail information of the tiling plan.
     */
    private int levels = 0; // level of detail of the tile map.

    /**
     * The dpi of the tiling plan.
     */
    private int dpi = 0;

    /**
     * The number of pixels of tile width.
     */
    private int tileWidth = 0;

    /**
     * The number of pixels of tile height.
     */
    private int tileHeight = 0;

    /**
     * The array of all levels' map scale.
     */
    private double[] scales = null;

    /**
     * The array of all levels's map resolution.
     */
    private double[] resolutions = null;

    /**
     * The arrays are stored as given, not copied, so later changes to them show through the
     * getters. levels is not checked against the array lengths.
     */
    public TileInfo(double originX, double originY, double[] scales, double[] resolutions,
        int levels, int dpi, int tileWidth, int tileHeight) {
      this.originX = originX;
      this.originY = originY;
      this.levels = levels;
      this.dpi = dpi;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      this.scales = scales;
      this.resolutions = resolutions;
    }

    /**
     * Get the x-coordinate of the starting/origin point (upper left) used by the map tiling scheme.
     * 
     * @return the x-coordinate of the starting/origin point (upper left) used by the map tiling.
     */
    public double getOriginx() {
      return originX;
    }

    /**
     * Get the y-coordinate of the starting/origin point (upper left) used by the map tiling scheme.
     * 
     * @return the y-coordinate of the starting/origin point (upper left) used by the map tiling.
     */
    public double getOriginy() {
      return originY;
    }

    /**
     * Get the level of detail information of the tiling plan.
     * 
     * @return the level of detail of the tiling plan
     */
    public int getLevels() {
      return levels;
    }

    /**
     * Get the dpi of the tiling plan.
     * 
     * @return the dpi of the tiling plan
     */
    public int getDpi() {
      return dpi;
    }

    /**
     * Get the number of pixels of tile width in the tiling plan.
     * 
     * @return the number of pixels of tile width in the tiling plan.
     */
    public int getTileWidth() {
      return tileWidth;
    }

    /**
     * Get the number of pixels of tile height in the tiling plan.
     * 
     * @return the number of pixels of tile height in the tiling plan.
     */
    public int getTileHeight() {
      return tileHeight;
    }

    /**
     * Get all the level's map scales in the tiling plan.
     * 
     * @return the array of all level's map scale in the tiling plan.
     */
    public double[] getScale() {
      return scales;
    }

    /**
     * Get the level's scale at the index (If the given index is bound).
     * 
     * @param index the level of detail of the tiling plan
     * @return the level's scale at the index (If the given index is bound).
     */
    public double getScale(int index) {
      // An index at or past the end, or a null array, gives NaN. For example, with three scales,
      // getScale(3) is NaN.
      if (scales != null && index < scales.length) {
        return scales[index];
      } else {
        return Double.NaN;
      }
    }

    /**
     * Get all the level's resolutions in the tiling plan.
     * 
     * @return the array of all level's map resolutions in the tiling plan.
     */
    public double[] getResolution() {
      return resolutions;
    }

    /**
     * Get the level's resolution at the index (If the given index is bound).
     * 
     * @param index the level of detail of the tiling plan
     * @return the level's resolution at the index (If the given index is bound).
     */
    public double getResolution(int index) {
      // This uses the same bounds rule as getScale(int): an index at or past the end, or a null
      // array, gives NaN.
      if (resolutions != null && index < resolutions.length) {
        return resolutions[index];
      } else {
        return Double.NaN;
      }
    }

  }

}
