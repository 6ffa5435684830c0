/*
 * Opens the city chooser from the map screen's favoriteButton and checks the dialog through its
 * Robolectric shadow. The list holds one city, 上海, and choosing it moves the map centre there and
 * brings the zoom into 7..15, while the home page stays on top.
 */
package app.map.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.mirora.GeoPoint2;
import com.mirora.MapLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The city button lists the province's cities; choosing one centres the map on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitchCityTest {

    private AlertDialog chooseCity(MapHomeActivity home) {
        home.findViewById(R.id.favoriteButton).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void choosingACityCentresTheMapOnIt() {
        MapHomeActivity home = AppLaunch.toMapScreen();
        MapLayout map = home.getMapView();
        // Starts from a different centre so the move to the chosen city can be seen.
        map.setCenterPoint(new GeoPoint2(30.274, 120.155));

        AlertDialog dialog = chooseCity(home);
        assertEquals(home.getString(R.string.summary_switch_city), shadowOf(dialog).getTitle().toString());
        // The list has exactly one item.
        assertArrayEquals(new CharSequence[] {"上海"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(0);
        // Runs the work the item click posted before the centre is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(31.230, map.getCenter().latitude, 1e-4);
        assertEquals(121.473, map.getCenter().longitude, 1e-4);
        assertEquals(R.id.HomePageContainer, home.getTopPageId());
    }

    @Test
    public void aCityIsShownBetweenZoom7And15() {
        MapHomeActivity home = AppLaunch.toMapScreen();
        MapLayout map = home.getMapView();
        // From 18 the city shows at 15 and from 4 at 7: the current zoom is clamped to 7..15.
        map.setZoom(18);
        shadowOf(chooseCity(home)).clickOnItem(0);
        assertEquals(15f, map.getScale(), 1e-3);

        map.setZoom(4);
        shadowOf(chooseCity(home)).clickOnItem(0);
        assertEquals(7f, map.getScale(), 1e-3);
    }
}
