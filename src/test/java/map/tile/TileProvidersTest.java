package map.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.TileHandler;

/** The raster providers against the stand-in tile server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class TileProvidersTest {

    /**
     * One server serves every test in the class.
     */
    private static HttpServer server;
    private static String host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new TileHandler());
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
        // serverHost is static and shared; it is restored after the class and after the
        // unreachable-server test.
        TileMath.serverHost = host;
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        TileMath.serverHost = System.getProperty("map.tile.host");
    }

    @Test
    public void satelliteTileIsStretchedFromTwoSourceRows() {
        // Mercator tile y=1 at zoom 3 spans 41.0..66.5°N: the lower 123 px of source row 0 (90..45°N)
        // and the upper 22 px of row 1 (45..0°N) of column 4-2, split at 123*256/145 = 217.
        Bitmap tile = new SatelliteTileProvider().getTile(-2, 1, 3);
        // Pixels 214 and 220 sit 3 px either side of the split at 217.
        assertColour(TileHandler.tileColour("traffic1", 3, 2, 0), tile.getPixel(128, 214));
        assertColour(TileHandler.tileColour("traffic1", 3, 2, 1), tile.getPixel(128, 220));
    }

    @Test
    public void trafficWmtsCyclesThroughItsLayers() {
        WmtsTileProvider provider = new WmtsTileProvider();
        // Index 9 names layer traffic10; the next fetch wraps round to traffic1.
        provider.urlIndex = 9;
        // Tile y=2 at zoom 3 lies in source row 0 alone, so each tile is one fetch.
        assertColour(TileHandler.tileColour("traffic10", 3, 4, 0), provider.getTile(0, 2, 3).getPixel(10, 10));
        assertColour(TileHandler.tileColour("traffic1", 3, 4, 0), provider.getTile(0, 2, 3).getPixel(10, 10));
    }

    @Test
    public void wmsAsksForTheBoundingBoxOfEachSourceTile() {
        // Column 4+3 of zoom 3 is 135..180°E; rows 0 and 1 are 90..45°N and 45..0°N.
        Bitmap tile = new WmsTrafficTileProvider().getTile(3, 1, 3);
        // The same split at 217 as the satellite tile: 214 falls in the northern box and 220 in
        // the southern one.
        assertColour(TileHandler.mapColour(135, 45, 180, 90), tile.getPixel(128, 214));
        assertColour(TileHandler.mapColour(135, 0, 180, 45), tile.getPixel(128, 220));
    }

    @Test
    public void unreachableServerGivesAnEmptyTile() throws Exception {
        int port;
        // The socket is closed right away, so the port was free a moment ago and connecting to it
        // is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        TileMath.serverHost = "127.0.0.1:" + port;
        try {
            Bitmap tile = new WmtsTileProvider().getTile(0, 2, 3);
            // 0 is a fully transparent pixel: the tile is blank, not null.
            assertEquals(0, tile.getPixel(128, 128));
        } finally {
            TileMath.serverHost = host;
        }
    }

    /** Within one step of RGB_565, the satellite tile's format. */
    private static void assertColour(int expected, int actual) {
        // Compares the four 8-bit channels. RGB_565 keeps 5 bits of red and blue, so a channel can
        // be off by up to 256/32 = 8.
        for (int shift = 0; shift < 32; shift += 8) {
            int d = Math.abs((expected >>> shift & 0xFF) - (actual >>> shift & 0xFF));
            assertTrue(Integer.toHexString(expected) + " != " + Integer.toHexString(actual), d <= 8);
        }
    }
}
