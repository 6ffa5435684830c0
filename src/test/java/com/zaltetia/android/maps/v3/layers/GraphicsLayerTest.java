/*
 * Robolectric tests of graphics layers on a map opened through SdkMaps and centred on West Lake at
 * zoom 14 before each test. The checks read what a layer hands to the engine's TilesView under the
 * layer's internal name: markers and text appear as cache data entries and shapes as overlay
 * layers, and both disappear as graphics are removed. Taps go through SdkMaps.tap, and the
 * location layer turns a fix into an accuracy circle and a point.
 */
package com.zaltetia.android.maps.v3.layers;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;

import com.b.a.tile.LineOverlay;
import com.b.a.tile.PolylineLayer;
import com.b.a.tile.TilesView;
import com.pellatec.map.tile.CircleOverlay;
import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapView;
import com.zaltetia.android.maps.v3.SdkMaps;
import com.zaltetia.android.maps.v3.geometry.GeoCircle;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.graphics.BitmapDescriptorFactory;
import com.zaltetia.android.maps.v3.graphics.Circle;
import com.zaltetia.android.maps.v3.graphics.Graphic;
import com.zaltetia.android.maps.v3.graphics.Marker;
import com.zaltetia.android.maps.v3.graphics.Polygon;
import com.zaltetia.android.maps.v3.graphics.Polyline;
import com.zaltetia.android.maps.v3.graphics.Text;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Graphics layers on the SDK's map: markers, text and shapes handed to the engine, taps, my location. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class GraphicsLayerTest {

    private static final GeoPoint WEST_LAKE = new GeoPoint(120.15, 30.25);

    private MapView mapView;
    private EzMap map;
    private TilesView tiles;

    @Before
    public void setUp() {
        mapView = SdkMaps.open(Robolectric.buildActivity(Activity.class).setup().get());
        map = mapView.getMap();
        tiles = SdkMaps.tiles(mapView);
        map.centerAt(WEST_LAKE, false);
        map.zoomTo(14, false);
    }

    @Test
    public void everyKindOfGraphicReachesTheEngineAndLeavesIt() {
        GraphicsLayer layer = new GraphicsLayer();
        map.addLayer(layer);
        assertTrue(layer.isInitialized());
        Marker marker = new Marker(WEST_LAKE, BitmapDescriptorFactory.defaultMarker(), 0.5f, 1f);
        Polyline line = new Polyline(new GeoPoint[] { new GeoPoint(120.14, 30.24), new GeoPoint(120.16, 30.26) }, Color.RED, 3);
        layer.addGraphics(new Graphic[] { marker, new Text(new GeoPoint(120.16, 30.25), "West Lake", 12, Color.BLACK, 0.5f, 0.5f), line,
                new Polygon(new GeoPoint[] { new GeoPoint(120.14, 30.24), new GeoPoint(120.15, 30.24), new GeoPoint(120.15, 30.25) }, Color.BLUE),
                new Circle(WEST_LAKE, 300, Color.GREEN) });
        String name = layer.getNameInternal();
        // Of the five graphics, the marker and the text are the two cache data entries, and the
        // line, polygon and circle are the three overlays.
        assertEquals(2, tiles.findCacheData(name).size());
        assertEquals(3, tiles.getOverlayLayers(name).size());
        // Overlays keep the order in which the graphics were added: the polyline, then the
        // polygon, then the circle.
        assertTrue(tiles.getOverlayLayers(name).get(0) instanceof LineOverlay);
        assertTrue(tiles.getOverlayLayers(name).get(1) instanceof PolylineLayer);
        assertTrue(tiles.getOverlayLayers(name).get(2) instanceof CircleOverlay);
        // One frame is drawn with every kind of graphic in the engine.
        SdkMaps.frame(mapView);

        layer.removeGraphic(line);
        layer.removeGraphic(marker);
        // Removing the line and the marker drops one entry of each kind, while the layer still
        // holds the other three graphics.
        assertEquals(1, tiles.findCacheData(name).size());
        assertEquals(2, tiles.getOverlayLayers(name).size());
        assertEquals(3, layer.getGraphics().size());
        layer.removeAll();
        // After removeAll the engine has no entry under the name at all: null, not an empty list.
        assertNull(tiles.findCacheData(name));
        assertNull(tiles.getOverlayLayers(name));
    }

    @Test
    public void tapOnAMarkerReachesTheGraphicListener() {
        GraphicsLayer layer = new GraphicsLayer();
        map.addLayer(layer);
        final List<Graphic> clicked = new ArrayList<Graphic>();
        layer.setOnGraphicClickListener(new GraphicsLayer.OnGraphicClickListener() {
            public void onGraphicClicked(Graphic graphic) {
                clicked.add(graphic);
            }
        });
        Marker marker = new Marker(WEST_LAKE, BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.DEFAULT_MARKER.AZURE));
        layer.addGraphic(marker);
        // A frame is drawn before the tap, with the marker already in the engine.
        SdkMaps.frame(mapView);
        PointF at = map.toScreenPoint(WEST_LAKE);
        // SdkMaps.tap sends a down and an up at this screen point, then advances the main looper
        // by 300 ms for the tap delay.
        SdkMaps.tap(mapView, at.x, at.y);
        assertEquals(1, clicked.size());
        assertSame(marker, clicked.get(0));
        // A tap 200 pixels to the right of and below the marker does not hit it.
        SdkMaps.tap(mapView, at.x + 200, at.y + 200);
        assertEquals(1, clicked.size());
    }

    @Test
    public void myLocationLayerShowsTheFixWithItsAccuracy() {
        MyLocationLayer me = new MyLocationLayer();
        map.addLayer(me);
        Location fix = new Location("gps");
        fix.setLongitude(120.17);
        fix.setLatitude(30.27);
        fix.setAccuracy(40);
        me.setLocation(fix);
        List<Graphic> graphics = me.getGraphics();
        // The accuracy circle comes first, with the fix's 40 m as its radius, followed by the
        // point; in the engine they give one overlay and one cache entry.
        assertEquals(2, graphics.size());
        assertEquals(40, ((GeoCircle) graphics.get(0).getGeometry()).getRadius(), 0);
        assertEquals(120.17, ((GeoPoint) graphics.get(1).getGeometry()).getX(), 0);
        assertEquals(1, tiles.findCacheData(me.getNameInternal()).size());
        assertEquals(1, tiles.getOverlayLayers(me.getNameInternal()).size());

        // In FOLLOWING mode a new fix, here the same Location object moved east, recentres the map
        // on it and replaces the two graphics rather than adding more.
        me.setMode(MyLocationLayer.LocationMode.FOLLOWING);
        fix.setLongitude(120.2);
        me.setLocation(fix);
        assertEquals(2, me.getGraphics().size());
        assertEquals(120.2, map.getCenter().getX(), 1e-6);
    }
}
