/*
 * Searches a keyword found in 42 places, served in pages of 20, 20 and 2, and checks the result
 * list, the markers and bubble pager shown on the map, and how further pages load: from the list
 * footer, or by themselves when the list fits on screen. Stopping the server mid-test, and
 * restarting it on the same port, covers failed loads. SearchTestBase stops whichever server the
 * field holds after each test.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.map.home.R;
import app.ui.pullrefresh.PullRefreshListView;

import com.mirora.MapItem;
import com.mirora.MapLayout;
import com.mirora.MapOverlays;
import com.mirora.PointF2;
import com.mirora.poi.PoiItem;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The result list, its places on the map under the bubble pager, the next pages and failed loads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsTest extends SearchTestBase {

    /** "杭州" is in 42 addresses of places.txt: pages of 20, 20 and 2. */
    private List<PoiItem> searchHangzhou() throws Exception {
        click(R.id.btn_nearby);
        search("杭州");
        return awaitList();
    }

    private PullRefreshListView pullList() {
        return (PullRefreshListView) list();
    }

    private void pullFooter(int expected) throws Exception {
        // getPullView(false) is the footer; clicking it asks for the next page, and waitFor polls
        // until the collected items reach the expected count.
        pullList().getPullView(false).performClick();
        waitFor(() -> home.getCollectPage().getItems().size() == expected);
    }

    @Test
    public void listShowsThePlacesAndShowOnMapMarksThemUnderTheBubblePager() throws Exception {
        List<PoiItem> items = searchHangzhou();
        // Only the first page of 20 is loaded at this point.
        assertEquals(20, items.size());
        assertEquals(items.get(0).name, rowText(0, R.id.name));
        assertTrue(rowText(0, R.id.address).startsWith("杭州市"));

        click(R.id.btn2);
        assertEquals(R.id.NearbyResultContainer, home.getTopPageId());
        MapLayout map = home.getMapView();
        // The 20 places split into two layers of ten, the first ten in poi_result and the next ten
        // in poi_result_others, each marker tagged with the very PoiItem from the list.
        assertEquals(10, MapOverlays.getItemCount(map, "poi_result"));
        assertEquals(10, MapOverlays.getItemCount(map, "poi_result_others"));
        assertSame(items.get(0), MapOverlays.getItemAt(map, "poi_result", 0).tag);
        assertSame(items.get(10), MapOverlays.getItemAt(map, "poi_result_others", 0).tag);
        // each marker drawn is moved to its place, turned to the camera and scaled
        String frame = String.join(",", drawFrame());
        // Counts the five-call sequence in the joined call names: split with limit -1 keeps
        // trailing empty parts, so pieces minus one is the number of matches, e.g. two matches
        // give three pieces; at least 20 allows one per marker.
        assertTrue(frame.split("glTranslatef,glRotatef,glRotatef,glRotatef,glScalef", -1).length - 1 >= 20);
        assertSame(home.getCityPage(), ((ViewGroup) home.findViewById(R.id.left_panel)).getChildAt(0));
        assertEquals(items.get(0).name, bubbleText(R.id.name_text_view));
        assertEquals(home.getString(R.string.nearby_search_route), bubbleText(R.id.route_text_view));

        ((ViewPager) home.getCityPage().getChildAt(0)).setCurrentItem(2, false);
        idle();
        assertEquals(items.get(2).name, bubbleText(R.id.name_text_view));
        assertEquals(2, MapOverlays.getSelectedIndex(map, "poi_result"));

        // a tap on another numbered marker turns the pager to its place
        MapItem sixth = MapOverlays.getItemAt(map, "poi_result", 5);
        // Zooming in and centring on the sixth marker keep it on screen; the touch point is then
        // raised by half the marker image's height, from its position onto the image.
        map.setZoom(17);
        map.setCenterPoint(sixth.getPosition());
        drawFrame();
        PointF2 point = map.toScreenPoint(sixth.getPosition());
        point = new PointF2(point.x, point.y - sixth.getStartPoint().getSize().y / 2f);
        touch(MotionEvent.ACTION_DOWN, point);
        touch(MotionEvent.ACTION_UP, point);
        idle();
        assertEquals(items.get(5).name, bubbleText(R.id.name_text_view));
        assertEquals(5, MapOverlays.getSelectedIndex(map, "poi_result"));
    }

    @Test
    public void footerLoadsTheNextPagesAndStopsAtTheLast() throws Exception {
        List<PoiItem> items = searchHangzhou();
        assertTrue(pullList().isFooterEnabled());
        pullFooter(40);
        pullFooter(42);
        // After 40 and then 42 items the footer is disabled, and the adapter counts 43 rows, one
        // more than the items.
        assertFalse(pullList().isFooterEnabled());
        assertEquals(43, list().getAdapter().getCount());
        assertSame(items.get(41), list().getAdapter().getItem(41));
    }

    @Test
    @Config(qualifiers = "w360dp-h4000dp")
    public void aListThatFitsOnScreenLoadsTheNextPagesByItself() throws Exception {
        searchHangzhou();
        waitFor(() -> home.getCollectPage().getItems().size() == 42);
    }

    @Test
    public void failedNextPageKeepsTheRowsAndTheFooterLoadsAgain() throws Exception {
        List<PoiItem> items = searchHangzhou();
        // The port is kept so a new server can come back at the address the app already uses.
        int port = server.getPort();
        server.stop();
        pullList().getPullView(false).performClick();
        TextView footer = home.findViewById(R.id.pulldown_footer_text);
        // The failed load ends with the no-more text in the footer while the 20 rows stay shown.
        waitFor(() -> footer.getText().toString().equals(home.getString(R.string.pulldown_footer_no_more)));
        assertEquals(20, items.size());
        assertTrue(list().isShown());

        // Assigns the base class field, so stopServer stops this new server.
        server = new StubServer(port, new File("stubs/server/data")).start();
        pullFooter(40);
    }

    @Test
    public void failedSearchShowsTheErrorAndKeepsTheEarlierResults() throws Exception {
        List<PoiItem> items = searchHangzhou();
        String first = items.get(0).name;
        // A row's nearby_button opens the keyword page around that place; with the server stopped
        // the next search fails with the general API error.
        list().getChildAt(1).findViewById(R.id.nearby_button).performClick();
        idle();
        server.stop();
        search("酒店");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(home.getString(R.string.error_api_general), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.KeywordSearchContainer, home.getTopPageId());

        // Back from the failed search returns to the earlier result list, its first row unchanged.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(R.id.PoiListContainer, home.getTopPageId());
        assertEquals(20, items.size());
        assertEquals(first, rowText(0, R.id.name));
    }
}
