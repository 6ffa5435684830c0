/*
 * Checks where nearby searches are centred: on the map centre from the home panel, on a result
 * row's place, and on a bubble's place. Each path opens the keyword page, whose hint must name
 * that centre, then runs a category search whose results must be sorted by distance from the same
 * centre.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import app.map.home.R;

import com.mirora.GeoPoint2;
import com.mirora.poi.PoiItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Nearby search around the map centre, a place's bubble and a result row, in distance order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbySearchTest extends SearchTestBase {

    private void assertAround(String name) {
        assertEquals(R.id.KeywordSearchContainer, home.getTopPageId());
        // The hint is the search_hint string formatted with the centre's name.
        assertEquals(home.getString(R.string.search_hint, name),
                ((TextView) home.findViewById(R.id.hint_keywords)).getText().toString());
    }

    /** Searches a category on the keyword page; the places come nearest first from the origin. */
    private List<PoiItem> searchAround(GeoPoint2 origin, int category) throws Exception {
        home.findViewById(category).performClick();
        List<PoiItem> items = awaitList();
        // More than two results, so the order check compares at least two adjacent pairs; each
        // pair may be equal in distance but never decreasing.
        assertTrue(items.size() > 2);
        for (int i = 1; i < items.size(); i++) {
            assertTrue(GeoPoint2.distance(origin, items.get(i - 1).location) <= GeoPoint2.distance(origin, items.get(i).location));
        }
        return items;
    }

    @Test
    public void homePanelSearchesAroundTheMapCentre() throws Exception {
        // Read before any click, because the search must be centred on this point.
        GeoPoint2 centre = home.getMapView().getCenter();
        ViewGroup panel = home.findViewById(R.id.left_panel);
        panel.findViewById(R.id.result_action_nearby).performClick();
        idle();
        assertAround(home.getString(R.string.map_center));
        searchAround(centre, R.id.category_2);
    }

    @Test
    public void resultRowAndBubbleSearchAroundTheirPlace() throws Exception {
        click(R.id.btn_nearby);
        search("杭州");
        PoiItem place = awaitList().get(1);
        // Child 1 matches item 1 only while the list's first visible position is 0, as it is right
        // after the search.
        list().getChildAt(1).findViewById(R.id.nearby_button).performClick();
        idle();
        assertAround(place.name);
        List<PoiItem> hotels = searchAround(place.location, R.id.category_2);

        // btn2 puts the hotels on the map; the bubble's route_view then searches around the
        // bubble's current place, which is the first hotel.
        click(R.id.btn2);
        assertEquals(R.id.NearbyResultContainer, home.getTopPageId());
        PoiItem first = hotels.get(0);
        home.getCityPage().findViewById(R.id.route_view).performClick();
        idle();
        assertAround(first.name);
        searchAround(first.location, R.id.category_9);
    }
}
