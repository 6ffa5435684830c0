/*
 * Tests the location button on the map screen by feeding fixes straight into the shadowed platform
 * LocationManager and reading back the map centre, the named overlays and the button's icon and
 * title. Each test clears the location-manager singleton before launching, so no fix or listener
 * carries over from an earlier test. Presses idle the main looper so the click's posted work has
 * run before the asserts. The cases cover follow on and off, compass mode, no fix and a fix
 * outside every city.
 */
package app.map.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mirora.GeoPoint2;
import com.mirora.MapCircle;
import com.mirora.MapItem;
import com.mirora.MapLayout;
import com.mirora.MapOverlays;
import com.mirora.poi.PoiItem;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** A GPS fix from the platform, the location button, the accuracy circle, marker and follow mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocateMeTest {

    private MapHomeActivity home;

    @Before
    public void startApp() throws Exception {
        // Must come before toMapScreen, or the new activity would reuse the singleton bound to an
        // earlier test's application.
        AppLaunch.forgetLocationManager();
        home = AppLaunch.toMapScreen();
    }

    private void gpsFix(double lat, double lon, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to listeners on the shadowed LocationManager and makes it
        // the last known location.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private void pressLocate() {
        home.findViewById(R.id.locationButton).performClick();
        // Idling the main looper runs whatever the click posted before the asserts look at the
        // map.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertButton(int icon, int title) {
        ImageButton button = home.findViewById(R.id.locationIcon);
        // Drawables are compared by constant state because each getDrawable call returns a new
        // object; the same resource gives the same state.
        assertEquals(home.getDrawable(icon).getConstantState(), button.getDrawable().getConstantState());
        assertEquals(home.getString(title), ((TextView) home.findViewById(R.id.locationTitle)).getText().toString());
    }

    @Test
    public void locateCentresOnTheFixAndTogglesFollowing() {
        // Accuracy 35 m; this fix is followed, so it counts as inside a city.
        gpsFix(30.259, 120.130, 35f);
        pressLocate();

        MapLayout map = home.getMapView();
        // The centre is checked to 1e-4 degrees, about 11 m of latitude, looser than the 1e-6 used
        // for the overlay points.
        assertEquals(30.259, map.getCenter().latitude, 1e-4);
        assertEquals(120.130, map.getCenter().longitude, 1e-4);
        GeoPoint2 circle = ((MapCircle) map.getOverlay("my_location_circle")).getCenter();
        assertEquals(30.259, circle.latitude, 1e-6);
        MapItem marker = MapOverlays.getFirstItem(map, "my_location");
        assertEquals(120.130, ((PoiItem) marker.tag).location.longitude, 1e-6);
        assertEquals(MapHomeActivity.MODE_FOLLOW, home.followMode);
        assertButton(R.drawable.ic_location_active, R.string.location_follow);

        // Without a compass the second press leaves follow mode, yet the marker stays on the map.
        pressLocate();
        assertEquals(MapHomeActivity.MODE_NONE, home.followMode);
        assertButton(R.drawable.ic_location, R.string.location);
        assertNotNull(MapOverlays.getFirstItem(map, "my_location"));
    }

    @Test
    public void compassModeShowsTheCompassButton() {
        home.setFollowMode(MapHomeActivity.MODE_COMPASS);
        assertButton(R.drawable.ic_location_compass_on, R.string.location_compass);
    }

    @Test
    public void withACompassTheSecondPressTurnsToCompassMode() {
        // Set directly so the test does not depend on a sensor.
        home.compassAvailable = true;
        gpsFix(30.259, 120.130, 35f);
        pressLocate();
        // With a compass the presses go follow, then compass, then none.
        pressLocate();
        assertEquals(MapHomeActivity.MODE_COMPASS, home.followMode);
        assertButton(R.drawable.ic_location_compass_on, R.string.location_compass);
        pressLocate();
        assertEquals(MapHomeActivity.MODE_NONE, home.followMode);
    }

    @Test
    public void withoutAFixTheButtonOnlySaysSo() {
        // Kept to show the map does not move when there is no fix.
        GeoPoint2 before = home.getMapView().getCenter();
        pressLocate();
        assertEquals(home.getString(R.string.mylocation_off_city), ShadowToast.getTextOfLatestToast());
        assertEquals(before.latitude, home.getMapView().getCenter().latitude, 1e-9);
        assertNull(home.getMapView().getOverlay("my_location_circle"));
    }

    @Test
    public void aFixOutsideEveryCityIsNotFollowed() {
        // A fix outside every city still raises a toast, but follow mode stays off and no
        // my_location layer is added.
        gpsFix(39.904, 116.407, 20f);
        pressLocate();
        assertEquals(home.getString(R.string.mylocation_on_city), ShadowToast.getTextOfLatestToast());
        assertEquals(MapHomeActivity.MODE_NONE, home.followMode);
        assertFalse(MapOverlays.hasLayer(home.getMapView(), "my_location"));
    }
}
