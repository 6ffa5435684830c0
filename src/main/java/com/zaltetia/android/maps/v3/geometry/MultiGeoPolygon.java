/*
 * Collection built from polygons that always reports dimension 2 and equals only another
 * MultiGeoPolygon whose polygons match in the same order.
 */
package com.zaltetia.android.maps.v3.geometry;

public class MultiGeoPolygon extends GeometryCollection {
    private static final long serialVersionUID = 1L;
    public MultiGeoPolygon(GeoPolygon[] polygons) {
        super(polygons);
    }
    public int getDimension() {
        return 2;
    }
    public String getGeometryType() {
        return "MultiGeoPolygon";
    }
    public boolean equals(Geometry geom, double tolerance) { 
        if (!hasSameClass(geom))
          return false;
        
        return super.equals(geom, tolerance);
      }
}
