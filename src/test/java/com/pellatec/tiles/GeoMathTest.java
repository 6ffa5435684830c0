/*
 * Checks GeoMath's conversion between latitude/longitude and north-up world pixels, its horizontal
 * wrap, tile indexing, the test deciding when an old-level tile is hidden by drawn tiles of the
 * new level, and the fit zoom for a set of points. The fits helper re-projects points around a
 * centre on a 1080 by 1920 screen, so computeZoom is checked at its answer and at one zoom above.
 */
package com.pellatec.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.mapengine.MapConstants;
import com.mirora.Owner;
import com.mirora.map.GeoPoint2;
import com.mirora.support.XYInteger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** The map math under panning, tile blending and zoom-to-fit, on the engine's north-up world pixels. */
public class GeoMathTest {

    /**
     * GeoPoint2 takes latitude first; the SDK's GeoPoint in the other tests takes longitude first.
     */
    private static final GeoPoint2 HANGZHOU = new GeoPoint2(30.2741, 120.1551);
    private static final GeoPoint2 SHANGHAI = new GeoPoint2(31.2304, 121.4737);

    @Test
    public void greatCircleMetersGivesHangzhouToShanghai() {
        double m = GeoPoint2.greatCircleMeters(HANGZHOU.latitude, HANGZHOU.longitude, SHANGHAI.latitude, SHANGHAI.longitude);
        assertEquals(165000, m, 1650);
    }

    @Test
    public void projectionRoundTripsAndGrowsNorthward() throws Exception {
        for (float zoom : new float[] {3, 13, 18.5f}) {
            Owner w = GeoMath.toWorld(HANGZHOU, zoom);
            GeoPoint2 back = GeoMath.toGeo(w, zoom);
            assertEquals(HANGZHOU.latitude, back.latitude, 1e-9);
            assertEquals(HANGZHOU.longitude, back.longitude, 1e-9);
            // Shanghai lies north of Hangzhou, so its world y must be larger: world y grows
            // northward.
            assertTrue(GeoMath.toWorld(SHANGHAI, zoom).y > w.y);
        }
        // the world is centred on 0/0; Web Mercator's edge latitude sits at MAX_Y
        assertEquals(GeoMath.MAX_Y[13], GeoMath.toWorld(new GeoPoint2(85.0511287798, 0), 13).y, 1e-3);
        // Points just north-east of 0/0 land in tile 0/0 and points just south-west in -1/-1, so
        // pixelToTile has to floor; truncating toward zero would put both in 0/0.
        assertEquals(new XYInteger(0, 0), GeoMath.pixelToTile(GeoMath.toWorld(new GeoPoint2(0.001, 0.001), 13)));
        assertEquals(new XYInteger(-1, -1), GeoMath.pixelToTile(GeoMath.toWorld(new GeoPoint2(-0.001, -0.001), 13)));
    }

    @Test
    public void panningPastTheAntimeridianWraps() throws Exception {
        int zoom = 5;
        // At zoom 5 the world is TILE_SIZE * 32 pixels wide; starting 0.1 degree west of the
        // antimeridian, 100 pixels east crosses it.
        Owner w = GeoMath.toWorld(new GeoPoint2(10, 179.9), zoom);
        double east = GeoMath.wrapX(w.x + 100, zoom);
        assertTrue(east < 0);
        GeoPoint2 g = GeoMath.toGeo(new Owner(east, w.y), zoom);
        // 179.9 plus 100 pixels' worth of degrees, less 360, equals -180 + 100 * 360 / (TILE_SIZE
        // * 32) - 0.1.
        assertEquals(-180 + 100 * 360.0 / (MapConstants.TILE_SIZE * 32) - 0.1, g.longitude, 1e-9);
        // Both values move by 32 = 2^5: 16 becomes -16 and -17 becomes 15, so the upper end of the
        // wrapped range is excluded.
        assertEquals(-16, GeoMath.wrapX(16, zoom));
        assertEquals(15, GeoMath.wrapX(-17, zoom));
        assertFalse(GeoMath.isInBounds(new Owner(Double.NaN, 0), zoom));
    }

