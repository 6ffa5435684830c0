package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL entry point, ahead of Android's copy on the test class path:
 * Robolectric has no GPU and Android's EGL is native. This EGL initialises and offers no
 * configs, so the map view keeps its default surface config.
 */
public abstract class EGLContext {

    /**
     * Android's EGL works through native code; here every call succeeds and does nothing,
     * returning 0 or null.
     */
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> method.getReturnType() == boolean.class
                    ? Boolean.TRUE : method.getReturnType() == int.class ? Integer.valueOf(0) : null);

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
