package stubs.gl;

import android.opengl.GLES10;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU behind GLES10's static calls, which Robolectric leaves as no-ops: like
 * {@link PlainGL10}, glGenTextures hands out increasing texture ids, so a tile whose texture the
 * map view makes with a static call keeps it instead of being dropped and loaded again.
 */
@Implements(GLES10.class)
public class ShadowGLES10 {

    @Implementation
    protected static void glGenTextures(int n, IntBuffer textures) {
        for (int i = 0; i < n; i++) {
            textures.put(textures.position() + i, PlainGL10.newTextureId());
        }
    }
}