    @Test
    public void oldTileIsCoveredOnlyWhenAllVisibleNewTilesAreDrawn() {
        TileKey old = new TileKey(3, -2, 12);
        HashSet<TileKey> drawn = new HashSet<TileKey>(GeoMath.getTiles(old, 13));
        // Each child doubles the parent's first two values and adds 0 or 1: 3 gives 6 and 7, -2
        // gives -4 and -3, listed with the first value varying fastest.
        assertEquals(Arrays.asList(new TileKey(6, -4, 13), new TileKey(7, -4, 13), new TileKey(6, -3, 13), new TileKey(7, -3, 13)),
                GeoMath.getTiles(old, 13));
        assertTrue(GeoMath.isCovered(old, 0, -10, 10, 10, 13, drawn));
        drawn.remove(new TileKey(7, -3, 13));
        assertFalse(GeoMath.isCovered(old, 0, -10, 10, 10, 13, drawn));
        // the missing tile is off screen, so it does not count
        assertTrue(GeoMath.isCovered(old, 0, -10, 6, 10, 13, drawn));
        // zooming out: the new level's one tile over the old one decides
        assertFalse(GeoMath.isCovered(new TileKey(15, -5, 14), 0, -10, 10, 10, 13, drawn));
        // The parent of 15/-5 at level 14 is 7/-3 (the floor of -2.5 is -3), the removed tile,
        // hence false above; the parent of 12/-7 is 6/-4, which is still drawn.
        assertTrue(GeoMath.isCovered(new TileKey(12, -7, 14), 0, -10, 10, 10, 13, drawn));
    }

    @Test
    public void computeZoomFitsPointsAtZoomButNotOneHigher() throws Exception {
        ArrayList<GeoPoint2> points = new ArrayList<GeoPoint2>(Arrays.asList(HANGZHOU, SHANGHAI, new GeoPoint2(30.9, 120.1)));
        Rect padding = new Rect(20, 150, 40, 300);
        for (GeoPoint2 center : new GeoPoint2[] {new GeoPoint2(30.75, 120.8), null}) {
            int zoom = GeoMath.computeZoom(1080, 1920, padding, points, center);
            GeoPoint2 c = center;
            if (c == null) { // the middle of the points' bounds, south-west to north-east
                // The south-west corner takes Hangzhou's latitude and the third point's longitude,
                // the north-east corner is Shanghai, and their midpoint is taken in world pixels
                // rather than degrees, because latitude is not linear in y.
                Owner a = GeoMath.toWorld(new GeoPoint2(30.2741, 120.1), 0), b = GeoMath.toWorld(SHANGHAI, 0);
                c = GeoMath.toGeo(new Owner((a.x + b.x) / 2, (a.y + b.y) / 2), 0);
            }
            assertTrue(fits(points, c, zoom, padding));
            assertFalse(fits(points, c, zoom + 1, padding));
        }
        // A single point has no extent, so it fits at every zoom and the result is capped at
        // MAX_ZOOM.
        assertEquals(MapConstants.MAX_ZOOM, GeoMath.computeZoom(1080, 1920, padding,
                new ArrayList<GeoPoint2>(Arrays.asList(HANGZHOU)), HANGZHOU));
    }

    /**
     * Puts the centre at screen pixel 540/960 and flips y, since world y grows north and screen y
     * grows down; a point lying exactly on a padded edge still fits.
     */
    private static boolean fits(ArrayList<GeoPoint2> points, GeoPoint2 center, int zoom, Rect pad) throws Exception {
        Owner c = GeoMath.toWorld(center, zoom);
        for (GeoPoint2 p : points) {
            Owner w = GeoMath.toWorld(p, zoom);
            double x = 540 + w.x - c.x, y = 960 - (w.y - c.y);
            if (x < pad.left || x > 1080 - pad.right || y < pad.top || y > 1920 - pad.bottom) {
                return false;
            }
        }
        return true;
    }
}
