package app.map.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.quanera.LauncherActivity;

import com.mirora.AppConfig;
import com.mirora.location.TKLocationManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import map.tile.TileMath;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.host.DeviceServices;
import stubserver.StubServer;

/** The host's part of a start: the stand-in server, the app's settings pointed at it, the splash. */
public final class AppLaunch {

    /**
     * Static, so one server serves every test in the JVM. Nothing here stops it.
     */
    private static StubServer server;

    private AppLaunch() {
    }

    /** Starts the stand-in server once and points the app at it. */
    public static String useStandInServer() {
        if (server == null) {
            try {
                // Port 0 makes the OS choose a free port, read back by getPort. The data folder is
                // relative to the working directory.
                server = new StubServer(0, new File("stubs/server/data")).start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Runs on every call, since each test has a new application with fresh settings.
        return pointAt(server);
    }

    /** Points the app's own server settings at the stand-in server and binds its location service as a device would. */
    public static String pointAt(StubServer server) {
        String host = "127.0.0.1:" + server.getPort();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        AppConfig config = app.getConfig();
        config.serverKey = host;
        config.userId = host + "/download";
        // Written back through setConfig.
        app.setConfig(config);
        // TileMath keeps its own static host, so it is set on its own.
        TileMath.serverHost = host;
        DeviceServices.bind(app);
        return host;
    }

    /** The location manager is a process-wide singleton; each test has a new application. */
    public static void forgetLocationManager() throws ReflectiveOperationException {
        // The field is found by name. Renaming it in TKLocationManager makes this throw
        // NoSuchFieldException.
        Field instance = TKLocationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The stand-in server, then the map screen as the launcher opens it. */
    public static MapHomeActivity toMapScreen() {
        useStandInServer();
        return fromSplash();
    }

    /** The splash as the launcher starts it, its 2 s, then the map screen it opens. */
    public static MapHomeActivity fromSplash() {
        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The splash waits 2 s. With less, next is null and the map screen gets no intent.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Built from the splash's own intent, so whatever it carries reaches the map screen.
        return Robolectric.buildActivity(MapHomeActivity.class, next).setup().get();
    }
}
