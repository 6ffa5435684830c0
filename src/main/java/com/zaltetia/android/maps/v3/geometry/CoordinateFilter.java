package com.zaltetia.android.maps.v3.geometry;

/**
 * Geometries call filter once per coordinate they hold; the filter may change the coordinate in
 * place.
 */
public interface CoordinateFilter {
  /**
   * Performs an operation on a coordinate.
   *
   * @param coord a <code>Coordinate</code> to which the filter 
   * is applied.
   */
  void filter(Coordinate coord);
}
