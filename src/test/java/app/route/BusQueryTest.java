/*
 * Walks bus searches from the map screen down to a line drawn on the map, using MapScreen for
 * clicks, waiting and teardown. Setup centres the map on the West Lake, taps the around action on
 * the bus page and idles, so station distances are measured from that centre. query opens the
 * keyword page, types a name, submits with the second button and waits for the result page.
 * showLine then opens a line and puts it on the map, where marker count, drawn points and the
 * station list must agree.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.map.home.MapHomeActivity;
import app.map.home.R;
import app.ui.pullrefresh.PullRefreshListView;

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

/** Bus lines by name and bus stations by name, down to a line drawn on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusQueryTest {

    private MapScreen screen;
    private MapHomeActivity home;

    @Before
    public void start() throws Exception {
        screen = new MapScreen();
        home = screen.home;
        // the map shows the West Lake
        home.getMapView().setCenterPoint(new GeoPoint2(30.2590, 120.1550));
        home.getBusPage().findViewById(R.id.result_action_around).performClick();
        MapScreen.idle();
    }

    @After
    public void stop() {
        screen.stop();
    }

    private void query(int button, String name, final int page) throws Exception {
        screen.click(button);
        assertEquals(R.id.KeywordSearchContainer, home.getTopPageId());
        home.getHistoryPage().searchEdit.setText(name);
        screen.secondButton();
        // Results arrive asynchronously, so the top page is polled until it is the expected one.
        MapScreen.await(() -> home.getTopPageId() == page);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens a line from the list and shows it on the map, its first station in the bubble. */
    private void showLine(ListView lines, int position, String name, int stations, String first) {
        MapScreen.clickRow(lines, position);
        assertEquals(R.id.BusLineContainer, home.getTopPageId());
        // The feedback page hosts the line page, so its title and list show the opened line.
        assertEquals(name, ((TextView) home.getFeedbackPage().findViewById(R.id.title_view)).getText().toString());
        ListView stops = home.getFeedbackPage().findViewById(R.id.list_view);
        assertEquals(stations, stops.getCount());

        // The second button moves from the station list to the map; markers and line points each
        // equal the station count.
        screen.secondButton();
        assertEquals(R.id.NearbyResultContainer, home.getTopPageId());
        MapLayout map = home.getMapView();
        assertEquals(stations, MapOverlays.getItemCount(map, "busline"));
        assertEquals(stations, ((LineOverlay) map.getMapView().findOverlay("route_result")).getPoints().size());
        // The bubble numbers the first station as 1.
        assertEquals("1. " + first, text(home.getCityPage().view, R.id.walk_text_view));
    }

    @Test
    public void linesByNameComeTwentyAPageAndOneIsDrawnWithItsStations() throws Exception {
        // Searching for 路 fills the line list on the TurnPage page.
        query(R.id.add_favourite_btn, "路", R.id.TurnPageContainer);
        PullRefreshListView lines = home.getOverlayPage().findViewById(R.id.list_view);
        assertEquals(20, home.getOverlayPage().getBusLines().size());
        // Clicking the footer pull view loads the next page; 21 in all means the second page held
        // one line.
        lines.getPullView(false).performClick();
        MapScreen.await(() -> home.getOverlayPage().getBusLines().size() > 20);
        assertEquals(21, home.getOverlayPage().getBusLines().size());

        // The adapter builds row 0 directly, so its text can be read without laying out the list.
        View row = lines.getAdapter().getView(0, null, lines);
        assertEquals("7路", text(row, R.id.name_view));
        showLine(lines, 0, "7路", 8, "城站火车站");
    }

    @Test
    public void stationsByNameListTheirDistanceAndLinesAndLeadToALine() throws Exception {
        // This button runs the station search, whose result is the SearchResult page.
        query(R.id.remove_favourite_btn, "广场", R.id.SearchResultContainer);
        ListView stations = home.getSettingsPage().findViewById(R.id.listview);
        View row = stations.getAdapter().getView(0, null, stations);
        // nearest first, 1.6 km from the centre of the map, with the five lines through it
        assertEquals("武林广场", text(row, R.id.name_view));
        assertEquals("1.6公里", text(row, R.id.distance_view));
        // The tags view holds the line names as one comma-separated string.
        assertEquals(5, text(row, R.id.tags_view).split(",").length);

        MapScreen.clickRow(stations, 0);
        MapScreen.await(() -> home.getTopPageId() == R.id.TurnPageContainer);
        ListView lines = home.getOverlayPage().findViewById(R.id.list_view);
        // At least two lines pass through the station; the first is opened.
        assertTrue(lines.getAdapter().getCount() >= 2);
        showLine(lines, 0, "Y2路", 5, "灵隐");
    }
}
