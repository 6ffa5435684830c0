package com.maplib;

/**
 * Frame timing of the map renderer: how many frames were drawn and how long they took in all.
 */
public class RenderStats {
    private static long frameCount = 0;
    private static long totalNanos = 0;

    /**
     * Locked so the count and the total stay in step across threads. The mean frame time is
     * totalNanos / frameCount.
     */
    public static synchronized void addFrameTime(long nanos) {
        frameCount++;
        totalNanos += nanos;
    }
}
