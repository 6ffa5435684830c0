/*
 * Drives route planning end to end on a fresh MapScreen per test. A test opens the route input
 * page from the home panel or from a long-pressed place's bubble, sets origin and destination,
 * picks a mode and presses the shared second button. Results come from background queries, so the
 * test polls with MapScreen.await until the expected page, chooser dialog or toast is there. It
 * then checks step texts, overlay item counts and the highlighted step. stop clears the map items
 * and stops the server after each test.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.map.home.MapHomeActivity;
import app.map.home.R;

import com.b.a.tile.LineOverlay;
import com.mirora.GeoPoint2;
import com.mirora.MapLayout;
import com.mirora.MapOverlays;
import com.mirora.busline.RouteLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Route planning from the home panel or a place's bubble, by transit, driving and walking, to navigation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutePlanTest {

    /**
     * Built anew in start before every test, so page state does not carry over between tests.
     */
    private MapScreen screen;
    private MapHomeActivity home;

    @Before
    public void start() throws Exception {
        screen = new MapScreen();
        home = screen.home;
    }

    /** The route page from the home panel. */
    private void openFromHomePanel() {
        home.getBusPage().findViewById(R.id.result_action_around).performClick();
        // Runs the posted page change so the route page's buttons exist before callers click them.
        MapScreen.idle();
    }

    @After
    public void stop() {
        screen.stop();
    }

    /** Types a name into the place picker opened by the origin or destination button. */
    private void type(int button, String name) {
        screen.click(button);
        // The origin and destination buttons open the keyword search page; the second assertion
        // requires the route input page to return at once, with the typed name set but not yet
        // looked up.
        assertEquals(R.id.KeywordSearchContainer, home.getTopPageId());
        home.getHistoryPage().searchEdit.setText(name);
        screen.secondButton();
        assertEquals(R.id.RouteInputContainer, home.getTopPageId());
    }

    /** The place chooser, once shown (the lookups' progress dialogs are alert dialogs too). */
    private static AlertDialog chooser() {
        // The lookups' progress dialogs are also alert dialogs, so only a showing dialog with a
        // list view counts; otherwise this returns null and await keeps polling.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && dialog.getListView() != null ? dialog : null;
    }

    private static String row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so rows
        // need no layout; each row view must itself be a TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void walkingAndDrivingFromMyLocationToAPlaceBubbleOpenTheirSteps() throws Exception {
        // A GPS fix first, so the route page fills the origin with the my-location label asserted
        // below.
        screen.gpsFix(30.2595, 120.1515);
        // a long press marks a place; its bubble leads to the route page with the place as destination
        screen.longPress(new GeoPoint2(30.2580, 120.1390));
        View bubble = home.getCityPage().view;
        String place = ((TextView) bubble.findViewById(R.id.walk_text_view)).getText().toString();
        bubble.findViewById(R.id.around_view).performClick();
        MapScreen.idle();
        assertEquals(R.id.RouteInputContainer, home.getTopPageId());
        assertEquals("我的位置", ((TextView) home.findViewById(R.id.start_btn)).getText().toString());
        assertEquals(place, ((TextView) home.findViewById(R.id.end_btn)).getText().toString());
        screen.click(R.id.walking_radio);
        screen.secondButton();
        // await idles the main looper between polls, letting the background walking query post its
        // result page.
        MapScreen.await(() -> home.getTopPageId() == R.id.RouteResultContainer);
        ListView steps = home.getDetailPage().findViewById(R.id.step_list);
        // This same list view is read again after the driving query, so the detail page reuses it
        // rather than building a new one.
        assertEquals(1, steps.getCount());
        assertEquals("1. 沿无名道路步行1.2公里向西", row(steps, 0));
        // On the result page the second button shows the route on the map: one route_result item
        // plus the start and end markers.
        screen.secondButton();
        assertEquals(1, MapOverlays.getItemCount(home.getMapView(), "route_result"));
        assertEquals(2, MapOverlays.getItemCount(home.getMapView(), "route_start_end"));

        // Two back presses leave the map display and then the step page, ending on route input.
        screen.back();
        screen.back();
        assertEquals(R.id.RouteInputContainer, home.getTopPageId());
        screen.click(R.id.driving_radio);
        screen.secondButton();
        MapScreen.await(() -> home.getTopPageId() == R.id.RouteResultContainer);
        assertEquals(2, steps.getCount());
        assertEquals("2. 沿无名道路行驶167米向南，到达终点", row(steps, 1));
        // Both time_text and summary_text hold the origin and destination names joined by one
        // space.
        assertEquals("我的位置 " + place, ((TextView) home.getDetailPage().findViewById(R.id.time_text)).getText().toString());
        assertEquals("我的位置 " + place, ((TextView) home.getDetailPage().findViewById(R.id.summary_text)).getText().toString());
    }

    @Test
    public void transitByTypedNamesListsPlansAndNavigatesTheChosenOne() throws Exception {
        openFromHomePanel();
        type(R.id.start_btn, "雷峰塔");
        type(R.id.end_btn, "断桥残雪");
        screen.click(R.id.swap_btn);
        // the origin now is 断桥残雪; "塔" names two places, so the destination is chosen from a list
        type(R.id.end_btn, "塔");
        // Requesting the route looks up both names; the ambiguous destination raises the chooser
        // instead of the result page.
        screen.secondButton();
        MapScreen.await(() -> chooser() != null);
        AlertDialog chooser = chooser();
        assertEquals(2, chooser.getListView().getCount());
        assertTrue(chooser.getListView().getAdapter().getItem(0).toString().startsWith("雷峰塔"));
        shadowOf(chooser).clickOnItem(0);
        // RouteResultPageContainer is the list of transit plans, a different page from
        // RouteResultContainer with its steps.
        MapScreen.await(() -> home.getTopPageId() == R.id.RouteResultPageContainer);

        ListView plans = home.getMyPage().findViewById(R.id.result_list);
        assertEquals("起点：断桥残雪", ((TextView) home.getMyPage().findViewById(R.id.origin)).getText().toString());
        assertEquals(2, plans.getCount());
        View first = plans.getAdapter().getView(0, null, plans);
        assertEquals("28路 21:00", ((TextView) first.findViewById(R.id.stop_text)).getText().toString());
        // clickRow lays the list out 720 px wide before clicking, since an unlaid list has no
        // child views to click.
        MapScreen.clickRow(plans, 0);
        assertEquals(R.id.RouteResultContainer, home.getTopPageId());
        RouteLine.RouteSegment plan = home.getDetailPage().route;
        assertEquals("28路", plan.getName());
        ListView steps = home.getDetailPage().findViewById(R.id.step_list);
        assertEquals(3, steps.getCount());
        assertEquals("1. 从起点步行1108米到湖滨（步行至湖滨站）", row(steps, 0));
        assertEquals("2. 在湖滨乘坐28路，经过1站，在雷峰塔下车", row(steps, 1));

        screen.secondButton();
        // From the steps the second button goes to the map, where each of the three steps has its
        // own route_result item.
        assertEquals(R.id.NearbyResultContainer, home.getTopPageId());
        MapLayout map = home.getMapView();
        assertEquals(3, MapOverlays.getItemCount(map, "route_result"));
        assertEquals(2, MapOverlays.getItemCount(map, "route_start_end"));
        assertNotNull(map.getOverlay("route_result"));
        // At first step 0 is highlighted, so the route_step line starts at that step's first
        // point.
        assertEquals(30.2590, highlightedStepStart(map), 1e-6);
        // the step bubble: swiping to the next step selects its marker and highlights the ride from 湖滨
        ViewPager pager = (ViewPager) home.getCityPage().view;
        pager.setCurrentItem(1);
        MapScreen.idle();
        assertEquals(1, MapOverlays.getSelectedIndex(map, "route_result"));
        assertEquals(30.2560, highlightedStepStart(map), 1e-6);
    }

    private static double highlightedStepStart(MapLayout map) {
        // Reads the latitude of the first point of the line overlay named route_step, which holds
        // only the currently selected step.
        return ((LineOverlay) map.getMapView().findOverlay("route_step")).getPoints().get(0).latitude;
    }

    @Test
    public void anOriginThatMatchesNoPlaceIsSaidSo() throws Exception {
        openFromHomePanel();
        type(R.id.start_btn, "火星基地");
        type(R.id.end_btn, "雷峰塔");
        screen.secondButton();
        // A name with no match fails the lookup: a toast names it and the route input page stays
        // on top.
        MapScreen.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("没有找到“火星基地”", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.RouteInputContainer, home.getTopPageId());
    }
}
