package stubs.gl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import com.b.a.tile.TilesView;

/**
 * The device's GL thread for one map view, which Robolectric doesn't run: it creates the surface
 * and draws frames through the map view's own renderer with the {@link PlainGL10} stand-in.
 */
public final class MapSurface {

    private final TilesView.GlRenderer renderer;
    private final PlainGL10 plain = new PlainGL10();
    private final GL10 gl = plain.create();

    public MapSurface(TilesView tiles) {
        try {
            Field field = TilesView.class.getDeclaredField("glRenderer");
            field.setAccessible(true);
            renderer = (TilesView.GlRenderer) field.get(tiles);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // GLSurfaceView's thread passes the chosen EGLConfig; this gives null.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, tiles.getViewSize().x, tiles.getViewSize().y);
    }

    /** Draws one frame and returns the names of the GL10 calls it made. */
    public List<String> drawFrame() {
        synchronized (plain) {
            plain.calls.clear();
        }
        renderer.onDrawFrame(gl);
        synchronized (plain) {
            return new ArrayList<String>(plain.calls);
        }
    }
}
