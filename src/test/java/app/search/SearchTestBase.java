package app.search;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.map.home.AppLaunch;
import app.map.home.MapHomeActivity;
import app.map.home.R;
import app.quanera.BubblePagerFragment;
import app.ui.pullrefresh.PagerHelper;

import com.b.a.tile.TilesView;
import com.mirora.PointF2;
import com.mirora.poi.PoiItem;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import stubs.gl.MapSurface;
import stubserver.StubServer;

/** The map screen pointed at the stand-in server, its map drawn by hand; what the search tests share. */
public abstract class SearchTestBase {

    protected StubServer server;
    protected MapHomeActivity home;
    private TilesView tiles;
    private MapSurface surface;

    @Before
    public void startApp() throws Exception {
        // Port 0 takes any free port. AppLaunch.pointAt runs before the activity is built, so the
        // map screen starts against this server from its first request.
        server = new StubServer(0, new File("stubs/server/data")).start();
        AppLaunch.pointAt(server);
        home = Robolectric.buildActivity(MapHomeActivity.class).setup().get();
        tiles = home.getMapView().getMapView().getTilesView();
        surface = new MapSurface(tiles);
        // One frame is drawn and the looper drained before any test runs, so every test starts
        // with the map already on screen.
        drawFrame();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Draws a frame; returns the names of its GL calls. */
    protected List<String> drawFrame() {
        List<String> calls = surface.drawFrame();
        // Runs what the frame posted to the main looper, so callers see its effects as well as the
        // call list.
        idle();
        return calls;
    }

    /** A finger on the map at that point of the screen. */
    protected void touch(int action, PointF2 at) {
        // Down time and event time are both now, so each event stands alone. The last argument is
        // the meta state, none here.
        long now = SystemClock.uptimeMillis();
        tiles.onTouchEvent(MotionEvent.obtain(now, now, action, at.x, at.y, 0));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock in step, until the condition holds (background queries post their answers). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 750 rounds of 20 ms: the looper clock moves 15 s in all, and the test waits at least 15
        // s of real time. The sleep gives background threads real time to post their answers.
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    protected void click(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    protected EditText box() {
        return home.findViewById(R.id.searchbar_edt);
    }

    /** Types into the search box and presses its second button ("search"). */
    protected void search(String keyword) {
        box().setText(keyword);
        click(R.id.btn2);
    }

    /** Waits for the result list and returns its items. */
    protected List<PoiItem> awaitList() throws Exception {
        waitFor(() -> home.getTopPageId() == R.id.PoiListContainer && list().isShown());
        return home.getCollectPage().getItems();
    }

    protected ListView list() {
        return home.findViewById(R.id.result_list);
    }

    /** The text of a view in the list's row at that position. */
    protected String rowText(int position, int id) {
        // getChildAt counts only the rows on screen, so the first visible position is subtracted.
        // The row must be visible.
        View row = list().getChildAt(position - list().getFirstVisiblePosition());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The text of the view with that id in the bubble pager's current page. */
    protected String bubbleText(int id) {
        BubblePagerFragment bubble = home.getCityPage();
        ViewPager pager = (ViewPager) bubble.getChildAt(0);
        List<View> pages = ((PagerHelper.ListPagerAdapter) pager.getAdapter()).views;
        // The current item is reduced modulo the page count, so an index past the end of the list
        // still maps to one of its pages.
        return ((TextView) pages.get(pager.getCurrentItem() % pages.size()).findViewById(id)).getText().toString();
    }
}
