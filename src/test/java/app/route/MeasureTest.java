/*
 * Drives the map's distance-measuring page through the app's own screen and checks what the user
 * sees. Each test opens the page from the home map and takes the map centre as its origin, so
 * every point is an offset from wherever the map starts. Taps, the undo button and the clear
 * button are checked against three views of the same state: the marker count, the points of the
 * line overlay, and the total text in the zoom bar. Leaving the page must remove the overlay and
 * hide the zoom bar.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.map.home.MapHomeActivity;
import app.map.home.R;
import app.quanera.MeasurePanel;

import com.b.a.tile.LineOverlay;
import com.mirora.GeoPoint2;
import com.mirora.MapLayout;
import com.mirora.MapOverlays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Measuring with taps on the map, the running total, undo, clear, and leaving the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureTest {

    private MapScreen screen;
    private MapHomeActivity home;
    private MapLayout map;
    private GeoPoint2 a;

    /**
     * Clicking the source button must put the measuring page on top before anything is tapped; the
     * map centre at that moment becomes the origin for all offsets.
     */
    @Before
    public void start() throws Exception {
        screen = new MapScreen();
        home = screen.home;
        map = home.getMapView();
        screen.click(R.id.sourceButton);
        assertEquals(R.id.SearchPanelContainer, home.getTopPageId());
        a = map.getCenter();
    }

    @After
    public void stop() {
        screen.stop();
    }

    /**
     * Offsets are in degrees, not metres, so at(0, 0.01) is about 951 m east here while at(0.01,
     * 0) is about 1112 m north.
     */
    private GeoPoint2 at(double north, double east) {
        return new GeoPoint2(a.latitude + north, a.longitude + east);
    }

    /**
     * Asserting visibility first makes a hidden zoom bar fail here rather than read a stale label.
     */
    private String total() {
        assertTrue(map.getZoomBar().isVisible());
        return ((TextView) map.getZoomBar().getView().findViewById(R.id.name)).getText().toString();
    }

    /**
     * Counts the points of the drawn line itself, which can differ from the marker count checked
     * through MapOverlays.
     */
    private int linePoints() {
        return ((LineOverlay) map.getMapView().findOverlay("measure_distance")).getPoints().size();
    }

    @Test
    public void tapsDrawTheLineWithItsTotalUndoTakesBackTheLastPointAndClearTakesAll() throws Exception {
        screen.tap(a);
        assertEquals("0米", total());
        screen.tap(at(0, 0.01));
        screen.tap(at(0.01, 0.01));
        // 951 m east, then 1112 m north
        assertEquals(3, MapOverlays.getItemCount(map, "measure_distance"));
        assertEquals(3, linePoints());
        // 951 + 1112 = 2063 m is over a kilometre, so it is shown in tenths: 2.1.
        assertEquals("2.1公里", total());
        assertTrue(screen.frame().contains("glLineWidth"));

        // The second button removes only the last point, leaving the first two and the east leg.
        screen.secondButton();
        assertEquals(2, linePoints());
        assertEquals(2, MapOverlays.getItemCount(map, "measure_distance"));
        assertEquals("950米", total());
        // The result list button clears every point and takes the layer and the zoom bar with it.
        home.findViewById(R.id.result_list_button).performClick();
        assertFalse(MapOverlays.hasLayer(map, "measure_distance"));
        assertFalse(map.getZoomBar().isVisible());

        // Back returns to the home page; the overlay must be gone from the map view, not just
        // emptied.
        screen.back();
        assertEquals(R.id.HomePageContainer, home.getTopPageId());
        assertNull(map.getMapView().findOverlay("measure_distance"));
        assertFalse(MapOverlays.hasLayer(map, "measure_distance"));
        assertFalse(map.getZoomBar().isVisible());
    }

    @Test
    public void theTotalShowsWholeMetresUnderAKilometreAndTenthsOfKilometresAbove() {
        // Points added through the panel directly bypass tap handling but update the same total.
        MeasurePanel page = home.getSearchPage();
        page.addPoint(a);
        page.addPoint(at(0.005, 0));
        // 555.95 m is shown as 555, so the metre figure is cut, not rounded up.
        assertEquals("555米", total()); // 555.95 m
        page.addPoint(at(0.005, 0.005));
        // 555.95 + 475.4 = 1031.35 m, over a kilometre, so shown in tenths as 1.0.
        assertEquals("1.0公里", total()); // and 475.4 m east
    }
}
