/*
 * Runs bus, place search and map data requests against a local server that answers from files in a
 * data directory. The server starts once per class on a free port, and before each test both
 * server addresses in the config are pointed at it. Bus and place queries are built by small
 * helpers, executed, and their parsed results checked field by field; a second place page is
 * requested from a copy of the first session. Tile and region metadata requests hand their bytes
 * to a saver or a file, and the tests check order, refusal of a mismatched version, and that
 * asking again replaces rather than appends.
 */
package com.mirora.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.mirora.GeoPoint2;
import com.mirora.atlas.TileDownload;
import com.mirora.busline.BuslineQuery;
import com.mirora.busline.BuslineResult;
import com.mirora.device.AppConfig;
import com.mirora.map.CityDatabase;
import com.mirora.poi.PoiItem;
import com.mirora.poi.SyncSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** Place search, bus and map data queries through BaseQuery against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QueryServerTest {

    static final File DATA = new File("stubs/server/data");
    static StubServer server;

    Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 picks a free port, read back with getPort().
        server = new StubServer(0, DATA).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointConfigAtServer() {
        // Both the public and private server addresses point at the same local server.
        AppConfig.setServerUrl("127.0.0.1:" + server.getPort());
        AppConfig.setPrivateServerUrl("127.0.0.1:" + server.getPort());
    }

    /**
     * Every bus query uses the same paging arguments; only keyword and category vary.
     */
    private BuslineQuery busQuery(String keyword, String category) {
        BuslineQuery query = new BuslineQuery(context);
        query.configure(keyword, 0, 20, 0);
        query.setCategory(category);
        return query;
    }

    @Test
    public void busLineByNameComesWithItsStationsAndPath() {
        // With category TYPE_FOUR the keyword is matched against line names.
        BuslineQuery query = busQuery("7路", BuslineQuery.TYPE_FOUR);
        query.execute();

        BuslineResult result = query.getResult();
        assertEquals(200, query.getResultCode());
        assertEquals(1, result.getTotal());
        BuslineResult.Segment line = result.getSegments().get(0);
        assertEquals("7路", line.getName());
        assertEquals("城站火车站-灵隐", line.getDirection());
        assertEquals(8, line.getStations().size());
        assertEquals("断桥", line.getStations().get(3).getName());
        // the path is delta-coded after its first point; its last point is 灵隐
        List<GeoPoint2> path = line.getPoints();
        assertEquals(8, path.size());
        assertEquals(30.2430, path.get(7).latitude, 1e-6);
        assertEquals(120.1020, path.get(7).longitude, 1e-6);
        // Only a range is checked, so small changes in how the path length is summed do not break
        // the test.
        assertTrue(line.getDistance() > 8000 && line.getDistance() < 10000);
    }

    @Test
    public void busStationsByNameNearestFirstWithTheirLines() {
        // With category TYPE_THREE the keyword matches station names, sorted by distance from the
        // origin; the first station sits at the origin's latitude.
        BuslineQuery query = busQuery("广场", BuslineQuery.TYPE_THREE);
        query.setOrigin(new GeoPoint2(30.2620, 120.2000));
        query.execute();

        List<BuslineResult.Station> stations = query.getResult().getStations();
        assertEquals(3, stations.size());
        assertEquals("庆春广场", stations.get(0).getName());
        assertEquals(Arrays.asList("51路", "K506路"), stations.get(0).getLines());
        assertEquals(30.2620, stations.get(0).getLocation().latitude, 1e-6);
        assertEquals("武林广场", stations.get(1).getName());
    }

    private SyncSession placeSearch(String keyword) {
        SyncSession session = new SyncSession(context);
        // "i" is the start offset of the page, as the second request below shows by setting it to
        // 20.
        session.addParam("i", "0");
        session.addParam("dty", "1");
        session.addParam("subty", "0");
        session.addParam("k", keyword);
        return session;
    }

    @Test
    public void keywordSearchGivesTheMatchingPlacesAndASecondPage() {
        SyncSession first = placeSearch("西湖区");
        first.execute();

        SyncSession.Snapshot page = (SyncSession.Snapshot) first.getResponse();
        assertEquals(200, page.getResultCode());
        // The footer length is the full count, 21, while one page holds 20, so one place is left
        // for the next page.
        assertEquals(21, page.getFooter().getLength());
        List<PoiItem> places = page.getFooter().getFrames();
        assertEquals(20, places.size());
        for (PoiItem place : places) {
            assertTrue(place.getAddress().contains("西湖区"));
        }
        assertEquals("西湖风景名胜区", places.get(0).getName());
        assertEquals(30.2460, places.get(0).getLocation().latitude, 1e-6);
        assertEquals(120.1430, places.get(0).getLocation().longitude, 1e-6);

        // the next page goes on from the first one's uuid, 20 further on
        SyncSession next = new SyncSession(first);
        next.uuidMode = true;
        next.setParam("i", "20");
        next.requestData();

        SyncSession.Snapshot second = (SyncSession.Snapshot) next.getResponse();
        assertEquals(20, second.getFooter().getOffset());
        assertEquals(1, second.getFooter().getFrames().size());
        assertEquals("中国茶叶博物馆", second.getFooter().getFrames().get(0).getName());
    }

    @Test
    public void placesWithTheSameKeyAreOneInAHashSet() {
        // Equality and hashing follow the key alone, so different names with the same key collapse
        // to one set entry.
        PoiItem place = new PoiItem();
        place.setKey("k1");
        place.setName("西湖");
        PoiItem renamed = new PoiItem();
        renamed.setKey("k1");
        renamed.setName("西湖风景名胜区");
        assertEquals(place, renamed);
        assertEquals(1, new HashSet<PoiItem>(Arrays.asList(place, renamed)).size());
    }

    @Test
    public void anUnknownKeywordGivesAnEmptyResultNotAFailure() {
        SyncSession search = placeSearch("不存在的地方");
        search.execute();

        SyncSession.Snapshot page = (SyncSession.Snapshot) search.getResponse();
        // An unknown keyword still gives result code 200, with an empty list.
        assertEquals(200, page.getResultCode());
        assertTrue(page.getFooter().getFrames().isEmpty());
    }

    /** Keeps what a tile download hands over, in order. */
    static class Sink implements TileDownloadRequest.TileSaver {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final List<Integer> errors = new ArrayList<Integer>();

        public int writeTiles(TileDownload[] tiles, int rid, byte[] data, int offset) {
            bytes.write(data, offset, data.length - offset);
            return 0;
        }

        public void onError(int rid) {
            errors.add(rid);
        }
    }

    @Test
    public void tileDownloadStreamsTheRangesInTheOrderAsked() throws IOException {
        byte[] file = Files.readAllBytes(new File(DATA, "regions/hangzhou/xihu.dat").toPath());
        TileDownloadRequest request = new TileDownloadRequest(context, CityDatabase.getInstance(), "1");
        Sink sink = new Sink();
        request.setSink(sink);
        // The ranges are asked out of file order: 4000 to 5000 first, then 0 to 3000.
        request.setTiles(new TileDownload[] {new TileDownload(203, 4000, 1000, "1.2.20240115"),
                new TileDownload(203, 0, 3000, "1.2.20240115")}, 203);
        request.restart();

        assertEquals(200, request.getResultCode());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(file, 4000, 1000);
        expected.write(file, 0, 3000);
        // The sink must hold the two slices concatenated in the order asked.
        assertArrayEquals(expected.toByteArray(), sink.bytes.toByteArray());
        assertTrue(sink.errors.isEmpty());
    }

    @Test
    public void regionMetadataAskedAgainReplacesTheSavedFile() {
        File meta = new File(CityDatabase.getInstance().getDataDir() + "region203.meta");
        meta.getParentFile().mkdirs();
        // Deleting first means a non-empty file afterwards can only come from this request.
        meta.delete();
        RegionMetaRequest request = new RegionMetaRequest(context, CityDatabase.getInstance(), "1");
        request.setRegionId(203);
        request.restart();
        long once = meta.length();
        assertTrue(once > 0);
        request.restart();
        // The same length after a second request shows the file was overwritten, not appended to.
        assertEquals(once, meta.length());
    }

    @Test
    public void tileDownloadOfAnotherVersionIsRefused() {
        TileDownloadRequest request = new TileDownloadRequest(context, CityDatabase.getInstance(), "1");
        Sink sink = new Sink();
        request.setSink(sink);
        request.setTiles(new TileDownload[] {new TileDownload(203, 0, 100, "1.1.20230101")}, 203);
        request.restart();

        // A version the server does not hold gives error 401, one onError call for region 203, and
        // no bytes.
        assertEquals(401, request.getErrorCode());
        assertEquals(Arrays.asList(203), sink.errors);
        assertEquals(0, sink.bytes.size());
    }
}
