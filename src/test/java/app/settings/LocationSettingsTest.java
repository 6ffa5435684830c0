/*
 * Drives the map screen's location settings panel in a Robolectric activity: the MENU key raises
 * the panel, then one test works through its GPS, help and city buttons and checks each outcome.
 * openSettings is also used by the other settings tests. After the key press it idles the main
 * looper so that posted UI work has run before any view is read. The test checks that the panel is
 * the top page, that choosing a city moves the map and returns to the home page, and that the GPS
 * label follows the system provider state each time the panel is entered.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;

import app.map.home.AppLaunch;
import app.map.home.MapHomeActivity;
import app.map.home.R;
import app.quanera.WelcomeActivity;

import com.mirora.MapLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The MENU key opens the location settings panel: GPS state and settings, help, city switch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationSettingsTest {

    static MapHomeActivity openSettings(MapHomeActivity home) {
        home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Idling runs what the key handler posted to the main looper. Without it, getTopPageId and
        // the panel's views could still show the state from before the press.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void panelShowsGpsStateAndOpensSettingsHelpAndCities() {
        MapHomeActivity home = openSettings(AppLaunch.toMapScreen());
        assertEquals(R.id.LocationSettingsPanelContainer, home.getTopPageId());
        Button gps = home.findViewById(R.id.gps_button);
        assertEquals("GPS定位\n已开启", gps.getText().toString());

        gps.performClick();
        // Robolectric records started activities instead of launching them, so the next started
        // intent is read back and only its action is compared.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        home.findViewById(R.id.help_button).performClick();
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), help.getComponent().getClassName());
        // The recorded help intent is not launched by itself, so the welcome activity is built
        // here from that same intent to check its own buttons.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, help).setup().get();
        assertEquals("开始使用", ((Button) welcome.findViewById(R.id.confirm_button)).getText().toString());
        welcome.findViewById(R.id.back_button).performClick();
        assertTrue(welcome.isFinishing());

        MapLayout map = home.getMapView();
        home.findViewById(R.id.city_button).performClick();
        AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择城市", shadowOf(cities).getTitle().toString());
        CharSequence[] names = shadowOf(cities).getItems();
        assertEquals("上海", names[0]);
        assertEquals("杭州", names[1]);
        // Item 1 is Hangzhou, by the names checked just above. The idle lets the selection's
        // posted work move the map before its centre, scale and top page are read.
        shadowOf(cities).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30.274, map.getCenter().latitude, 1e-4);
        assertEquals(120.155, map.getCenter().longitude, 1e-4);
        assertEquals(14f, map.getScale(), 1e-3);
        assertEquals(R.id.HomePageContainer, home.getTopPageId());

        // with GPS switched off in the system settings, the panel says so when it is entered again
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openSettings(home);
        // The same gps Button reference is read again, so the label must be updated in place when
        // the panel is re-entered.
        assertEquals("GPS定位\n未开启，点击设置", gps.getText().toString());
    }
}
