package app.map.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.quanera.LauncherActivity;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as the launcher does: the splash, its 2 s delay, then the map screen it opens. */
public final class AppLaunch {

    private AppLaunch() {
    }

    public static MapHomeActivity toMapScreen() {
        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MapHomeActivity.class, next).setup().get();
    }
}
