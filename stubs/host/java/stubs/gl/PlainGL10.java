package stubs.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for a GPU, which Robolectric doesn't have: a GL10 that draws nothing and returns
 * harmless values (no error, empty strings, zero), except that glGenTextures hands out increasing
 * texture ids (shared with {@link ShadowGLES10}), so code that checks for id 0 runs its normal
 * path. It records the names of the calls it gets.
 */
public final class PlainGL10 implements InvocationHandler {
    private static int nextTextureId = 1;
    final List<String> calls = new ArrayList<String>();

    static synchronized int newTextureId() {
        return nextTextureId++;
    }

    GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, this);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        calls.add(name);
        if (name.equals("glGenTextures")) {
            int n = (Integer) args[0];
            for (int i = 0; i < n; i++) {
                if (args[1] instanceof IntBuffer) {
                    ((IntBuffer) args[1]).put(((IntBuffer) args[1]).position() + i, newTextureId());
                } else {
                    ((int[]) args[1])[(Integer) args[2] + i] = newTextureId();
                }
            }
            return null;
        }
        if (name.equals("toString")) {
            return "PlainGL10";
        } else if (name.equals("hashCode")) {
            return System.identityHashCode(proxy);
        } else if (name.equals("equals")) {
            return proxy == args[0];
        }
        Class<?> type = method.getReturnType();
        // Where a real GL10 gives the vendor, renderer or version text, this gives an empty
        // string.
        return type == int.class ? Integer.valueOf(0) : type == String.class ? "" : null;
    }
}
