package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

import com.mirora.service.GlobalSettings;

/**
 * Host part of a device for Robolectric runs: Android starts a bound local service and hands its
 * binder to the caller, Robolectric hands a null binder unless told. Call before the app binds.
 */
public final class DeviceServices {

    private DeviceServices() {
    }

    public static void bind(Application app) {
        register(app, GlobalSettings.class);
    }

    private static void register(Application app, Class<? extends Service> type) {
        Service service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
    }
}
