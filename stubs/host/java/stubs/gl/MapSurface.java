package stubs.gl;

import java.lang.reflect.Field;

import javax.microedition.khronos.opengles.GL10;

import com.b.a.tile.TilesView;

/**
 * The device's GL thread for one map view, which Robolectric doesn't run: it creates the surface
 * and draws frames through the map view's own renderer with the {@link PlainGL10} stand-in.
 */
public final class MapSurface {

    private final TilesView.GlRenderer renderer;
    private final GL10 gl = PlainGL10.create();

    public MapSurface(TilesView tiles) {
        try {
            Field field = TilesView.class.getDeclaredField("glRenderer");
            field.setAccessible(true);
            renderer = (TilesView.GlRenderer) field.get(tiles);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, tiles.getViewSize().x, tiles.getViewSize().y);
    }

    public void drawFrame() {
        renderer.onDrawFrame(gl);
    }
}
