/*
 * Tests WMTS and WMS layers against a local HTTP server whose tiles are filled with a colour
 * computed from the request, so a pixel shows which tile or box was asked for. Loaders are called
 * directly and their result compared with the expected colour and with the SQLite cache they write
 * to. The map-based tests open a map view, add a layer, and run frames until one of its tiles has
 * arrived, then check its colour against its tile key. Capabilities parsing is checked for layer
 * lists, layer choice, an unreachable server, and corner axis order; WMS rendering for image size
 * limits and CRS handling.
 */
package com.zaltetia.android.maps.v3.layers.ogc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.b.a.tile.RenderItem;
import com.b.a.tile.TilesView;
import com.mirora.map.OutlineTile;
import com.pellatec.tiles.TileKey;
import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapView;
import com.zaltetia.android.maps.v3.SdkMaps;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.layers.Layer;
import com.zaltetia.android.maps.v3.layers.LayerUtils;
import com.zaltetia.android.maps.v3.layers.tiles.RestTileLoader;
import com.zaltetia.android.maps.v3.layers.tiles.SqliteTileSource;
import com.zaltetia.android.maps.v3.layers.tiles.WmtsTileLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import map.tile.TileMath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import stubserver.TileHandler;

/** WMTS and WMS layers against the stand-in tile server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class OgcLayerTest {

    private static StubServer server;
    private static String url;

    /**
     * A fresh folder per test holds the tile caches, so no test sees another's cached tiles.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(0, new File("stubs/server/data")).start();
        // All OGC requests go to the /ows path of the server.
        url = "http://127.0.0.1:" + server.getPort() + "/ows";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private SqliteTileSource cache() {
        // Each call opens a cache on the same file in this test's folder.
        return new SqliteTileSource(new File(dir.getRoot(), "test.cache"), null);
    }

    @Test
    public void wmtsLayerWithGivenParametersFetchesAndCachesTiles() {
        WMTSLayerInfo info = new WMTSLayerInfo().setLayerName("traffic1").setStyle("default")
                .setFormat("image/png").setTileMatrixSet("c");
        WMTSLayer layer = new WMTSLayer(url, info, null, dir.getRoot().getPath());
        // The grid starts at longitude -180 and its resolution at level 3 is 1.40625 / 8 =
        // 0.17578125 degrees per pixel.
        assertEquals(-180, layer.getTileInfo().getOriginx(), 0);
        assertEquals(1.40625 / 8, layer.getTileInfo().getResolution(3), 0);
        SqliteTileSource cache = cache();
        WmtsTileLoader loader = new WmtsTileLoader(url, info, cache, layer.getTileInfo());
        // engine tile (0, 2) at zoom 3 is cut from grid column 4, row 0
        int colour = TileHandler.tileColour("traffic1", 3, 4, 0);
        // The centre pixel must carry the server's colour, both from the loader and from the cache
        // it filled.
        assertEquals(colour, loader.getTile(0, 2, 3).getPixel(128, 128));
        assertEquals(colour, cache.getTile(0, 2, 3).getPixel(128, 128));
        // grid column 14 does not exist at zoom 3: the server refuses and nothing is cached
        assertNull(loader.getTile(10, 2, 3));
        assertNull(cache.getTile(10, 2, 3));
        // values are sent URL-encoded
        WmtsTileLoader odd = new WmtsTileLoader(url + "?key=1", info.setLayerName("a&b"), null, null);
        assertEquals(TileHandler.tileColour("a&b", 3, 4, 0), odd.getTile(0, 2, 3).getPixel(0, 0));
    }

    @Test
    public void wmtsLayerOnTheMapGetsItsTilesFromTheServer() throws Exception {
        // The map needs a running activity; SdkMaps.open attaches a map view to it.
        MapView mapView = SdkMaps.open(Robolectric.buildActivity(Activity.class).setup().get());
        EzMap map = mapView.getMap();
        WMTSLayerInfo info = new WMTSLayerInfo().setLayerName("traffic3").setStyle("default")
                .setFormat("image/png").setTileMatrixSet("c");
        WMTSLayer layer = new WMTSLayer(url, info, null, dir.getRoot().getPath());
        map.addLayer(layer);
        assertTrue(layer.isInitialized());
        Map.Entry<RenderItem, OutlineTile> got = fetchedTile(mapView, layer);
        TileKey key = got.getKey().position;
        List<Integer> colours = new ArrayList<Integer>();
        // The grid column is the engine column plus 1 << (level - 1), as with 0 + 4 = 4 at zoom 3;
        // any row's colour is accepted, so only the column is checked.
        for (int row = 0; row < 1 << (key.level - 1); row++)
            colours.add(TileHandler.tileColour("traffic3", key.level, key.column + (1 << (key.level - 1)), row));
        assertTrue(colours.contains(got.getValue().bitmap.getPixel(128, 0)));
        // The layer is removed and destroyed so its loaders stop.
        map.removeLayer(layer);
        layer.onDestroy();
    }

    /** Frames over Hangzhou at zoom 5 until one of the layer's tiles has come in from the server. */
    private static Map.Entry<RenderItem, OutlineTile> fetchedTile(MapView mapView, Layer layer) throws InterruptedException {
        // Both moves are made without animation so the first frame already asks for the right
        // tiles.
        mapView.getMap().centerAt(new GeoPoint(120.15, 30.25), false);
        mapView.getMap().zoomTo(5, false);
        // frames ask the layer for the tiles it lacks; its loaders fetch them from the server
        TilesView tiles = SdkMaps.tiles(mapView);
        Map.Entry<RenderItem, OutlineTile> got = null;
        // Up to 400 frames with 50 ms between them, about 20 s; a later match in the same pass
        // replaces an earlier one.
        for (int i = 0; i < 400 && got == null; i++) {
            SdkMaps.frame(mapView);
            Thread.sleep(50);
            // The tile map is filled by loader threads, so it is read under the view's lock.
            synchronized (tiles.getLock()) {
                for (Map.Entry<RenderItem, OutlineTile> e : tiles.getTileMap().entrySet())
                    if (e.getKey().layer == layer.getID() && e.getValue().bitmap != null)
                        got = e;
            }
        }
        assertNotNull(got);
        return got;
    }

    @Test
    public void wmsLayerOnTheMapGetsEachTileForItsBox() throws Exception {
        MapView mapView = SdkMaps.open(Robolectric.buildActivity(Activity.class).setup().get());
        WMSLayer layer = new WMSLayer(url, new WMSLayerInfo().setVisibleLayers(new String[] { "roads" }).setFormat("image/png"));
        mapView.getMap().addLayer(layer);
        Map.Entry<RenderItem, OutlineTile> got = fetchedTile(mapView, layer);
        TileKey key = got.getKey().position;
        // The expected colour is computed from the tile's box: pixel edges column × 256 and row ×
        // 256 turned into longitude and latitude at the level's resolution.
        double res = TileMath.resolutionAt(256, key.level);
        assertEquals(TileHandler.mapColour(TileMath.toDegrees(key.column * 256, res), TileMath.yToLatitude(key.row * 256, res),
                TileMath.toDegrees((key.column + 1) * 256, res), TileMath.yToLatitude((key.row + 1) * 256, res)),
                got.getValue().bitmap.getPixel(128, 128));
    }

    @Test
    public void wmtsLayerFromCapabilitiesDrawsItsLayersOverEachOther() {
        // With no layer given, the layer list comes from the server's capabilities.
        WMTSLayerEx layer = new WMTSLayerEx(url, null, dir.getRoot().getPath(), null, null);
        WMTSLayerInfo[] infos = layer.getLayerInfos();
        assertEquals(2, infos.length);
        assertEquals("traffic1", infos[0].getLayerName());
        assertEquals("traffic2", infos[1].getLayerName());
        assertEquals("default", infos[1].getStyle());
        assertEquals("image/png", infos[1].getFormat());
        assertEquals("c", infos[1].getTileMatrixSet());

        SqliteTileSource cache = cache();
        // The REST loader fetches every listed layer for the tile and draws them in list order.
        Bitmap tile = new RestTileLoader(url, cache, layer, layer.getTileInfo()).getTile(0, 2, 3);
        // the server's tiles are opaque, so the upper layer is what shows
        assertEquals(TileHandler.tileColour("traffic2", 3, 4, 0), tile.getPixel(128, 128));
        assertEquals(TileHandler.tileColour("traffic2", 3, 4, 0), cache.getTile(0, 2, 3).getPixel(128, 128));

        WMTSLayerEx chosen = new WMTSLayerEx(url, null, dir.getRoot().getPath(), null, null);
        // Names the server does not list are dropped, leaving only traffic7.
        chosen.setVisibleLayers(new String[] { "nosuch", "traffic7" });
        assertEquals("traffic7", chosen.getLayerInfos()[0].getLayerName());
        assertEquals(1, chosen.getLayerInfos().length);

        // Port 1 refuses the connection: no capabilities means no layer list and no tile.
        WMTSLayerEx offline = new WMTSLayerEx("http://127.0.0.1:1/ows", null, dir.getRoot().getPath(), null, null);
        assertNull(offline.getLayerInfos());
        assertNull(new RestTileLoader("http://127.0.0.1:1/ows", null, offline, null).getTile(0, 2, 3));
    }

    private static String matrixSet(String id, String corner) {
        // The identifier doubles as the EPSG code of the CRS; one matrix with the given corner is
        // enough for the parser.
        return "<TileMatrixSet><ows:Identifier>" + id + "</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::" + id
                + "</ows:SupportedCRS><TileMatrix><ows:Identifier>0</ows:Identifier><TopLeftCorner>" + corner
                + "</TopLeftCorner><TileWidth>256</TileWidth></TileMatrix></TileMatrixSet>";
    }

    @Test
    public void tileMatrixCornersAreReadLongitudeOrEastingFirst() {
        // The EPSG:4326 corner is written latitude first and must be swapped; the projected corner
        // is written easting first and kept as is.
        WmtsCapabilities caps = new WmtsCapabilities.CapabilitiesParser().parseCapabilities("<Capabilities><Contents>"
                + matrixSet("4326", "90 -180") + matrixSet("27700", "-238375.0 1376256.0") + "</Contents></Capabilities>");
        GeoPoint geographic = caps.tileMatrixSets.get("4326").tileMatrices.get(0).topLeftCorner;
        assertEquals("-180.0 90.0", geographic.getX() + " " + geographic.getY());
        GeoPoint projected = caps.tileMatrixSets.get("27700").tileMatrices.get(0).topLeftCorner;
        assertEquals("-238375.0 1376256.0", projected.getX() + " " + projected.getY());
    }

    @Test
    public void wmsImageIsRenderedForTheAskedBox() {
        WMSLayerInfo info = new WMSLayerInfo().setVisibleLayers(new String[] { "roads" }).setFormat("image/png");
        WMSLayer layer = new WMSLayer(url, info);
        // Asks for a 300 × 200 image of the box from 120,30 to 121,31; the pixel colour identifies
        // the box the server received.
        byte[] png = LayerUtils.renderTile(layer, 300, 200, 120, 30, 121, 31);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(300, image.getWidth());
        assertEquals(200, image.getHeight());
        assertEquals(TileHandler.mapColour(120, 30, 121, 31), image.getPixel(10, 10));
        // the layer's size limit shrinks the image, not the box
        info.setMaxWidth(256).setMaxHeight(256);
        png = LayerUtils.renderTile(layer, 300, 200, 120, 30, 121, 31);
        assertEquals(256, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        // WMS 1.3.0 in EPSG:4326 asks for the same box latitude first
        info.setCrs("EPSG:4326");
        png = LayerUtils.renderTile(layer, 300, 200, 120, 30, 121, 31);
        assertEquals(TileHandler.mapColour(120, 30, 121, 31), BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(10, 10));
        // A layer with no visible layers gives no image.
        assertNull(LayerUtils.renderTile(new WMSLayer(url, new WMSLayerInfo()), 256, 256, 0, 0, 1, 1));
    }
}
