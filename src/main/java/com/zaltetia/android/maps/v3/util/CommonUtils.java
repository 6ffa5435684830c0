/*
 * Static helpers for the map widgets: loading image drawables from classpath resources, rounding
 * up to a power of two, checking for a SQLite table, placing a value as a 0..1 fraction of a
 * range, and reading screen density. The methods share no state and can be called in any order.
 * Failures do not throw; they come back as null, false or 1.0, and stack traces are printed only
 * when MapViewHelper.debugEnabled is set.
 */
package com.zaltetia.android.maps.v3.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zaltetia.android.maps.v3.MapViewHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * 一般工具类
 * 
 */
public class CommonUtils {
    // 加载 .9.png
    static public Drawable loadNinePatch(Resources pTarget, String pPath) {
        // The path goes to Class.getResourceAsStream, so a path starting with "/" is looked up
        // from the classpath root. The result is null when the resource is missing, cannot be
        // decoded, or carries no nine-patch chunk, so a plain image gives null rather than a
        // BitmapDrawable.
        try {
            InputStream is = CommonUtils.class.getResourceAsStream(pPath);
            if (is == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            if (bitmap == null) {
                return null;
            }
            byte[] chunk = bitmap.getNinePatchChunk();
            // 有边框
            if (chunk != null && NinePatch.isNinePatchChunk(chunk) == true) {
                Drawable d = new NinePatchDrawable(pTarget, bitmap, chunk, new Rect(),
                        (String) null);
                return d == null ? null : d;
            }
            // 没边框,直接返回
        } catch (IOException e) {
            if (MapViewHelper.debugEnabled) {
                e.printStackTrace();
            }
        }
        return null;
    }

    static public int nextPowerOfTwo(int n) {
        // Non-positive input is raised to 1 before the log, so Math.log never sees zero or a
        // negative number.
        if (n <= 0) {
            n = 1;
        }
        // Math.log(n) / Math.log(2.0) truncated gives the floor of log2(n), and 2 << (exponent -
        // 1) is 2^exponent. Shift binds looser than minus, so no parentheses are needed. Example:
        // n = 100 gives exponent 6, and 64 is not 100, so the result is 2 << 6 = 128.
        int exponent = (int) (Math.log(n) / Math.log(2.0));
        if (2 << exponent - 1 == n) {
            return n;
        }
        return 2 << exponent;
    }

    /**
     * Returns false on a null or closed database, a null or empty name, or any query error.
     * Otherwise it returns true when sqlite_master has at least one table row with that name. The
     * name is bound as a parameter rather than spliced into the SQL.
     */
    static public boolean hasTable(SQLiteDatabase db, String pTableName) {
        Cursor cursor = null;
        if (db == null || db.isOpen() == false || pTableName == null || pTableName.length() <= 0) {
            return false;
        }
        try {
            StringBuilder sqlBuilder = new StringBuilder(50);
            sqlBuilder.append("select * from sqlite_master where type='table' and name=?");
            cursor = db.rawQuery(sqlBuilder.toString(), new String[] { pTableName });
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }

        } catch (Exception e) {
            return false;

        } finally {
            // The finally block runs on every exit, including the early return true, so the cursor
            // is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Clamps value into [min, max] and returns its position as a fraction: value 15 in 10..20
     * gives 0.5, and 25 gives 1.0. Float.compare ranks NaN above everything, so a NaN value is
     * clamped to max and gives 1.0. min and max must differ for a finite result.
     */
    public static float clampRatio(float value, float min, float max) {
        if (Float.compare(value, min) < 0) {
            value = min;
        } else if (Float.compare(value, max) > 0) {
            value = max;
        }
        return (value - min) / (max - min);
    }

    public static float clampRatio(int value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        // Both sides are cast to float so the division keeps the fraction: 3 in 0..4 gives 0.75,
        // not 0.
        return (float) (value - min) / (float) (max - min);
    }

    public static Drawable loadDrawable(Resources res, String fileName) {
        InputStream is = null;
        try {
            is = CommonUtils.class.getResourceAsStream(fileName);
            return new BitmapDrawable(res, is);
        } catch (Exception e) {
            if (MapViewHelper.debugEnabled) {
                e.printStackTrace();
            }
            return null;
        } finally {
            try {
                if (is != null) {
                    // The stream is closed in finally on both the success and failure paths, and
                    // errors from close are ignored.
                    is.close();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Reads the density of the default display, for example 2.0 on a screen where one dp is two
     * pixels. A null context or any exception gives 1.0, which leaves sizes unscaled.
     */
    public static float getDensity(Context context) {
        try {
            if (context == null) {
                return 1.0f;
            }
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displaymetrics);
            return displaymetrics.density;
        } catch (Exception e) {
            if (MapViewHelper.debugEnabled) {
                e.printStackTrace();
            }
        }
        return 1.0f;
    }
}
