/*
 * Times two kinds of activity, keep-alive and motion, through one shared instance. Each start
 * stores the current time, and the matching stop writes the elapsed period and clears it. Lines
 * are written only once setCacheDir has given a directory.
 */
package com.mirora.protocol;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Records how long location keep-alive and motion tracking run. Each finished period is appended
 * as a line "kind start-ms duration-ms" to stats.txt in the cache directory, when one is set.
 */
public class StatsRecorder {
    private static String cacheDir;
    private static StatsRecorder instance;

    /**
     * -1 marks a kind that is not running, so record skips a stop that has no start before it.
     */
    private long keepAliveStart = -1;
    private long motionStart = -1;

    public static synchronized StatsRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new StatsRecorder();
        }
        return instance;
    }

    public static void setCacheDir(String dir) {
        cacheDir = dir;
    }

    public synchronized void startKeepAlive() {
        keepAliveStart = System.currentTimeMillis();
    }

    public synchronized void stopKeepAlive() {
        record("keepalive", keepAliveStart);
        keepAliveStart = -1;
    }

    public synchronized void startMotion() {
        motionStart = System.currentTimeMillis();
    }

    public synchronized void stopMotion() {
        record("motion", motionStart);
        motionStart = -1;
    }

    /**
     * Opens the file in append mode for each line, and an I/O failure loses that period. For
     * example, a start at 1000 and a stop at 3500 write "motion 1000 2500".
     */
    private void record(String kind, long start) {
        if (start < 0 || cacheDir == null) {
            return;
        }
        try {
            FileWriter out = new FileWriter(new File(cacheDir, "stats.txt"), true);
            out.write(kind + " " + start + " " + (System.currentTimeMillis() - start) + "\n");
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
