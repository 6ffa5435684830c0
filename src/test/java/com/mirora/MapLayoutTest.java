/*
 * Exercises MapLayout inflated from map_home inside a plain Robolectric Activity. Touch events go
 * straight to its TilesView, and MapSurface draws frames on demand. Each test starts centred on
 * HANGZHOU with one frame already drawn. The tests check dragging, the zoom-in button up to
 * MAX_ZOOM, long press, tile loading and tapping on a marker. Listeners feed positions into the
 * heard list. The map's items are cleared after each test.
 */
package com.mirora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.b.a.tile.TilesView;
import com.mapengine.MapConstants;
import com.mirora.map.MapView2;
import com.mirora.support.ListenerRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.gl.MapSurface;

/** The map as the app holds it: MapLayout from map_home.xml, its TilesView driven frame by frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class MapLayoutTest {

    private static final GeoPoint2 HANGZHOU = new GeoPoint2(30.25, 120.16);

    private MapLayout map;
    private TilesView tiles;
    private MapSurface surface;
    /**
     * JUnit builds a new instance for each test, so every test starts with an empty list.
     */
    private final List<GeoPoint2> heard = new ArrayList<GeoPoint2>();

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.map_home);
        map = activity.findViewById(R.id.map);
        tiles = map.getMapView().getTilesView();
        map.setCenterPoint(HANGZHOU);
        surface = new MapSurface(tiles);
        // One frame is drawn after setting the centre, so the tests' conversions and frames start
        // from HANGZHOU.
        surface.drawFrame();
    }

    @After
    public void stopRenderThreads() {
        map.clearItems();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time share one timestamp and metaState is 0. The event skips view
        // dispatch and goes straight to the TilesView's onTouchEvent.
        tiles.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dragMovesTheCentreWithTheFingerAndIsHeard() {
        map.addClickListener(new MapLayout.OverlayClickListener() {
            @Override
            public void onClick(ListenerRegistry registry, GeoPoint2 position) {
                heard.add(position);
            }
        });
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 140, 140);
        touch(MotionEvent.ACTION_MOVE, 180, 180);
        idle();
        // The map follows the finger right and down, so the centre moves west and north.
        GeoPoint2 center = map.getCenter();
        assertTrue(center.longitude < HANGZHOU.longitude);
        assertTrue(center.latitude > HANGZHOU.latitude);
        // The down and the two moves together produce exactly two click-listener callbacks.
        assertEquals(2, heard.size());
        touch(MotionEvent.ACTION_UP, 180, 180);
    }

    @Test
    public void zoomInPressRaisesTheZoomByOneUpToTheMaximum() throws Exception {
        ViewGroup zoomControl = map.getMapView().getZoomControl();
        int zoom = map.getZoomLevel();
        zoomControl.getChildAt(0).performClick();
        // ZOOM_DURATION_PER_LEVEL is divided by 1,000,000 to get milliseconds, so it is in
        // nanoseconds. For example, 300,000,000 ns gives a 300 + 50 = 350 ms sleep. That lets the
        // one-level zoom finish before the frame that applies it is drawn.
        Thread.sleep(MapView2.ZOOM_DURATION_PER_LEVEL / 1000000 + 50);
        surface.drawFrame();
        assertEquals(zoom + 1, map.getZoomLevel());

        map.setZoom(MapConstants.MAX_ZOOM);
        idle();
        // At MAX_ZOOM the zoom-in child is disabled, and a click on it then leaves the level
        // unchanged after a frame.
        assertFalse(zoomControl.getChildAt(0).isEnabled());
        zoomControl.getChildAt(0).performClick();
        Thread.sleep(50);
        surface.drawFrame();
        assertEquals(MapConstants.MAX_ZOOM, map.getZoomLevel());
    }

    @Test
    public void longPressReportsThePressedPosition() throws Exception {
        map.addLongTapListener(new MapLayout.OverlayTapListener() {
            @Override
            public void onTap(ListenerRegistry registry, GeoPoint2 position) {
                heard.add(position);
            }
        });
        touch(MotionEvent.ACTION_DOWN, 60, 80);
        // Holding the press for 1300 ms with no move or up lets the long-press timeout pass. The
        // idle then runs the posted long-press callback.
        Thread.sleep(1300);
        idle();
        GeoPoint2 pressed = map.fromScreenPoint(new PointF2(60, 80));
        assertEquals(1, heard.size());
        // The reported position has to equal fromScreenPoint of the pressed pixel to within 1e-9
        // degrees.
        assertEquals(pressed.latitude, heard.get(0).latitude, 1e-9);
        assertEquals(pressed.longitude, heard.get(0).longitude, 1e-9);
    }

    @Test
    public void frameLeadsToRenderedTiles() throws Exception {
        // Tiles arrive from other threads, so this polls up to 400 times with 50 ms sleeps, at
        // least 20 seconds, for the tile map to fill.
        for (int i = 0; i < 400 && tiles.getTileMap().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse(tiles.getTileMap().isEmpty());
    }

    @Test
    public void tapOnAMarkerSelectsItAndATapBesideDoesNot() {
        AnchoredBitmap icon = AnchoredBitmapFactory.load(map.getResources(), R.drawable.ic_poi, 5);
        MapItem marker = new MapItem(HANGZHOU, icon, icon, "poi");
        final List<ListenerRegistry> selected = new ArrayList<ListenerRegistry>();
        marker.addItem(new MapItem.ItemListener() {
            @Override
            public void onItemEvent(ListenerRegistry registry) {
                selected.add(registry);
            }
        });
        MapOverlays.showOverlay("poi_result", map, marker, 0);
        surface.drawFrame();

        PointF2 point = map.toScreenPoint(HANGZHOU);
        // The taps aim half the icon's height above the marker's screen point. A tap 100 px to the
        // right at that height must select nothing, and one straight over the point must select
        // the marker once.
        float iconMiddle = point.y - icon.getSize().y / 2f;
        touch(MotionEvent.ACTION_DOWN, point.x + 100, iconMiddle);
        touch(MotionEvent.ACTION_UP, point.x + 100, iconMiddle);
        assertTrue(selected.isEmpty());
        touch(MotionEvent.ACTION_DOWN, point.x, iconMiddle);
        touch(MotionEvent.ACTION_UP, point.x, iconMiddle);
        assertEquals(1, selected.size());
    }
}
