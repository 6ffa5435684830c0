/*
 * Starts the map screen, sends two down/up pairs at one point of the tiles view with no pause
 * between them, then draws frames through the zoom animation and checks that the zoom level rose
 * by exactly one.
 */
package app.route;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.b.a.tile.TilesView;
import com.mirora.MapLayout;
import com.mirora.map.MapView2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A double tap on the map screen zooms in by one, as the zoom button does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoubleTapTest {

    private MapScreen screen;

    @After
    public void stop() {
        screen.stop();
    }

    @Test
    public void doubleTapZoomsInByOne() throws Exception {
        screen = new MapScreen();
        MapLayout map = screen.home.getMapView();
        TilesView tiles = map.getMapView().getTilesView();
        // Read before the taps; the final assertion expects exactly this plus one.
        int zoom = map.getZoomLevel();
        // No sleep between the pairs, so both taps fall within the double-tap window that
        // MapScreen.tap waits out.
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            tiles.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 90, 200, 0));
            tiles.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 200, 0));
        }
        MapScreen.idle();
        for (int i = 0; i < 10; i++) {
            // Ten sleeps of a fifth of ZOOM_DURATION_PER_LEVEL / 1000000 add up to twice that
            // value, and a frame is drawn after each so the zoom animation advances to its end.
            Thread.sleep(MapView2.ZOOM_DURATION_PER_LEVEL / 1000000 / 5);
            screen.frame();
        }
        assertEquals(zoom + 1, map.getZoomLevel());
    }
}
