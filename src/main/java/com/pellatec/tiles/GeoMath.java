package com.pellatec.tiles;

import android.graphics.Rect;

import com.b.a.tile.MapState;
import com.mapengine.MapConstants;
import com.mapengine.core.error.LoadException;
import com.mirora.Owner;
import com.mirora.PointF2;
import com.mirora.map.GeoPoint2;
import com.mirora.support.XYInteger;
import com.pellatec.units.Distance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Web Mercator on the engine's world pixels: at zoom z the world is TILE_SIZE*2^z pixels square,
 * centred on latitude 0 / longitude 0, x grows east and y grows north. Tile (column, row) covers
 * [column*TILE_SIZE, (column+1)*TILE_SIZE) in x and likewise in y, so columns run -2^(z-1)..2^(z-1)-1.
 */
public final class GeoMath {

    /** World max y (half the world height) per zoom 0..20. */
    public static final double[] MAX_Y = new double[21];
    /**
     * Equator length in metres of a sphere with radius 6378137 m, about 40075017 m.
     */
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;

    static {
        init();
    }

    private GeoMath() {
    }

    /** Fills MAX_Y for the current TILE_SIZE, which DisplayInfo may change after start-up. */
    public static void init() {
        for (int z = 0; z < MAX_Y.length; z++) {
            // With TILE_SIZE 256, MAX_Y[0] is 128 and MAX_Y[1] is 256. MAX_Y keeps its old values
            // until init runs again after TILE_SIZE changes.
            MAX_Y[z] = getScale(MapConstants.TILE_SIZE, z) / 2;
        }
    }

    /** Size of the world in pixels at zoom when it is size pixels at zoom 0. */
    public static double getScale(double size, float zoom) {
        return size * Math.pow(2, zoom);
    }

    public static double toLongitude(double x, double scale) {
        // x / scale is a fraction of the world width, so x = scale / 2 gives 180 degrees.
        return x / scale * 360;
    }

    public static double toLatitude(double y, double scale) {
        // Inverse of toWorld's y: y = scale / 2 gives atan(sinh(pi)), about 85.05 degrees, the
        // Mercator edge.
        return Math.toDegrees(Math.atan(Math.sinh(y / scale * 2 * Math.PI)));
    }

    public static Owner toWorld(GeoPoint2 geo, float zoom) throws LoadException {
        // The negated test also rejects NaN. At plus or minus 90 the log below would be infinite.
        if (!(Math.abs(geo.latitude) < 90)) {
            throw new LoadException("invalid latitude: " + geo.latitude);
        }
        double size = getScale(MapConstants.TILE_SIZE, zoom);
        double s = Math.sin(Math.toRadians(geo.latitude));
        // This equals ln(tan(pi/4 + lat/2)) / (2 pi) * size, so latitude 0 gives y 0 and about
        // 85.05 degrees gives size / 2.
        return new Owner(geo.longitude / 360 * size, Math.log((1 + s) / (1 - s)) / (4 * Math.PI) * size);
    }

    /**
     * toPixel, project, toOwner, projectPoint and rotatePoint all return toWorld's point
     * unchanged.
     */
    public static Owner toPixel(GeoPoint2 geo, float zoom) throws LoadException {
        return toWorld(geo, zoom);
    }

    public static Owner project(GeoPoint2 geo, float zoom) throws LoadException {
        return toWorld(geo, zoom);
    }

    public static Owner toOwner(GeoPoint2 geo, float zoom) throws LoadException {
        return toWorld(geo, zoom);
    }

    public static Owner projectPoint(GeoPoint2 geo, float zoom) throws LoadException {
        return toWorld(geo, zoom);
    }

    /** The world point of geo, which MapView2.toScreenPoint turns and tilts onto the screen. */
    public static Owner rotatePoint(GeoPoint2 geo, float zoom) throws LoadException {
        return toWorld(geo, zoom);
    }

    /** GeoPoint2 wraps the longitude into [-180, 180), so points past the antimeridian come back. */
    public static GeoPoint2 toGeo(Owner world, float zoom) {
        double size = getScale(MapConstants.TILE_SIZE, zoom);
        return new GeoPoint2(toLatitude(world.y, size), toLongitude(world.x, size));
    }

