/*
 * Checks that the map home screen offers to update an installed region whose data is older than
 * the server's, and only while the home page is on top. installOutdated writes a server region
 * file into the map path with two header bytes changed. moveTo recentres the map and idles the
 * looper so that any prompt has been shown before the test looks for it. The test waits for the
 * downloader's version list, then checks three cases. No prompt appears over the settings panel.
 * Accepting a prompt replaces the Shanghai file. A declined Hangzhou region is not offered again.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import app.map.home.AppLaunch;
import app.map.home.MapHomeActivity;

import com.mirora.GeoPoint2;
import com.mirora.MapDataDownloader;
import com.mirora.MapLayout;
import com.mirora.config.GlobalConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The map offers to update a city whose offline data is older than the server's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdatePromptTest {

    static final File REGIONS = new File("stubs/server/data/regions");

    /** Installs the server's region file with its data year set back to 2023. */
    public static File installOutdated(String name) throws Exception {
        byte[] old = Files.readAllBytes(new File(REGIONS, name).toPath());
        old[4] = 0;
        old[5] = 23;
        File installed = new File(GlobalConfig.getMapPath(true) + name);
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), old);
        return installed;
    }

    static void moveTo(MapLayout map, double lat, double lon) {
        map.setCenterPoint(new GeoPoint2(lat, lon));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outdatedCityIsOfferedOnceOverTheMapPagesAndOkDownloadsIt() throws Exception {
        File huangpu = installOutdated("shanghai/huangpu.dat");
        File xihu = installOutdated("hangzhou/xihu.dat");
        // The outdated bytes are kept so the end of the test can show that declining left the file
        // untouched.
        byte[] outdated = Files.readAllBytes(xihu.toPath());
        MapHomeActivity home = AppLaunch.toMapScreen(); // on the stand-in server, centred on Shanghai
        // The prompt depends on the version list, so this polls for up to 300 × 100 ms. The loop
        // does not fail on timeout; the later asserts do.
        for (int i = 0; i < 300 && !MapDataDownloader.isVersionListLoaded(); i++) {
            Thread.sleep(100);
        }
        MapLayout map = home.getMapView();

        // not over the settings panel
        LocationSettingsTest.openSettings(home);
        moveTo(map, 31.232, 121.484);
        // No alert has been shown yet in this test, so the latest alert dialog is still null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // over the home page: once back there, moving the map offers the update
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        moveTo(map, 31.230, 121.473);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("地图更新", shadowOf(prompt).getTitle().toString());
        assertEquals("黄浦区的离线地图有新版本，是否更新？", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The update downloads in the background. Each round idles the main looper so the
        // completion toast can be posted, and the loop gives up after 300 rounds of 100 ms.
        for (int i = 0; i < 300 && !"黄浦区地图下载完成".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("黄浦区地图下载完成", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(new File(REGIONS, "shanghai/huangpu.dat").toPath()),
                Files.readAllBytes(huangpu.toPath()));
        // Once the file matches the server's copy, no outdated region is found for the place the
        // map is showing.
        assertNull(MapDataDownloader.findOutdatedRegion(home, 101));

        // a city declined is not offered again
        moveTo(map, 30.259, 120.130);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("西湖区的离线地图有新版本，是否更新？", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        moveTo(map, 30.274, 120.155);
        // The same dialog being the latest one shows that no new alert was built over the declined
        // region. The next two checks confirm it is closed and its file unchanged.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prompt.isShowing());
        assertArrayEquals(outdated, Files.readAllBytes(xihu.toPath()));
        // This class has no @After, so the test shuts the downloader itself.
        MapDataDownloader.shutdown();
    }
}
