package com.mirora.map;

import android.opengl.GLES10;

import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Pool of GL texture ids for map tiles, like BufferPool for buffers. It owns up to capacity
 * registered ids; recycled ones are handed out again by obtain. 0 never names a texture.
 */
public class TexturePool {
    private final int capacity;
    private final HashSet<Integer> pooled = new HashSet<Integer>();
    private final LinkedList<Integer> free = new LinkedList<Integer>();

    public TexturePool(int capacity) {
        this.capacity = capacity;
    }

    /** A free pooled texture id, or 0 when none is free. */
    public synchronized int obtain() {
        // 0 tells the caller no pooled id is free, so it must create a texture itself.
        return free.isEmpty() ? 0 : free.removeFirst();
    }

    /** Gives a pooled id back, so obtain can hand it out again. */
    public synchronized void recycle(int textureId) {
        // Only registered ids come back, and an id is never free twice, so obtain cannot hand one
        // id to two users.
        if (pooled.contains(textureId) && !free.contains(textureId)) {
            free.addFirst(textureId);
        }
    }

    /** Makes the pool the owner of a texture in use, while it holds fewer than capacity. */
    public synchronized void register(int textureId) {
        // Past capacity an id stays unowned: recycle ignores it and clear does not delete it.
        if (textureId != 0 && pooled.size() < capacity) {
            pooled.add(textureId);
        }
    }

    public synchronized boolean isPooled(int textureId) {
        return pooled.contains(textureId);
    }

    /** Deletes every pooled texture and empties the pool. */
    public synchronized void clear() {
        // Calls GL, so it must run on the thread holding the GL context.
        IntBuffer ids = IntBuffer.allocate(1);
        for (int textureId : pooled) {
            ids.put(0, textureId);
            ids.position(0);
            GLES10.glDeleteTextures(1, ids);
        }
        pooled.clear();
        free.clear();
    }
}
