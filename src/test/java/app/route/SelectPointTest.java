/*
 * Starts picking the route destination on the map, taps a point and checks that the marker placed
 * there carries a place named from the city data, that the bubble shows that name, and that
 * leaving the bubble puts the name on the destination button.
 */
package app.route;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import app.map.home.MapHomeActivity;
import app.map.home.R;

import com.mirora.GeoPoint2;
import com.mirora.MapOverlays;
import com.mirora.poi.PoiItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The destination picked with a tap on the map, named from the city data, back on the route page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectPointTest {

    private MapScreen screen;

    @After
    public void stop() {
        screen.stop();
    }

    @Test
    public void aTapOnTheMapSetsTheDestination() throws Exception {
        screen = new MapScreen();
        MapHomeActivity home = screen.home;
        home.getBusPage().findViewById(R.id.result_action_around).performClick();
        MapScreen.idle();
        // The destination button opens the keyword page; its clear_button then switches to picking
        // a point, and the page on top must be PoiDetailDialogContainer.
        screen.click(R.id.end_btn);
        home.getNearbyPage().findViewById(R.id.clear_button).performClick();
        MapScreen.idle();
        assertEquals(R.id.PoiDetailDialogContainer, home.getTopPageId());

        GeoPoint2 point = new GeoPoint2(30.2500, 120.1500);
        // tap sleeps 250 ms after the touch and advances the looper as far, so the single tap is
        // reported rather than held for a second tap.
        screen.tap(point);
        PoiItem picked = (PoiItem) MapOverlays.getFirstItem(home.getMapView(), "select_point_end").tag;
        // 1e-3 degrees of slack covers the point's trip through screen coordinates and back.
        assertEquals(30.2500, picked.location.latitude, 1e-3);
        assertEquals(120.1500, picked.location.longitude, 1e-3);
        View bubble = home.getCityPage().view;
        assertEquals("杭州上城区附近", picked.name);
        assertEquals(picked.name, ((TextView) bubble.findViewById(R.id.point_main_text_view)).getText().toString());

        // Cancelling the bubble returns to route input while keeping the picked place as
        // destination.
        bubble.findViewById(R.id.cancel_button).performClick();
        MapScreen.idle();
        assertEquals(R.id.RouteInputContainer, home.getTopPageId());
        assertEquals(picked.name, ((TextView) home.findViewById(R.id.end_btn)).getText().toString());
    }
}
