/*
 * Runs the splash activity on Robolectric's main looper and steps its clock by hand to check the
 * timed hand-off. At 1 s nothing has started and the first-launch preference is unset; at 2 s the
 * map screen intent has been sent, the splash is finishing and the flag is recorded. The second
 * test pauses the splash first: it still finishes, but starts nothing and records nothing.
 */
package app.quanera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import app.map.home.AppLaunch;
import app.map.home.MapHomeActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;


/** The splash shows the logo, opens the map screen after 2 s and records the first launch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherActivityTest {

    @Test
    public void splashOpensTheMapScreenAfterTwoSeconds() {
        AppLaunch.useStandInServer();
        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ImageView logo = splash.findViewById(R.id.logo2);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertNotNull(logo.getDrawable());

        // Looper time moves in two 1 s steps to see both sides of the 2 s delay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(LauncherActivity.getPref(splash, "PREFS_FIRST_LAUNCH"));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MapHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(LauncherActivity.hasFlag(splash, "PREFS_FIRST_LAUNCH"));

        // The map screen is built from the intent the splash sent, as on a real launch.
        MapHomeActivity home = Robolectric.buildActivity(MapHomeActivity.class, next).setup().get();
        assertEquals(R.id.HomePageContainer, home.getTopPageId());
        assertEquals(View.VISIBLE, home.getHomePage().getVisibility());
    }

    @Test
    public void splashLeftBeforeTheDelayOnlyFinishes() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Leaving the splash before the delay ends is the case under test.
        controller.pause();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
        assertNull(LauncherActivity.getPref(controller.get(), "PREFS_FIRST_LAUNCH"));
    }
}
