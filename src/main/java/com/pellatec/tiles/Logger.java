/*
 * Forwards info, debug and warning messages to android.util.Log under the given tag; log and debug
 * only delegate to i and d.
 */
package com.pellatec.tiles;

import android.util.Log;

/** The engine's log calls, on android.util.Log. */
public final class Logger {

    private Logger() {
    }

    public static void i(String tag, String msg) {
        // String.valueOf turns a null message into "null".
        Log.i(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
