package map.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import app.map.home.AppLaunch;
import app.map.home.MapHomeActivity;
import app.map.home.R;

import com.b.a.tile.MapLayer;
import com.b.a.tile.RenderItem;
import com.b.a.tile.TilesView;
import com.mirora.MapLayout;
import com.mirora.map.OutlineTile;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.gl.MapSurface;
import stubserver.TileHandler;

/** The map screen's satellite option draws the stand-in's raster tiles under the vector tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SatelliteSwitchTest {

    /**
     * Counts every request the server gets, so a test can show that a still map fetches no more
     * tiles.
     */
    private final AtomicInteger tileRequests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        final TileHandler tiles = new TileHandler();
        // Port 0 lets the system pick a free port; it is read back once the map screen is up.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            tileRequests.incrementAndGet();
            tiles.handle(ex);
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // serverHost is static, so it is put back for later tests in the same JVM.
        TileMath.serverHost = System.getProperty("map.tile.host");
    }

    @Test
    public void satelliteDrawsFetchedTilesAndStreetStops() throws Exception {
        MapHomeActivity home = AppLaunch.toMapScreen();
        // after the launch, which points the tiles at the shared stand-in
        TileMath.serverHost = "127.0.0.1:" + server.getAddress().getPort();
        MapLayout map = home.findViewById(R.id.map);
        TilesView tiles = map.getMapView().getTilesView();
        // Robolectric runs no GL thread, so frames are drawn only when this test calls drawFrame.
        MapSurface surface = new MapSurface(tiles);

        home.findViewById(R.id.satelliteOption).performClick();
        assertEquals(MapLayout.MapType.HYBRID, map.getMapType());
        // The first frame asks for tiles, which arrive on other threads; the loop waits up to 400
        // x 50 ms = 20 s.
        surface.drawFrame();
        Map.Entry<RenderItem, OutlineTile> drawn = null;
        for (int i = 0; i < 400 && drawn == null; i++) {
            Thread.sleep(50);
            // No frame is drawn while polling, so a fetched tile keeps its bitmap for the
            // comparison.
            drawn = satelliteTile(tiles);
        }
        assertNotNull(drawn);
        // The vector stand-in leaves a satellite tile's raster background as it is.
        RenderItem key = drawn.getKey();
        // Fetching the tile again here also counts as a request, but the next check takes its own
        // starting count.
        Bitmap expected = new SatelliteTileProvider().getTile(key.position.column, key.position.row, key.position.level);
        assertEquals(expected.getPixel(128, 128), drawn.getValue().bitmap.getPixel(128, 128));
        // Once the tiles in view are in, frames over the still map fetch none again.
        assertStillMapFetchesNothing(surface);

        home.findViewById(R.id.streetOption).performClick();
        assertEquals(MapLayout.MapType.STREET, map.getMapType());
        // Fetches already under way when street was chosen may still finish.
        assertStillMapFetchesNothing(surface);
    }

    /**
     * Draws a frame every 300 ms until a round adds no request (at most 40 rounds, 12 s), then
     * needs five more frames to add none. Starting at -1 forces at least one round.
     */
    private void assertStillMapFetchesNothing(MapSurface surface) throws InterruptedException {
        int asked = -1;
        for (int i = 0; i < 40 && asked != tileRequests.get(); i++) {
            asked = tileRequests.get();
            surface.drawFrame();
            Thread.sleep(300);
        }
        for (int i = 0; i < 5; i++) {
            surface.drawFrame();
            Thread.sleep(100);
        }
        assertEquals(asked, tileRequests.get());
    }

    /** A rendered satellite tile whose bitmap no frame has turned into a texture yet, or null. */
    private static Map.Entry<RenderItem, OutlineTile> satelliteTile(TilesView tiles) {
        // The tile map is filled from other threads, so it is read under the view's lock.
        synchronized (tiles.getLock()) {
            for (Map.Entry<RenderItem, OutlineTile> e : tiles.getTileMap().entrySet()) {
                if (e.getKey().getMode().type == MapLayer.LayerType.TILED && e.getValue().bitmap != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
