/*
 * Gathers stateless helpers: dp conversion, distance text, bitmaps read from the class path and
 * turned into drawables or state lists, view snapshots, and file, hash and connectivity checks.
 * The image helpers chain: createStateDrawable calls getDrawable, which calls loadBitmap, and a
 * missing image becomes null and is left out of the state list.
 */
package com.mirora.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.mapengine.MapConstants;
import com.mirora.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers of the engine: distances as text, dp, the SDK's own images, files and network.
 */
public final class DistanceFormat {

    private DistanceFormat() {
    }

    /**
     * Adding 0.5 before the cast rounds to nearest for positive values: 3dp at density 1.5 is 4.5,
     * plus 0.5 gives 5 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Metres below 1000 as whole metres, above as kilometres with one decimal. */
    public static String format(Context context, double distance) {
        // 1234.0 m gives "1.2" plus the kilometre string; Locale.ROOT keeps a dot as the decimal
        // mark in every locale.
        if (distance >= 1000) {
            return String.format(Locale.ROOT, "%.1f", distance / 1000) + context.getString(R.string.kilometer);
        }
        // The cast truncates, so 999.9 m shows as 999 metres.
        return (int) distance + context.getString(R.string.meter);
    }

    /**
     * An image the SDK ships as a class path resource "res/" + MapConstants.drawableDir + name +
     * ".png"; null when there is none.
     */
    public static Bitmap loadBitmap(Context context, String name) {
        // The leading slash makes the lookup absolute from the class path root instead of this
        // class's package, and normalize folds any . or .. segments.
        String path = new File("/res/" + MapConstants.drawableDir + name + ".png").toURI().normalize().getPath();
        InputStream in = DistanceFormat.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            // BitmapFactory returns null when the bytes are not a decodable image, so that also
            // yields null.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Drawable getDrawable(Context context, String name) {
        Bitmap bitmap = loadBitmap(context, name);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** A button background from three images; selectable also shows the pressed image when selected. */
    public static Drawable createStateDrawable(Context context, String normal, String focused,
            String pressed, boolean selectable) {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so pressed and selected come
        // before focused, and the empty default set, which matches everything, must come last.
        addState(states, new int[] { android.R.attr.state_pressed }, getDrawable(context, pressed));
        if (selectable) {
            addState(states, new int[] { android.R.attr.state_selected }, getDrawable(context, pressed));
        }
        addState(states, new int[] { android.R.attr.state_focused }, getDrawable(context, focused));
        addState(states, new int[0], getDrawable(context, normal));
        return states;
    }

    /**
     * Skips images that could not be found, so a missing file drops only that state.
     */
    private static void addState(StateListDrawable states, int[] state, Drawable drawable) {
        if (drawable != null) {
            states.addState(state, drawable);
        }
    }

    public static Bitmap captureView(View view) {
        // Each side is at least 1 because createBitmap rejects a zero size, as with a view not yet
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static String[] concat(String[] first, String[] second) {
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The lines of a text file; empty when it cannot be read. */
    public static List<String> readLines(String path) {
        List<String> lines = new ArrayList<String>();
        try {
            // An I/O error is printed and the lines read up to that point are returned.
            BufferedReader reader = new BufferedReader(new FileReader(path));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /** Lower-case hex MD5 of a file's bytes; null when it cannot be read. */
    public static String md5(String path) {
        try {
            // MD5 is a required algorithm on the Java platform, so its absence is treated as a
            // broken runtime rather than a file error.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking makes the byte non-negative so each prints as two hex digits; byte -1
                // becomes ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes a file or a directory with everything in it; true when it is gone. */
    public static boolean deleteDirectory(String path) {
        delete(new File(path));
        // Checks existence afterwards rather than each delete's result, so a path that never
        // existed also returns true.
        return !new File(path).exists();
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file, so recursion stops there; children go first
        // because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
