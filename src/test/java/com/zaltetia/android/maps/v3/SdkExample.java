/*
 * Prints results instead of asserting them. After the layers and the marker are added and the
 * camera is set, it draws frames on this thread until the engine's tile map holds a tile of the
 * WMS layer. It then prints that tile, the layer statuses, the visible envelope and any licence
 * banner. The view is attached and given its licence before onCreate, the same order the other
 * tests use.
 */
package com.zaltetia.android.maps.v3;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.graphics.BitmapDescriptorFactory;
import com.zaltetia.android.maps.v3.graphics.Marker;
import com.b.a.tile.RenderItem;
import com.zaltetia.android.maps.v3.layers.GraphicsLayer;
import com.zaltetia.android.maps.v3.layers.ogc.WMSLayer;
import com.zaltetia.android.maps.v3.layers.ogc.WMSLayerInfo;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayerEx;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayerInfo;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.gl.MapSurface;
import stubserver.StubServer;

/**
 * Example of the SDK (README, "The map SDK"): a MapView in an activity under Robolectric, a WMTS
 * layer read from the stand-in server's capabilities, a WMS layer whose map tiles come from GetMap, and a
 * graphics layer with a marker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // The URLs below are built from server.getPort(), so they follow whatever port the server
        // reports after start().
        StubServer server = new StubServer(0, new File("stubs/server/data")).start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        mapView.initLicenseAsDevelopement(new ByteArrayInputStream("a licence file".getBytes()));
        mapView.onCreate(activity.getApplication(), null);
        EzMap map = mapView.getMap();

        WMTSLayerEx wmts = new WMTSLayerEx("http://127.0.0.1:" + server.getPort() + "/wmts", null,
                activity.getCacheDir().getPath(), null, null);
        map.addLayer(wmts);
        WMSLayer wms = new WMSLayer("http://127.0.0.1:" + server.getPort() + "/wms",
                new WMSLayerInfo().setVisibleLayers(new String[] {"roads"}).setFormat("image/png"));
        map.addLayer(wms);
        GraphicsLayer graphics = new GraphicsLayer();
        map.addLayer(graphics);
        GeoPoint westLake = new GeoPoint(120.15, 30.25);
        graphics.addGraphic(new Marker(westLake, BitmapDescriptorFactory.defaultMarker()));
        map.centerAt(westLake, false);
        map.zoomTo(12, false);

        for (WMTSLayerInfo info : wmts.getLayerInfos())
            System.out.println("WMTS layer " + info.getLayerName() + ": style " + info.getStyle() + ", "
                    + info.getFormat() + ", tile matrix set " + info.getTileMatrixSet());
        System.out.println("WMTS layer " + wmts.getStatus() + ", graphics layer " + graphics.getStatus()
                + " with a marker at " + graphics.getGraphics().get(0).getGeometry());
        // frames as the device's GL thread draws them, until a WMS image is in the engine
        MapSurface surface = new MapSurface(SdkMaps.tiles(mapView));
        RenderItem wmsTile = null;
        // The loop allows at most 200 frames with 50 ms pauses, about 10 s of waiting, and ends
        // after the first frame that yields a WMS tile; if none appears, wmsTile stays null and
        // the print below throws a NullPointerException.
        for (int i = 0; i < 200 && wmsTile == null; i++) {
            surface.drawFrame();
            Thread.sleep(50);
            // The tiles view's lock is held for the whole walk over the tile map's keys, so no
            // code that takes the same lock can change them in the meantime.
            synchronized (SdkMaps.tiles(mapView).getLock()) {
                // Tiles are matched by layer ID; when several match, the last one iterated is
                // kept.
                for (RenderItem tile : SdkMaps.tiles(mapView).getTileMap().keySet())
                    if (tile.layer == wms.getID())
                        wmsTile = tile;
            }
        }
        System.out.println("WMS layer " + wms.getStatus() + ", map tile " + wmsTile.position.level + "/"
                + wmsTile.position.column + "/" + wmsTile.position.row + " drawn from a GetMap image");
        Envelope seen = map.getEnvelopeOfVisibleMap();
        System.out.printf("centre %s at zoom %.0f; visible %.3f..%.3f E, %.3f..%.3f N%n", map.getCenter(),
                map.getZoom(), seen.getxMin(), seen.getxMax(), seen.getyMin(), seen.getyMax());
        for (int i = 0; i < mapView.getChildCount(); i++)
            if (mapView.getChildAt(i) instanceof TextView)
                System.out.println("licence banner: " + ((TextView) mapView.getChildAt(i)).getText());
        // The server is stopped only if the run gets this far; an exception above leaves it
        // running.
        server.stop();
    }
}
