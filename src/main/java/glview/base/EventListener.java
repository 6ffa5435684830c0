package glview.base;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL surface TilesView draws on: a GLSurfaceView whose EGL setters carry the names TilesView
 * calls.
 */
public class EventListener extends GLSurfaceView {

    public EventListener(Context context) {
        super(context);
    }

    public void setEglContextVersion(int version) {
        // GLSurfaceView requires this and setEglConfig before setRenderer.
        setEGLContextClientVersion(version);
    }

    public void setEglConfig(int red, int green, int blue, int alpha, int depth, int stencil) {
        setEGLConfigChooser(red, green, blue, alpha, depth, stencil);
    }

    public void setPreserveEglContext(boolean preserve) {
        // Passed straight through. GLSurfaceView allows it at any time.
        setPreserveEGLContextOnPause(preserve);
    }
}
