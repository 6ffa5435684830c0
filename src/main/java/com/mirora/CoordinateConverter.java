/*
 * Converts latitude/longitude pairs between the WGS-84, GCJ-02 and BD-09 systems named by the
 * methods. The WGS-84 to GCJ-02 step adds an offset built from two polynomial-plus-sine series.
 * Each series takes the distance from longitude 105 and latitude 35, and the result is rescaled to
 * degrees using ellipsoid radii of curvature. The reverse step approximates the inverse by
 * reflecting the input about one forward application. The BD-09 steps shift the point and nudge
 * its polar radius and angle. bd09ToWgs84 chains BD-09 to GCJ-02 to WGS-84.
 */
package com.mirora;

public class CoordinateConverter {
    public static final String COORD_TYPE = "bd09ll";

    // Pi
    public static double PI = 3.1415926535897932384626;
    // Earth Radius
    public static double EARTH_RADIUS = 6378245.0;
    // Eccentricity Square
    public static double ECCENTRICITY_SQ = 0.00669342162296594323;

    /**
     * Returns null instead of a point when the input is outside the isOutOfChina box, so every
     * caller must check the result.
     */
    public static GeoPoint2 wgs84ToGcj02(double wgsLat, double wgsLng) {
        if (isOutOfChina(wgsLat, wgsLng)) {
            return null;
        }

        // Lat offset
        double dLat = transformLat(wgsLng - 105.0, wgsLat - 35.0);
        // Lng offset
        double dLng = transformLon(wgsLng - 105.0, wgsLat - 35.0);
        // to rad
        double radLat = wgsLat / 180.0 * PI;
        // Magic
        double magic = Math.sin(radLat);
        // magic becomes 1 - e²·sin²(lat); its square root and its 1.5 power give the
        // prime-vertical and meridian radii of curvature that turn the series offsets into
        // degrees.
        magic = 1 - ECCENTRICITY_SQ * magic * magic;
        // sqrt
        double sqrtMagic = Math.sqrt(magic);
        // Lat offset m
        dLat = (dLat * 180.0) / ((EARTH_RADIUS * (1 - ECCENTRICITY_SQ)) / (magic * sqrtMagic) * PI);
        // Lng offset m
        dLng = (dLng * 180.0) / (EARTH_RADIUS / sqrtMagic * Math.cos(radLat) * PI);

        return new GeoPoint2(wgsLat + dLat, wgsLng + dLng);
    }

    /**
     * One-step inverse: with f as the forward offset, it returns 2·gcj - f(gcj), which is close
     * only where the offset barely changes between the two points. For longitude 140,
     * applyGcjOffset returns the input, so the result is 2·140 - 140 = 140, unchanged.
     */
    public static GeoPoint2 gcj02ToWgs84(double gcjLat, double gcjLng) {
        GeoPoint2 tempPt = applyGcjOffset(gcjLat, gcjLng);
        double newLng = gcjLng * 2 - tempPt.longitude;
        double newLat = gcjLat * 2 - tempPt.latitude;
        return new GeoPoint2(newLat, newLng);
    }

    public static GeoPoint2 bd09ToGcj02(double bdLat, double bdLng) {
        double x = bdLng - 0.0065;
        double y = bdLat - 0.006;
        // Works in polar form about the origin, adding small latitude- and longitude-dependent
        // corrections to the radius and angle before converting back to Cartesian.
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * PI);
        double gcjLng = z * Math.cos(theta);
        double gcjLat = z * Math.sin(theta);
        return new GeoPoint2(gcjLat, gcjLng);
    }

    public static GeoPoint2 gcj02ToBd09(double gcjLat, double gcjLng) {
        // These additions are the inverse of the subtractions in bd09ToGcj02, and the constants
        // must match there.
        double x = gcjLng;
        double y = gcjLat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * PI);
        double bdLng = z * Math.cos(theta) + 0.0065;
        double bdLat = z * Math.sin(theta) + 0.006;
        return new GeoPoint2(bdLat, bdLng);
    }

    /**
     * Has no box check of its own: the BD-09 step applies everywhere, and the GCJ step leaves
     * points outside the box unchanged.
     */
    public static GeoPoint2 bd09ToWgs84(double bdLat, double bdLng) {
        GeoPoint2 gcjPt = bd09ToGcj02(bdLat, bdLng);
        GeoPoint2 txGcjPt = gcj02ToWgs84(gcjPt.latitude, gcjPt.longitude);
        return txGcjPt;
    }

    public static boolean isOutOfChina(double lat, double lng) {
        // The comparisons are strict, so a point exactly on an edge, such as longitude 72.004,
        // counts as inside.
        return ((lng < 72.004) || (lng > 137.8347))
                || ((lat < 0.8293) || (lat > 55.8271));
    }

    // private methods
    private static GeoPoint2 applyGcjOffset(double wgsLat, double wgsLng) {
        // Unlike wgs84ToGcj02, this returns the input unchanged outside the box, never null;
        // gcj02ToWgs84 depends on that to dereference the result.
        if (isOutOfChina(wgsLat, wgsLng)) {
            return new GeoPoint2(wgsLat, wgsLng);
        }

        // Lat offset
        double dLat = transformLat(wgsLng - 105.0, wgsLat - 35.0);
        // Lng offset
        double dLng = transformLon(wgsLng - 105.0, wgsLat - 35.0);
        // to rad
        double radLat = wgsLat / 180.0 * PI;
        // Magic
        double magic = Math.sin(radLat);
        magic = 1 - ECCENTRICITY_SQ * magic * magic;
        // sqrt
        double sqrtMagic = Math.sqrt(magic);
        // Lat offset m
        dLat = (dLat * 180.0) / ((EARTH_RADIUS * (1 - ECCENTRICITY_SQ)) / (magic * sqrtMagic) * PI);
        // Lng offset m
        dLng = (dLng * 180.0) / (EARTH_RADIUS / sqrtMagic * Math.cos(radLat) * PI);

        return new GeoPoint2(wgsLat + dLat, wgsLng + dLng);
    }

    /**
     * x and y are longitude minus 105 and latitude minus 35. At (105, 35) all sine terms vanish,
     * so this returns -100 and transformLon returns 300, both before the scaling in the callers.
     */
    private static double transformLat(double x, double y) {
        double Lat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        Lat += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        Lat += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        Lat += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return Lat;
    }

    private static double transformLon(double x, double y) {
        double Lng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        Lng += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        Lng += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        Lng += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return Lng;
    }
}
