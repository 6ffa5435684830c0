package com.zaltetia.android.maps.v3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.b.a.tile.TilesView;

import java.util.Map;
import java.util.WeakHashMap;

import stubs.gl.MapSurface;

/** Test helper: opens the SDK's MapView in an activity and draws its frames with the plain GL stand-in. */
public final class SdkMaps {

    /**
     * One surface per TilesView, registered by open(). Weak keys let the surface go with its view.
     */
    private static final Map<TilesView, MapSurface> SURFACES = new WeakHashMap<TilesView, MapSurface>();

    public static MapView open(Activity activity) {
        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        mapView.onCreate(activity.getApplication(), null);
        // frame() looks the surface up here. For a MapView not made by open(), get() returns null
        // and frame() throws.
        SURFACES.put(tiles(mapView), new MapSurface(tiles(mapView)));
        frame(mapView);
        return mapView;
    }

    public static TilesView tiles(MapView mapView) {
        return MapViewHelper.getEngine(mapView).getMapView().getTilesView();
    }

    /** Draws one frame and runs what it posted to the main thread. */
    public static void frame(MapView mapView) {
        SURFACES.get(tiles(mapView)).drawFrame();
        // Runs what the frame posted to the main looper, so tests can assert right after frame().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down and up at a screen point, then the engine's tap delay. */
    public static void tap(MapView mapView, float x, float y) {
        long now = SystemClock.uptimeMillis();
        tiles(mapView).onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger goes up 50 ms after going down, so the engine sees a tap, not a press.
        tiles(mapView).onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the main looper by 300 ms of clock time so the engine's delayed tap handling
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }
}
