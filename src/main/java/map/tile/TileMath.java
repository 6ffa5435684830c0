/*
 * Shared coordinate math for the tile providers, which extend this abstract class as
 * MapLayout.TileRenderer implementations. Positions are pixel offsets from the equator and prime
 * meridian, scaled by the radians per pixel from resolutionAt. withHost applies an optional
 * server-host override.
 */
package map.tile;

import com.mirora.MapLayout;

public abstract class TileMath implements MapLayout.TileRenderer {

    protected static final int tileSize = 256;

    public static final double earthRadius = 6.371E06;

    /** host:port of the raster tile services; null keeps each provider's own address. */
    public static String serverHost = System.getProperty("map.tile.host");

    static String withHost(String url) {
        return serverHost == null ? url : url.replaceFirst("//[^/?]+", "//" + serverHost);
    }

    /**
     * At zoom 0 this is 2 pi / 256, about 0.0245.
     */
    public static double resolutionAt(int tileSize, float zoom) {
        return 2 * Math.PI / (tileSize * Math.pow(2, zoom));
    }

    public static double toDegrees(double k, double pi) {
        return k * pi * 180 / Math.PI;
    }

    /**
     * Inverse Mercator: y 0 gives latitude 0, and y 256 at zoom 1 gives about 85.05 degrees.
     */
    public static double yToLatitude(double y, double mercatorY) {
        return gudermannian(Math.pow(Math.E, -y * mercatorY)) * 180 / Math.PI;
    }

    private static double gudermannian(double y) {
        return (Math.PI / 2) - 2 * Math.atan(y);
    }

    /**
     * Computes atanh(sin lat), written as a log, then divides by radians per pixel. Throws at
     * exactly plus or minus 90, or when either result is infinite.
     */
    public static double latitudeToMercatorY(double lat, double resolution) throws Exception {
        if (lat == 90 || lat == -90) {
            throw new Exception("INVALID_LATITUDE_90");
        }
        double s = Math.sin(lat * StrictMath.PI / 180.0);
        double mercatorY = Math.log((1 + s) / (1 - s)) / 2.0;
        if (Double.isInfinite(mercatorY) || Double.isInfinite(mercatorY / resolution)) {
            throw new Exception("INVALID_MERCATOR_Y_INFINITY");
        }
        return mercatorY / resolution;
    }

    /**
     * At zoom 0, longitude 180 maps to 128 pixels.
     */
    public static double longitudeToMercatorX(double lon, double resolution) {
        return (lon / 180.0) * Math.PI / resolution;
    }

    public static String mercatorCoordinate(double lon, double lat, float zoom) throws Exception {
        double resoSequence = resolutionAt(tileSize, zoom);
        double latitudeToMercatorY = TileMath.latitudeToMercatorY(lat, resoSequence);
        double longitudeToMercatorX = longitudeToMercatorX(lon, resoSequence);
        return longitudeToMercatorX + "," + latitudeToMercatorY;
    }

    /**
     * Flooring sends negative offsets down, so mercatorX 300.4 and mercatorY -5 give tile 1,-1; a
     * rounded y outside the int range throws.
     */
    public static String tileKey(double mercatorX, double mercatorY, int zoomLevel) throws Exception {
        final long x = Math.round(mercatorX);
        final long y = Math.round(mercatorY);
        if ((y > Integer.MAX_VALUE) || (y < Integer.MIN_VALUE)) {
            throw new Exception("INVALID_MERCATOR_Y_INFINITY");
        }
        final int tileX = (int) Math.floor(x / (double) tileSize);
        final int tileY = (int) Math.floor(y / (double) tileSize);
        return tileX + "," + tileY + "," + zoomLevel;
    }

    @Override
    public void release() {
    }

    @Override
    public void onTileData(byte[] data, int x, int y, int z) {

    }
}
