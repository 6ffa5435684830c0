/*
 * Tests the offline map list opened from the settings panel against a local StubServer. Its /held
 * route serves region files from stubs/server/data/regions and can block .dat requests on a latch.
 * Robolectric does not run the services the app starts, so waitFor starts each queued service and
 * idles the main looper in a polling loop until a condition holds. launch points the app's
 * downloads at the server, and openDownloads follows the settings panel into the list activity.
 * The helpers state, city and choose read and tap rows by fixed positions. The latches and the
 * downloader are static and shared across tests, so stopDownloads shuts the downloader after each
 * test.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import app.map.home.AppLaunch;
import app.map.home.MainApplication;
import app.map.home.MapHomeActivity;
import app.map.home.R;
import app.quanera.QuaneRaActivity;

import com.mirora.AppConfig;
import com.mirora.MapDataDownloader;
import com.mirora.QuaneRaInfo;
import com.mirora.config.GlobalConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.DownloadHandler;
import stubserver.StubServer;

/** The offline map list reached from the settings panel; download, pause, delete, view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineDownloadTest {

    /**
     * Relative paths resolve against the working directory of the test run.
     */
    static final File DATA = new File("stubs/server/data");
    /** A row's state text until the download service has reported on its city. */
    static final String FETCHING = "正在获取…";
    static final File REGIONS = new File(DATA, "regions");
    static StubServer server;
    /** Region files are held back while this is closed; requested counts down when one is asked for. */
    static volatile CountDownLatch held = new CountDownLatch(0);
    /**
     * With held starting at zero, await returns at once, so files flow freely unless a test swaps
     * in a closed latch. Both latches are volatile because the server's handler threads read them
     * while the test thread replaces them.
     */
    static volatile CountDownLatch requested = new CountDownLatch(1);

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 takes any free port; launch reads the actual port back through getPort.
        server = new StubServer(0, DATA);
        final DownloadHandler files = new DownloadHandler(REGIONS);
        // Only paths ending in .dat count down requested and wait on held. Every other request
        // under /held goes straight to the DownloadHandler.
        server.register("/held", ex -> {
            if (ex.getRequestURI().getPath().endsWith(".dat")) {
                requested.countDown();
                try {
                    held.await();
                } catch (InterruptedException e) {
                    // An interrupt while waiting is wrapped as an IOException, failing that one
                    // request.
                    throw new IOException(e);
                }
            }
            files.handle(ex);
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void stopDownloads() {
        // MapDataDownloader is reached through static calls, so shutting it down here keeps one
        // test's downloads from running on into the next.
        MapDataDownloader.shutdown();
    }

    MapHomeActivity home;
    ShadowActivity.IntentForResult request;

    /** The map screen, its downloads then pointed at the stand-in's region files under /held. */
    void launch() {
        home = AppLaunch.toMapScreen();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        AppConfig config = app.getConfig();
        // The server address plus the /held route go into userId, and setConfig stores the changed
        // config, so later downloads in this test go to the stub server.
        config.userId = "127.0.0.1:" + server.getPort() + "/held";
        app.setConfig(config);
    }

    /** Runs the services the app starts, as the device would, and the main looper, until done holds. */
    static void waitFor(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // There are at most 300 rounds with a 50 ms sleep each, so at least 15 seconds pass before
        // the final assertTrue fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // This drains every service start queued so far. Robolectric only records
            // startService, so each one is built, created and given onStartCommand here. That is
            // what lets the download service report back to the list.
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;) {
                // The recorded class name is loaded by reflection and narrowed to Service so that
                // buildService accepts it. A class that is not a Service throws
                // ClassCastException.
                Class<? extends Service> type = Class.forName(s.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, s).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Settings panel, then its offline map button; waits for the city list. */
    ActivityController<QuaneRaActivity> openDownloads() throws Exception {
        LocationSettingsTest.openSettings(home);
        home.findViewById(R.id.category_button).performClick();
        // The request is kept in a field so that the view-map test can later deliver the list's
        // result back to home with the same intent.
        request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(R.id.download_page, request.requestCode);
        final ActivityController<QuaneRaActivity> c = Robolectric.buildActivity(QuaneRaActivity.class, request.intent).setup();
        // The list fills asynchronously, so this waits until the adapter has at least one group.
        waitFor(() -> adapter(c.get()).getGroupCount() > 0);
        return c;
    }

    static ExpandableListView list(QuaneRaActivity a) {
        return a.findViewById(R.id.city_list);
    }

    static ExpandableListAdapter adapter(QuaneRaActivity a) {
        return list(a).getExpandableListAdapter();
    }

    /** Shanghai is the first row; Hangzhou the first city under Zhejiang, the second. */
    static QuaneRaInfo city(QuaneRaActivity a, boolean hangzhou) {
        // Group 0 and child 0 of group 1 are fixed positions, so every helper depends on this row
        // order.
        return (QuaneRaInfo) (hangzhou ? adapter(a).getChild(1, 0) : adapter(a).getGroup(0));
    }

    /** The state text of the city's row as the list draws it (which asks the service about an unchecked city). */
    static String state(QuaneRaActivity a, boolean hangzhou) {
        ExpandableListView l = list(a);
        // Building a fresh row with a null convertView makes the adapter bind the city's current
        // state. The helper reads that row instead of a view drawn earlier.
        return ((TextView) (hangzhou ? adapter(a).getChildView(1, 0, false, null, l)
                : adapter(a).getGroupView(0, false, null, l)).findViewById(R.id.state)).getText().toString();
    }

    /** Taps the city's row and then the menu item of that text. */
    static void choose(QuaneRaActivity a, boolean hangzhou, String item) {
        ExpandableListView l = list(a);
        if (hangzhou) {
            l.expandGroup(1);
            // With group 0 collapsed and group 1 expanded, flat position 0 is Shanghai, 1 is the
            // Zhejiang group and 2 is its first child, Hangzhou.
            l.performItemClick(null, 2, 0);
        } else {
            l.performItemClick(null, 0, 0);
        }
        // The row tap shows a dialog whose tools_list holds the action texts. The loop taps the
        // first entry equal to item and fails if none matches.
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.tools_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).equals(item)) {
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError(item + " not in the menu");
    }

    static byte[] md5(File f) throws Exception {
        return MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void downloadsACityWithProgressAndViewsItOnTheMap() throws Exception {
        launch();
        final List<Integer> progress = new ArrayList<Integer>();
        home.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                // Each broadcast is turned into a whole percent by integer division. For example,
                // 512 of 2048 bytes gives 51200 / 2048 = 25. A missing total defaults to 1, which
                // avoids division by zero.
                progress.add(i.getIntExtra("extra_download_size", 0) * 100 / i.getIntExtra("extra_total_size", 1));
            }
        }, new IntentFilter("action.com.mirora.map.download.progress"));
        final QuaneRaActivity downloads = openDownloads().get();
        assertEquals("上海", city(downloads, false).city.getName());
        assertEquals("杭州", city(downloads, true).city.getName());
        // Drawing the row asks the service about Hangzhou, and the row shows FETCHING until the
        // service answers. So this waits for the answer before checking the paused 0% text.
        waitFor(() -> !state(downloads, true).equals(FETCHING));
        assertEquals("已暂停 0%", state(downloads, true));

        choose(downloads, true, "开始下载");
        waitFor(() -> city(downloads, true).status == QuaneRaInfo.STATE_COMPLETED);
        assertEquals("已下载", state(downloads, true));
        // Only the last reported percent has to be 100; earlier values are not checked.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        for (String name : new String[] {"hangzhou/shangcheng.dat", "hangzhou/xihu.dat"}) {
            // Each region file written under getMapPath(true) must match the server's copy byte
            // for byte, compared by MD5.
            assertArrayEquals(md5(new File(REGIONS, name)), md5(new File(GlobalConfig.getMapPath(true) + name)));
        }

        choose(downloads, true, "查看地图");
        assertTrue(downloads.isFinishing());
        // Robolectric does not pass results between activities, so the list's result code and
        // intent are handed to home by hand before the map centre is checked.
        shadowOf(home).receiveResult(request.intent, shadowOf(downloads).getResultCode(), shadowOf(downloads).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(downloads).getResultCode());
        assertEquals(30.274, home.getMapView().getCenter().latitude, 1e-4);
        assertEquals(120.155, home.getMapView().getCenter().longitude, 1e-4);
        assertEquals(R.id.HomePageContainer, home.getTopPageId());
    }

    @Test
    public void pauseAndDeleteKeepTheirStateInTheList() throws Exception {
        launch();
        // Copying the region files straight into the map path makes Hangzhou count as downloaded
        // without fetching anything.
        for (String name : new String[] {"hangzhou/shangcheng.dat", "hangzhou/xihu.dat"}) {
            File installed = new File(GlobalConfig.getMapPath(true) + name);
            installed.getParentFile().mkdirs();
            Files.copy(new File(REGIONS, name).toPath(), installed.toPath());
        }
        ActivityController<QuaneRaActivity> screen = openDownloads();
        final QuaneRaActivity downloads = screen.get();
        waitFor(() -> !state(downloads, true).equals(FETCHING) && !state(downloads, false).equals(FETCHING));
        assertEquals("已下载", state(downloads, true));

        choose(downloads, true, "删除");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除该城市的离线地图吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmation's posted work update the row before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已暂停 0%", state(downloads, true));
        assertFalse(new File(GlobalConfig.getMapPath(true) + "hangzhou/xihu.dat").exists());

        // Fresh latches for this step. With held closed, Shanghai's file request waits inside the
        // server. requested opens once the download has asked for that file, so the pause lands in
        // the middle of a request.
        held = new CountDownLatch(1);
        requested = new CountDownLatch(1);
        try {
            choose(downloads, false, "开始下载");
            waitFor(() -> requested.getCount() == 0);
            choose(downloads, false, "暂停下载");
            assertEquals(QuaneRaInfo.STATE_PAUSED, city(downloads, false).status);
            waitFor(() -> !MapDataDownloader.setRegionListener(downloads, 101, null));
        } finally {
            // The finally block opens held even if an assertion fails, so the server thread
            // blocked in await is released.
            held.countDown();
        }
        // The half-second sleep gives the released request time to finish. The download was
        // paused, so no Shanghai file may appear afterwards.
        Thread.sleep(500);
        assertFalse(new File(GlobalConfig.getMapPath(true) + "shanghai/huangpu.dat").exists());

        // leaving and coming back reloads the list from the service: both cities stay paused
        screen.pause().resume();
        waitFor(() -> !state(downloads, true).equals(FETCHING) && !state(downloads, false).equals(FETCHING));
        assertEquals("已暂停 0%", state(downloads, true));
        assertEquals(QuaneRaInfo.STATE_PAUSED, city(downloads, false).status);
    }
}