    public static GeoPoint2 toGeoPoint(Owner world, float zoom) {
        return toGeo(world, zoom);
    }

    /** The view state centred on world: origin tile, its centre's screen offset, and meters per tile. */
    public static MapState toState(Owner world, int zoom) {
        int t = MapConstants.TILE_SIZE;
        // floor rather than a cast keeps negative coordinates in the right tile: x = -10 with t =
        // 256 is column -1, not 0.
        TileKey tile = new TileKey((int) Math.floor(world.x / t), (int) Math.floor(world.y / t), zoom);
        MapState state = new MapState();
        state.info = new Owner(world.x, world.y);
        state.anchorPoint = tile;
        // screen y grows downward, world y upward
        state.setCenter(new PointF2((float) ((tile.column + 0.5) * t - world.x), (float) (world.y - (tile.row + 0.5) * t)));
        double lat = toLatitude(world.y, getScale(t, zoom));
        // The width of one tile in metres at this latitude: about 20037508 m at zoom 1 on the
        // equator, and half that at latitude 60.
        state.setMode(new Distance(EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(lat)) / Math.pow(2, zoom), Distance.Unit.M));
        return state;
    }

    /** Tile column wrapped into -2^(zoom-1)..2^(zoom-1)-1. */
    public static int wrapX(int column, int zoom) {
        int n = 1 << zoom;
        // floorMod also wraps negatives: at zoom 2 (n = 4), column 2 becomes -2 and column -3
        // becomes 1. At zoom 0, n / 2 is 0, so every column becomes 0.
        return Math.floorMod(column + n / 2, n) - n / 2;
    }

    /** World x wrapped into [-size/2, size/2). */
    public static double wrapX(double x, int zoom) {
        double size = getScale(MapConstants.TILE_SIZE, zoom);
        // At zoom 1 with TILE_SIZE 256 the size is 512, so x = 256 wraps to -256 and x = -256
        // stays.
        return x - Math.floor((x + size / 2) / size) * size;
    }

    /** Within one world size of the centre on both axes (NaN is not); y is clamped to MAX_Y by the callers. */
    public static boolean isInBounds(Owner world, int zoom) {
        double size = getScale(MapConstants.TILE_SIZE, zoom);
        // NaN fails both comparisons, so such a point is out of bounds.
        return Math.abs(world.x) <= size && Math.abs(world.y) <= size;
    }

    public static XYInteger pixelToTile(Owner world) {
        int t = MapConstants.TILE_SIZE;
        return new XYInteger((int) Math.floor(world.x / t), (int) Math.floor(world.y / t));
    }

    /** Tiles at zoom within radius pixels of world (a point at that zoom), columns wrapped. */
    public static ArrayList<TileKey> queryTiles(Owner world, int zoom, double radius) {
        int t = MapConstants.TILE_SIZE;
        ArrayList<TileKey> tiles = new ArrayList<TileKey>();
        // Rows are neither wrapped nor clamped, only columns. A radius wider than the world lists
        // the same wrapped column more than once.
        for (int y = (int) Math.floor((world.y - radius) / t); y <= (int) Math.floor((world.y + radius) / t); y++) {
            for (int x = (int) Math.floor((world.x - radius) / t); x <= (int) Math.floor((world.x + radius) / t); x++) {
                tiles.add(new TileKey(wrapX(x, zoom), y, zoom));
            }
        }
        return tiles;
    }

    /** The tiles at zoom that cover the area of tile key (its children, or its one ancestor). */
    public static List<TileKey> getTiles(TileKey key, int zoom) {
        int[] r = span(key, zoom);
        List<TileKey> tiles = new ArrayList<TileKey>();
        for (int y = r[1]; y <= r[3]; y++) {
            for (int x = r[0]; x <= r[2]; x++) {
                tiles.add(new TileKey(x, y, zoom));
            }
        }
        return tiles;
    }

    /** True when every tile at zoom that overlaps key inside minX..maxX, minY..maxY is in drawn. */
    public static boolean isCovered(TileKey key, int minX, int minY, int maxX, int maxY, int zoom, HashSet<TileKey> drawn) {
        int[] r = span(key, zoom);
        for (int y = Math.max(r[1], minY); y <= Math.min(r[3], maxY); y++) {
            for (int x = Math.max(r[0], minX); x <= Math.min(r[2], maxX); x++) {
                // Columns are wrapped to match the keys queryTiles produces; rows are used as they
                // are.
                if (!drawn.contains(new TileKey(wrapX(x, zoom), y, zoom))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** {minColumn, minRow, maxColumn, maxRow} of key's area at zoom. */
    private static int[] span(TileKey key, int zoom) {
        // Going down d levels, level 1 column 1 spans columns 4..7 at level 3. Going up, the
        // arithmetic shift floors negatives, so column -1 stays -1.
        int d = zoom - key.level;
        if (d < 0) {
            return new int[] {key.column >> -d, key.row >> -d, key.column >> -d, key.row >> -d};
        }
        return new int[] {key.column << d, key.row << d, ((key.column + 1) << d) - 1, ((key.row + 1) << d) - 1};
    }

    public static int nextPowerOfTwo(double value) {
        int n = 1;
        // Values of 1 or less and NaN give 1; 300 gives 512; an exact power of two returns itself.
        while (n < value) {
            n <<= 1;
        }
        return n;
    }

    /**
     * The largest zoom at which all points, centred on center (or on their bounds when null), fit a
     * width x height view inside the padding insets; clamped to MIN_ZOOM..MAX_ZOOM.
     */
    public static int computeZoom(int width, int height, Rect padding, ArrayList<GeoPoint2> points, GeoPoint2 center) throws LoadException {
        ArrayList<Owner> world = new ArrayList<Owner>();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (GeoPoint2 p : points) {
            // Points are projected at zoom 0, so scale is the factor 2^zoom that fits them, and
            // the zoom is its floored base-2 log.
            Owner w = toWorld(p, 0);
            world.add(w);
            minX = Math.min(minX, w.x);
            maxX = Math.max(maxX, w.x);
            minY = Math.min(minY, w.y);
            maxY = Math.max(maxY, w.y);
        }
        Owner c = center != null ? toWorld(center, 0) : new Owner((minX + maxX) / 2, (minY + maxY) / 2);
        // Scale stays infinite when the list is empty or every point is the centre. The log is
        // then infinite, the cast gives Integer.MAX_VALUE, and the result clamps to MAX_ZOOM.
        double scale = Double.POSITIVE_INFINITY;
        for (Owner w : world) {
            double dx = w.x - c.x;
            double dy = c.y - w.y; // screen y grows downward
            if (dx != 0) {
                // Example: width 1080, no padding, dx 10 gives 540 / 10 = 54, about 2^5.75, so
                // zoom 5.
                scale = Math.min(scale, (dx > 0 ? width / 2.0 - padding.right : width / 2.0 - padding.left) / Math.abs(dx));
            }
            if (dy != 0) {
                scale = Math.min(scale, (dy > 0 ? height / 2.0 - padding.bottom : height / 2.0 - padding.top) / Math.abs(dy));
            }
        }
        // A scale of 0 or less, when padding takes the whole half view, would break the log, so
        // MIN_ZOOM is used instead.
        int zoom = scale > 0 ? (int) Math.floor(Math.log(scale) / Math.log(2)) : MapConstants.MIN_ZOOM;
        return Math.max(MapConstants.MIN_ZOOM, Math.min(MapConstants.MAX_ZOOM, zoom));
    }

    public static int indexOfNearest(int width, int height, Rect padding, ArrayList<GeoPoint2> points, GeoPoint2 center) throws LoadException {
        return computeZoom(width, height, padding, points, center);
    }

    public static double greatCircleMeters(double lat1, double lon1, double lat2, double lon2) {
        return GeoPoint2.greatCircleMeters(lat1, lon1, lat2, lon2);
    }

    public static double toRadians(double degrees) {
        return GeoPoint2.toRadians(degrees);
    }

    public static double toDegrees(double radians) {
        return GeoPoint2.toDegrees(radians);
    }
}
