package app.route;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.map.home.AppLaunch;
import app.map.home.MapHomeActivity;

import com.b.a.tile.TilesView;
import com.mirora.GeoPoint2;
import com.mirora.PointF2;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.gl.MapSurface;
import stubserver.StubServer;

/** The map screen started from the launcher against the stand-in server, with its map view drawn and touched. */
final class MapScreen {

    final StubServer server;
    final MapHomeActivity home;
    private final TilesView tiles;
    private final MapSurface surface;

    MapScreen() throws Exception {
        // Port 0 here; ResultsTest reads the bound port back with getPort to restart the server on
        // that same port.
        server = new StubServer(0, new File("stubs/server/data")).start();
        // The app is pointed at the server before the splash starts it, so its first requests
        // already go there.
        AppLaunch.pointAt(server);
        AppLaunch.forgetLocationManager();
        home = AppLaunch.fromSplash();
        tiles = home.getMapView().getMapView().getTilesView();
        surface = new MapSurface(tiles);
        // A first frame is drawn so the map is on screen before any test converts points or
        // touches it.
        frame();
    }

    void stop() {
        home.getMapView().clearItems();
        server.stop();
    }

    /** A GPS fix as the platform reports it. */
    void gpsFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(20f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** Draws a frame; returns the names of its GL calls. */
    List<String> frame() {
        List<String> calls = surface.drawFrame();
        idle();
        return calls;
    }

    static void idle() {
        // Runs every task now queued on the main looper; tasks posted for later wait until the
        // looper clock reaches them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background queries finish and hand their results to the UI thread, until done says so. */
    static void await(Callable<Boolean> done) throws Exception {
        // 1200 tries 25 ms apart make about 30 s. The failure message carries the latest toast,
        // which is where the app reports errors.
        for (int i = 0; i < 1200; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** The device's back key. */
    void back() {
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    void click(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    /** The shared bar's second button (search, start navigation, show on map, undo...). */
    void secondButton() {
        home.getHistoryPage().secondButton.performClick();
        idle();
    }

    static void clickRow(ListView list, int position) {
        // The list is measured 720 px wide and up to 4000 px tall, then laid out, so its rows
        // exist as child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, list.getMeasuredHeight());
        // getChildAt takes the index among visible rows, hence the position minus the first
        // visible one.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    /** A finger held on the map at the point until the long press is reported. */
    void longPress(GeoPoint2 point) throws InterruptedException {
        frame();
        PointF2 p = home.getMapView().toScreenPoint(point);
        long now = SystemClock.uptimeMillis();
        tiles.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // The hold is 1300 ms of real time before the looper runs, so the long press is due when
        // idle runs.
        Thread.sleep(1300);
        idle();
        // The up event's time matches the 1300 ms hold.
        tiles.onTouchEvent(MotionEvent.obtain(now, now + 1300, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }

    /** A finger tap on the map at the point; taps closer than 200 ms would make a double tap. */
    void tap(GeoPoint2 point) throws InterruptedException {
        // The screen point is taken from a freshly drawn map.
        frame();
        PointF2 p = home.getMapView().toScreenPoint(point);
        long now = SystemClock.uptimeMillis();
        tiles.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        tiles.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // 250 ms passes both in real time and on the looper clock, past the 200 ms window. The tap
        // then counts as single, and the next one cannot join it into a double tap.
        Thread.sleep(250);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        frame();
    }
}
