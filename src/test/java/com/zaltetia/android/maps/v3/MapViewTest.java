/*
 * Robolectric tests of the SDK's MapView and EzMap. Each test gets a fresh activity and either
 * opens a view through SdkMaps or builds one by hand when a licence must be given before onCreate.
 * Where results depend on work posted to the main looper, idle() runs that work before they are
 * read. The SDK's GeoPoint is (longitude, latitude), while the engine's GeoPoint2 is (latitude,
 * longitude).
 */
package com.zaltetia.android.maps.v3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mirora.MapLayout;
import com.mirora.map.MapView2;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The SDK's map view and its EzMap: licence banner, camera, events, point picker and info window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class MapViewTest {

    private Activity activity;
    private MapView mapView;
    private EzMap map;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void create() {
        mapView = SdkMaps.open(activity);
        map = mapView.getMap();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the first TextView child as the licence banner and returns null if there is none,
     * which would make the assertions that use it throw.
     */
    private TextView licenceText() {
        for (int i = 0; i < mapView.getChildCount(); i++)
            if (mapView.getChildAt(i) instanceof TextView)
                return (TextView) mapView.getChildAt(i);
        return null;
    }

    @Test
    public void mapShowsOverTheEngineWithTheLicenceRefusal() {
        mapView = new MapView(activity);
        mapView.initLicenseAsDevelopement(new ByteArrayInputStream("licence".getBytes()));
        mapView.onCreate(activity.getApplication(), null);
        map = mapView.getMap();
        // The engine's MapLayout is the first child, so it is drawn beneath the banner.
        assertTrue(mapView.getChildAt(0) instanceof MapLayout);
        assertEquals(View.VISIBLE, licenceText().getVisibility());
        assertTrue(licenceText().getText().toString().contains("stand-in refuses"));
        // the map still works under the banner
        map.centerAt(new GeoPoint(120.16, 30.25), false);
        assertEquals(120.16, map.getCenter().getX(), 1e-6);

        MapView other = new MapView(activity);
        other.initLicenseAsDevelopement("");
        other.onCreate(activity.getApplication(), null);
        // The second view gets an empty licence path; if it had no TextView child, this loop would
        // assert nothing.
        for (int i = 0; i < other.getChildCount(); i++)
            if (other.getChildAt(i) instanceof TextView)
                assertTrue(((TextView) other.getChildAt(i)).getText().toString().contains("许可文件路径为空"));
    }

    @Test
    public void ezMapMovesZoomsAndConvertsPoints() {
        create();
        map.centerAt(new GeoPoint(120.16, 30.25), false);
        map.zoomTo(12, false);
        assertEquals(12, map.getZoom(), 0);
        assertEquals(30.25, map.getCenter().getY(), 1e-6);
        // A zoom past the maximum is clamped to getMaxZoomLevel().
        map.zoomTo(40, false);
        assertEquals(map.getMaxZoomLevel(), map.getZoom(), 0);
        // zoomOut steps down exactly one level.
        map.zoomOut();
        assertEquals(map.getMaxZoomLevel() - 1, map.getZoom(), 0);

        PointF screen = map.toScreenPoint(new GeoPoint(120.16, 30.25));
        // The screen point is rounded to whole pixels, so the round trip is only checked to 1e-4
        // degree.
        GeoPoint back = map.toMapPoint(new Point(Math.round(screen.x), Math.round(screen.y)));
        assertEquals(120.16, back.getX(), 1e-4);
        assertEquals(30.25, back.getY(), 1e-4);
        Envelope visible = map.getEnvelopeOfVisibleMap();
        assertTrue(visible.contains(120.16, 30.25));
        // One degree is 111189.58 m here, which is less than the 111319.49 m the geodesic test
        // derives from the WGS 84 axis.
        assertEquals(111189.58, map.degreesToMeters(1), 0.01);
        // A degree of longitude along the centre's parallel is cos(latitude) of a degree of latitude.
        assertEquals(1, map.metersToDegrees(map.degreesToMeters(1) * Math.cos(Math.toRadians(30.25))), 1e-3);

        // Envelope takes (xmin, ymin, xmax, ymax), giving half a degree each way; the fit zoom is
        // only bounded to the range 8 to 11.
        map.setExtent(new Envelope(120, 30, 120.5, 30.5));
        assertTrue(map.getZoom() >= 8 && map.getZoom() <= 11);
    }

    @Test
    public void mapEventsReachTheListeners() {
        create();
        final List<String> heard = new ArrayList<String>();
        map.setOnMapClickListener(new EzMap.OnMapClickListener() {
            public void onMapClick(GeoPoint point) {
                heard.add("click " + point.getX() + " " + point.getY());
            }
        });
        map.setOnMapLongClickListener(new EzMap.OnMapLongClickListener() {
            public void onMapLongClick(GeoPoint point) {
                heard.add("long " + point.getX());
            }
        });
        map.setOnMapDoubleClickListener(new EzMap.OnMapDoubleClickListener() {
            public void onMapDoubleClick(GeoPoint point) {
                heard.add("double " + point.getX());
            }
        });
        // Calls the engine's gesture handlers directly and skips touch decoding; GeoPoint2 takes
        // latitude first, so 30.5 is the latitude in each call.
        MapView2 engine = MapViewHelper.getEngine(mapView).getMapView();
        engine.onSingleTap(new com.mirora.map.GeoPoint2(30.5, 120.5));
        engine.onLongPress(new com.mirora.map.GeoPoint2(30.5, 121.0));
        engine.onDoubleTap(new com.mirora.map.GeoPoint2(30.5, 121.5));
        idle();
        // The entries show that each listener fired once, in call order, with longitude as x.
        assertEquals("[click 120.5 30.5, long 121.0, double 121.5]", heard.toString());
    }

    @Test
    public void pointPickerAndInfoWindowFollowTheMap() {
        create();
        map.centerAt(new GeoPoint(120.16, 30.25), false);
        // The picker sits at the map centre, so it reads back the centre set above.
        map.setPointPickerVisible(true);
        idle();
        GeoPoint picked = map.getPositionOfPointPicker();
        assertEquals(120.16, picked.getX(), 1e-3);
        assertEquals(30.25, picked.getY(), 1e-3);

        InfoWindow info = map.getInfoWindow();
        // A new info window starts hidden.
        assertFalse(info.isShowing());
        info.setContent("West Lake");
        info.show(new GeoPoint(120.15, 30.24));
        assertTrue(info.isShowing());
        assertEquals(120.15, info.getPoint().getX(), 1e-9);
        // The content is a view group whose first child is a TextView holding the text set above.
        assertEquals("West Lake", ((TextView) info.getContent().getChildAt(0)).getText().toString());
        info.hide();
        assertFalse(info.isShowing());
    }
}
