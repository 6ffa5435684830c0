package com.zaltetia.android.maps.v3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.b.a.tile.TilesView;

import java.lang.reflect.Field;

import javax.microedition.khronos.opengles.GL10;

import stubs.gl.PlainGL10;

/** Test helper: opens the SDK's MapView in an activity and draws its frames with the plain GL stand-in. */
public final class SdkMaps {

    private static final GL10 GL = PlainGL10.create();

    public static MapView open(Activity activity) {
        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        mapView.onCreate(activity.getApplication(), null);
        TilesView tiles = tiles(mapView);
        renderer(tiles).onSurfaceCreated(GL, null);
        renderer(tiles).onSurfaceChanged(GL, tiles.getViewSize().x, tiles.getViewSize().y);
        frame(mapView);
        return mapView;
    }

    public static TilesView tiles(MapView mapView) {
        return MapViewHelper.getEngine(mapView).getMapView().getTilesView();
    }

    /** Draws one frame and runs what it posted to the main thread. */
    public static void frame(MapView mapView) {
        renderer(tiles(mapView)).onDrawFrame(GL);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down and up at a screen point, then the engine's tap delay. */
    public static void tap(MapView mapView, float x, float y) {
        long now = SystemClock.uptimeMillis();
        tiles(mapView).onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tiles(mapView).onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    private static TilesView.GlRenderer renderer(TilesView tiles) {
        try {
            Field field = TilesView.class.getDeclaredField("glRenderer");
            field.setAccessible(true);
            return (TilesView.GlRenderer) field.get(tiles);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
