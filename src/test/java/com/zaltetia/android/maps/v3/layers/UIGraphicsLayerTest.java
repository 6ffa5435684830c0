/*
 * Robolectric tests of UIGraphicsLayer sketching. setUp opens a map at zoom 14, adds the layer
 * bound to the MapView, and records every finished sketch as its WKT followed by the buffer
 * radius. Taps reach the engine's single-tap handler directly, while paint mode is driven by touch
 * events on the MapView's last child view. Tests parse the WKT back with GeometryReader after
 * removing the radius suffix.
 */
package com.zaltetia.android.maps.v3.layers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mirora.map.MapView2;
import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapView;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.SdkMaps;
import com.zaltetia.android.maps.v3.geometry.GeoCircle;
import com.zaltetia.android.maps.v3.geometry.GeoLineString;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.GeoPolygon;
import com.zaltetia.android.maps.v3.io.GeometryReader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Sketching on the SDK's map: taps build a line, a polygon or a circle; a finger stroke is read as WKT. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class UIGraphicsLayerTest {

    private MapView mapView;
    private EzMap map;
    private UIGraphicsLayer sketch;
    /**
     * Each finished sketch adds one entry, the WKT, a space and the radius, in the order the
     * sketches finish.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() {
        mapView = SdkMaps.open(Robolectric.buildActivity(Activity.class).setup().get());
        map = mapView.getMap();
        map.centerAt(new GeoPoint(120.15, 30.25), false);
        map.zoomTo(14, false);
        sketch = new UIGraphicsLayer(mapView);
        map.addLayer(sketch);
        sketch.setOnPaintFinishedListener(new UIGraphicsLayer.OnPaintFinishedListener() {
            public void onPaintFinished(String wkt, double radius) {
                results.add(wkt + " " + radius);
            }
        });
    }

    private void tapAt(double lon, double lat) {
        MapView2 engine = MapViewHelper.getEngine(mapView).getMapView();
        // GeoPoint2 takes latitude first; idling the main looper afterwards runs whatever the tap
        // posted.
        engine.onSingleTap(new com.mirora.map.GeoPoint2(lat, lon));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapsSketchALineAndAPolygon() throws Exception {
        sketch.beginDraw(UIGraphicsLayer.MODE.DRAW_POLYLINE);
        tapAt(120.1, 30.2);
        tapAt(120.2, 30.2);
        tapAt(120.2, 30.3);
        // each tap replaces the line drawn so far; the three taps are marked
        assertEquals(4, sketch.getGraphics().size());
        // endDraw(false) keeps the sketched line on the layer and still reports it; its radius is
        // 0.0 because no buffer has been set yet.
        sketch.endDraw(false);
        // This radius is set after the line is finished, so it applies only to the polygon.
        sketch.setBufferRadius(25);
        sketch.beginDraw(UIGraphicsLayer.MODE.DRAW_POLYGON);
        tapAt(120.1, 30.2);
        tapAt(120.2, 30.2);
        tapAt(120.2, 30.3);
        sketch.endDraw(true);
        // the kept line stays, the polygon and every tap mark go
        assertEquals(1, sketch.getGraphics().size());
        // Ending a sketch returns the layer to DRAW_NULL.
        assertEquals(UIGraphicsLayer.MODE.DRAW_NULL, sketch.getMode());

        assertTrue(results.get(0).endsWith(" 0.0"));
        GeoLineString line = (GeoLineString) GeometryReader.getInstance().read(results.get(0).replace(" 0.0", ""));
        assertEquals(3, line.getNumPoints());
        assertEquals(30.3, line.getEndPoint().getY(), 1e-9);
        assertTrue(results.get(1).endsWith(" 25.0"));
        GeoPolygon polygon = (GeoPolygon) GeometryReader.getInstance().read(results.get(1).replace(" 25.0", ""));
        // Three taps give three points, and the ring's closing repeat is not counted.
        assertEquals(3, polygon.getExteriorRing().getNumPoints());
        // The triangle's legs are 0.1 degree each, so its planar area is 0.1 × 0.1 / 2 = 0.005
        // square degrees.
        assertEquals(0.005, polygon.getArea(), 1e-9);
    }

    @Test
    public void secondTapSetsTheCircleRadiusInMetres() {
        sketch.showPathNodes(true);
        sketch.beginDraw(UIGraphicsLayer.MODE.DRAW_CIRCLE);
        tapAt(120.15, 30.25);
        tapAt(120.15, 30.26);
        // Two taps in circle mode leave two graphics, with the circle first.
        assertEquals(2, sketch.getGraphics().size());
        GeoCircle circle = (GeoCircle) sketch.getGraphics().get(0).getGeometry();
        // 0.01 degree of latitude is about 1112 m (roughly 111.2 km per degree), so the second
        // tap's distance from the first sets the radius.
        assertEquals(1112, circle.getRadius(), 2);
        sketch.endDraw(true);
        // endDraw(true) empties the layer.
        assertTrue(sketch.getGraphics().isEmpty());
    }

    @Test
    public void fingerStrokeIsReadAsALineWithItsBuffer() throws Exception {
        // The buffer radius is set before the stroke, so the report carries 100.0.
        sketch.setBufferRadius(100);
        sketch.beginDraw(UIGraphicsLayer.MODE.DRAW_PAINT);
        // The stroke goes to the MapView's last child, the view that receives paint-mode touches.
        View pad = mapView.getChildAt(mapView.getChildCount() - 1);
        PointF a = map.toScreenPoint(new GeoPoint(120.14, 30.25));
        PointF b = map.toScreenPoint(new GeoPoint(120.16, 30.25));
        long now = SystemClock.uptimeMillis();
        // There are four events but three positions: down at a, a move to the midpoint, a move to
        // b, and an up that repeats b and adds no point.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, a.x, a.y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (a.x + b.x) / 2, a.y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, b.x, b.y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, b.x, b.y, 0));
        // The stroke is reported on ACTION_UP, without any endDraw call.
        assertEquals(1, results.size());
        assertTrue(results.get(0).endsWith(" 100.0"));
        GeoLineString stroke = (GeoLineString) GeometryReader.getInstance().read(results.get(0).replace(" 100.0", ""));
        assertEquals(3, stroke.getNumPoints());
        assertEquals(120.14, stroke.getStartPoint().getX(), 1e-3);
        assertEquals(120.16, stroke.getEndPoint().getX(), 1e-3);
        assertEquals(30.25, stroke.getEndPoint().getY(), 1e-3);
        // the stroke and its 100 m buffer are shown
        assertEquals(2, sketch.getGraphics().size());
        sketch.endDraw(true);
        // Ending the sketch removes that view from the MapView.
        assertEquals(-1, mapView.indexOfChild(pad));
    }
}
