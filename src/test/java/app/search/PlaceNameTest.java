/*
 * Long-presses the home map and checks the place it names: a district label inside a city, or a
 * marker label with coordinates outside every city. The helper centres the map on the point and
 * draws a frame so screen positions are current, holds the finger down until the select_point_home
 * layer appears, then lifts it and reads the marked place from that layer. The bubble then offers
 * a nearby search or the route page.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.map.home.R;

import com.mirora.GeoPoint2;
import com.mirora.MapLayout;
import com.mirora.MapOverlays;
import com.mirora.PointF2;
import com.mirora.poi.PoiItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A long press on the home map names the place, marks it and offers "go here" and "nearby". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceNameTest extends SearchTestBase {

    /** Holds a finger on the map at the point until the long press fires; returns the marked place. */
    private PoiItem longPress(GeoPoint2 point) throws Exception {
        MapLayout map = home.getMapView();
        // Centring and drawing first keep the point on screen and make toScreenPoint use the
        // current camera.
        map.setCenterPoint(point);
        drawFrame();
        PointF2 screen = map.toScreenPoint(point);
        touch(MotionEvent.ACTION_DOWN, screen);
        // waitFor moves the looper clock on 20 ms at a time, so the long-press timeout fires while
        // the finger is still down.
        waitFor(() -> MapOverlays.hasLayer(map, "select_point_home"));
        touch(MotionEvent.ACTION_UP, screen);
        idle();
        PoiItem place = (PoiItem) MapOverlays.getFirstItem(map, "select_point_home").tag;
        assertEquals(point.latitude, place.location.latitude, 1e-3);
        assertEquals(point.longitude, place.location.longitude, 1e-3);
        // The bubble pager must have become the first child of the left panel.
        assertSame(home.getCityPage(), ((ViewGroup) home.findViewById(R.id.left_panel)).getChildAt(0));
        assertEquals(place.name, bubbleText(R.id.walk_text_view));
        return place;
    }

    @Test
    public void longPressInTheCityNamesThePlaceAndOffersNearby() throws Exception {
        PoiItem place = longPress(new GeoPoint2(30.2590, 120.1520));
        assertEquals("杭州西湖区附近", place.name);
        assertEquals(home.getString(R.string.around), bubbleText(R.id.action_text_view));

        home.getCityPage().findViewById(R.id.route_view).performClick();
        idle();
        assertEquals(R.id.KeywordSearchContainer, home.getTopPageId());
        home.findViewById(R.id.category_2).performClick();
        assertEquals("杭州香格里拉饭店", awaitList().get(0).name);
    }

    @Test
    public void longPressOutsideEveryCityGivesTheCoordinatesAndGoesThere() throws Exception {
        PoiItem place = longPress(new GeoPoint2(25.000, 125.000));
        // Outside every city the name is the marker label followed by the coordinates to three
        // decimals in parentheses, here (25.000,125.000).
        assertEquals(home.getString(R.string.map_location_marker_map) + " (25.000,125.000)", place.name);

        // around_view sends the marked place to the route input page as the destination.
        home.getCityPage().findViewById(R.id.around_view).performClick();
        idle();
        assertEquals(R.id.RouteInputContainer, home.getTopPageId());
        assertEquals(place.name, ((TextView) home.findViewById(R.id.end_btn)).getText().toString());
    }
}
