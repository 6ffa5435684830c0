/*
 * Exercises offline map download against a local HTTP server that serves region files from a
 * directory and records each request's Range header. Each test re-points the downloader's paths
 * and server address and deletes installed and partial files, so downloads start from a known
 * state. Downloads run asynchronously and report through listeners or broadcasts; the helpers turn
 * these into blocking calls with timeouts. Beyond plain download the tests cover resuming a
 * partial file, rejecting a bad checksum, detecting an outdated installed version, the proxy
 * fallback, the service-driven city download and writing tile bytes at their offsets.
 */
package com.mirora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import app.net.HttpManager;
import app.settings.UpdatePromptTest;

import com.mirora.atlas.TileDownload;
import com.mirora.config.GlobalConfig;
import com.mirora.device.AppConfig;
import com.mirora.map.CityDatabase;
import com.mirora.service.DownloadStatsService;
import com.mirora.service.MapDownloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.DownloadHandler;

/** Offline region files: version list, download with resume and md5 check, outdated check, tile bytes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapDataDownloaderTest {

    /**
     * Source files served by the handler; installed files are compared with these byte for byte.
     */
    static final File REGIONS = new File("stubs/server/data/regions");
    static HttpServer server;
    /**
     * Written on the server thread and read by the test thread, hence a copy-on-write list; a
     * request with no Range header is recorded as the string "null".
     */
    static final List<String> ranges = new CopyOnWriteArrayList<String>();
    static String dataPath;

    @BeforeClass
    public static void startServer() throws IOException {
        final DownloadHandler handler = new DownloadHandler(REGIONS);
        // Port 0 lets the system choose a free port, read back later with getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/download", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ranges.add(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
                handler.handle(ex);
            }
        });
        server.start();
        // One temp data directory serves every test of the class; the per-test cleanup empties its
        // subfolders.
        dataPath = Files.createTempDirectory("mapdata").toString();
    }

    @AfterClass
    public static void stopServer() {
        // The downloader is shut down before the server stops so no download is still talking to
        // it.
        MapDataDownloader.shutdown();
        server.stop(0);
    }

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clean() throws IOException {
        // Config is reset before every test because other tests may have changed these shared
        // settings.
        AppConfig.setDataPath(dataPath);
        AppConfig.setMapPath("/TDT_zhejiang");
        AppConfig.setServerUrl("127.0.0.1:" + server.getAddress().getPort() + "/download");
        CityDatabase.getInstance().initialize(context);
        // Installed maps and both temp folders are deleted so a file left by an earlier test
        // cannot turn a download into a resume or a skip.
        for (String dir : new String[] {GlobalConfig.getMapPath(true), GlobalConfig.getDataPath() + "temp/hangzhou",
                GlobalConfig.getDataPath() + "temp/shanghai"}) {
            delete(new File(dir));
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; failures are ignored,
     * as is a path that does not exist.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * Blocks on the listener: the one-element array carries the result out of the anonymous class,
     * and the call is false on failure or after 30 s with no completion.
     */
    boolean download(int regionId) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] result = new boolean[1];
        MapDataDownloader.downloadRegion(context, regionId, new MapDataDownloader.DownloadListener() {
            public void onProgress(long total, long completed) {
            }

            public void onComplete(boolean ok) {
                result[0] = ok;
                done.countDown();
            }
        });
        return done.await(30, TimeUnit.SECONDS) && result[0];
    }

    static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void downloadsRegionFileIntoMapDirectory() throws Exception {
        assertTrue(download(203));
        File installed = new File(GlobalConfig.getMapPath(true) + "hangzhou/xihu.dat");
        assertArrayEquals(read(new File(REGIONS, "hangzhou/xihu.dat")), read(installed));
        // After install the region's version is recorded and it is no longer reported as outdated.
        assertEquals("1.2.20240115", CityDatabase.getGeoRange(203).toString());
        assertNull(MapDataDownloader.findOutdatedRegion(context, 203));
    }

    @Test
    public void partialFileGetsOnlyTheRest() throws Exception {
        byte[] source = read(new File(REGIONS, "hangzhou/shangcheng.dat"));
        File partial = new File(GlobalConfig.getDataPath() + "temp/hangzhou/shangcheng.dat");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(source, 1000));
        // Cleared so only this download's Range headers are checked.
        ranges.clear();
        assertTrue(download(201));
        // Resuming must ask for everything from byte 1000 on, and the joined file must equal the
        // source.
        assertTrue(ranges.contains("bytes=1000-"));
        assertArrayEquals(source, read(new File(GlobalConfig.getMapPath(true) + "hangzhou/shangcheng.dat")));
    }

    @Test
    public void onAMobileProxyAUrlWithNoPathGoesDirectWhenTheProxyFails() throws Exception {
        // A connected mobile network plus proxy properties on a refused port make the proxy path
        // fail.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1"); // refused
        try {
            HttpManager.useProxy = true;
            // A URL with no path hits the server outside its /download context, so a 404 proves
            // the request went direct and reached the server.
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(404, HttpManager.executeRequest(context, HttpManager.createHttpClient(), new HttpGet(url), url,
                    "downloadService").getStatusLine().getStatusCode());
            // The failed proxy attempt switches useProxy off.
            assertFalse(HttpManager.useProxy);
        } finally {
            // The proxy properties are JVM-wide and are cleared even when an assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** Starts the service and waits for one broadcast of that action, running the main looper meanwhile. */
    Intent await(String action, Runnable start) throws InterruptedException {
        final Intent[] got = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                got[0] = intent;
            }
        };
        // Registered before the service starts so a broadcast sent at once is not missed.
        context.registerReceiver(receiver, new IntentFilter(action));
        start.run();
        // Up to 300 polls of 100 ms, about 30 s; idling the main looper delivers queued broadcasts
        // to the receiver, and null is returned on timeout.
        for (int i = 0; i < 300 && got[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        context.unregisterReceiver(receiver);
        return got[0];
    }

    @Test
    public void cityDownloadThroughServices() throws Exception {
        // The city list comes back on the list action with ".complate" appended, as the service
        // spells it.
        ArrayList<QuaneRaInfo> list = await(DownloadStatsService.ACTION_CITY_LIST + ".complate", () -> Robolectric
                .buildService(DownloadStatsService.class, new Intent(DownloadStatsService.ACTION_CITY_LIST)).create()
                .startCommand(0, 1)).getParcelableArrayListExtra("extra_download_city_list");
        assertEquals("上海", list.get(0).city.getName());
        assertEquals(CityInfo.TYPE_CITY, list.get(0).city.getType());
        assertEquals(CityInfo.TYPE_PROVINCE, list.get(1).city.getType());
        // Hangzhou is the first child of the second entry, a province; its total is 7300 bytes and
        // it starts paused.
        QuaneRaInfo hangzhou = list.get(1).children.get(0);
        assertEquals("杭州", hangzhou.city.getName());
        assertEquals(2300 + 5000, hangzhou.totalSize);
        assertEquals(QuaneRaInfo.STATE_PAUSED, hangzhou.status);

        // The add operation for that city runs through MapDownloadService; completion arrives as a
        // broadcast carrying the city.
        Intent add = new Intent(context, MapDownloadService.class).putExtra("extra_city_info", hangzhou.city)
                .putExtra("extra_operation_code", "add");
        QuaneRaInfo done = await(MapDownloadService.ACTION_CITY_COMPLETE,
                () -> Robolectric.buildService(MapDownloadService.class, add).create().startCommand(0, 1))
                .getParcelableExtra("extra_download_city");
        assertEquals(hangzhou.city, done.city);
        assertEquals(QuaneRaInfo.STATE_COMPLETED, done.status);
        // A finished city is removed from the pending set, and its region file is installed.
        assertFalse(MapDownloadService.pendingCities.contains(hangzhou.city));
        assertArrayEquals(read(new File(REGIONS, "hangzhou/xihu.dat")),
                read(new File(GlobalConfig.getMapPath(true) + "hangzhou/xihu.dat")));
    }

    @Test
    public void fileWithWrongMd5IsRefused() throws Exception {
        // The checksum given does not match the file, so processing must fail.
        MapDataDownloader.RegionInfo region = new MapDataDownloader.RegionInfo(101, "1.0.20240301",
                "shanghai/huangpu.dat", 1800, "0123456789abcdef0123456789abcdef");
        MapDataDownloader.DownloadItem item = region.toDownloadItem();
        File temp = new File(GlobalConfig.getDataPath() + "temp/shanghai/huangpu.dat");
        Files.write(temp.toPath(), read(new File(REGIONS, "shanghai/huangpu.dat")));
        // A rejected file is deleted from temp and never copied into the map directory.
        assertFalse(item.getFileHandler().process(temp));
        assertFalse(temp.exists());
        assertFalse(new File(GlobalConfig.getMapPath(true) + "shanghai/huangpu.dat").exists());
    }

    @Test
    public void olderLocalVersionIsOutdated() throws Exception {
        // An older version of the file is installed locally.
        UpdatePromptTest.installOutdated("shanghai/huangpu.dat"); // year 2023 instead of 2024
        MapDataDownloader.init(context);
        // init loads the version list in the background; this polls up to 100 times at 100 ms
        // before asking.
        for (int i = 0; i < 100 && !MapDataDownloader.isVersionListLoaded(); i++) {
            Thread.sleep(100);
        }
        MapDataDownloader.RegionInfo region = MapDataDownloader.findOutdatedRegion(context, 101);
        assertNotNull(region);
        // The outdated region reports the server's newer version.
        assertEquals("1.0.20240301", region.getDataVersion());
    }

    @Test
    public void tileBytesAreStoredAtTheirOffsets() throws Exception {
        // header of region 1001: version 1.0.20240601, 150 bytes in all
        byte[] data = new byte[100];
        byte[] header = {0x03, (byte) 0xe9, 1, 0, 0, 24, 6, 1, 0, 0, 0, (byte) 150};
        // Bytes 0 to 11 are the header and each later byte holds its own index, so misplaced bytes
        // show up in the comparison.
        System.arraycopy(header, 0, data, 0, 12);
        for (int i = 12; i < 100; i++) {
            data[i] = (byte) i;
        }
        // Tile ranges are offset and length: the first covers bytes 0 to 60, the second 60 to 150.
        TileDownload first = new TileDownload(1001, 0, 60, "1.0.20240601");
        TileDownload second = new TileDownload(1001, 60, 90, "1.0.20240601");
        // With 100 bytes in hand the first tile is complete, marked by length -1, and the second
        // got bytes 60 to 100, so it now starts at 100 with 150 - 100 = 50 left.
        assertEquals(0, MapDataDownloader.getInstance(context).writeTiles(new TileDownload[] {first, second}, 1001, data, 0));
        assertEquals(-1, first.getLength());
        assertEquals(100, second.getOffset());
        assertEquals(50, second.getLength());
        assertArrayEquals(data, read(new File(GlobalConfig.getMapPath(true) + "zhoushan/dinghai.dat")));

        // Stats agree: 150 in total, 100 written, and the one pending tile is the remaining 50
        // bytes.
        DownloadStats stats = CityDatabase.getRegionStats(1001);
        assertEquals(150, stats.getTotalSize());
        assertEquals(100, stats.getDownloadedSize());
        assertEquals(Arrays.asList(new TileDownload(1001, 100, 50, "1.0.20240601")),
                Arrays.asList(CityDatabase.getPendingTiles()));
        // bytes of another data version are not mixed into the file
        assertEquals(-1, CityDatabase.writeTile(1001, 100, new byte[50], "1.1.20240901"));
    }
}
