package com.mirora.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.b.a.tile.TilesView;
import com.mapengine.MapConstants;
import com.mirora.PointF2;
import com.mirora.device.DisplayInfo;
import com.mirora.map.TileGrid;
import com.mirora.support.XYInteger;
import com.pellatec.tiles.TileKey;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A map label the renderer returns with a tile: a name of some type, style and priority, placed
 * each frame where it does not overlap others and faded in. state: 0 not placed yet, 1 shown,
 * 2 fading in, 4 left out this frame. Text and icon bitmaps are cached between frames.
 */
public abstract class Label {
    /** Split long names into two lines. */
    public static boolean labelAutoSplitLine = false;
    /**
     * The application context keeps no Activity alive through this static field.
     */
    private static Context context = null;
    private static final HashMap<String, Bitmap> textBitmaps = new HashMap<String, Bitmap>();
    private static final HashMap<Integer, Bitmap> icons = new HashMap<Integer, Bitmap>();

    public int type;
    public String name;
    public int style;
    public int priority;
    public int state = 0;
    public float opacity = 0;

    /** How many new label textures one frame may still make. */
    public static class LoadBudget {
        private int left;

        public LoadBudget(int count) {
            left = count;
        }

        boolean take() {
            // True for the first count calls, then false. left keeps going below zero. With a
            // budget of 2: true, true, false.
            return left-- > 0;
        }
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** A new screen starts with no cached label bitmaps. */
    public static void launch() {
        // Both caches are emptied and their bitmaps recycled.
        clearTextBitmap();
        clearIcon();
    }

    public static void clearTextBitmap() {
        synchronized (textBitmaps) {
            for (Bitmap b : textBitmaps.values()) {
                b.recycle();
            }
            textBitmaps.clear();
        }
    }

    public static void clearIcon() {
        synchronized (icons) {
            for (Bitmap b : icons.values()) {
                // Styles without an icon are stored as null.
                if (b != null) {
                    b.recycle();
                }
            }
            icons.clear();
        }
    }

    /** The texture cache key of this label's picture. */
    protected String key() {
        // Labels with the same name and style share one bitmap and texture.
        return name + "|" + style;
    }

    /** Makes this label's bitmap ahead of drawing, unless its texture is already made. */
    public void genTexture(LinkedHashMap<String, TilesView.TileOffset> textures) {
        String key = key();
        // No bitmap is made when the texture for this key already exists.
        if (!textures.containsKey(key)) {
            synchronized (textBitmaps) {
                // Checked again under the lock so two threads do not both make the bitmap.
                if (!textBitmaps.containsKey(key)) {
                    textBitmaps.put(key, makeBitmap());
                }
            }
        }
    }

    /** The cached bitmap of this label, taken out of the cache, or a new one. */
    protected Bitmap takeBitmap() {
        synchronized (textBitmaps) {
            // Removed from the cache, so each cached bitmap goes to one caller only. A later call
            // makes a new one.
            Bitmap b = textBitmaps.remove(key());
            return b != null ? b : makeBitmap();
        }
    }

    /** The name (in two lines when split) in dark text with a white halo, after the style's icon if any. */
    private Bitmap makeBitmap() {
        // scaledDensity follows the user's font scale. 0 falls back to 1.
        float density = DisplayInfo.displayMetrics.scaledDensity > 0 ? DisplayInfo.displayMetrics.scaledDensity : 1;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(13 * density);
        // Names over six characters are split at half their length. An 8-character name becomes 4
        // + 4, a 7-character name 3 + 4.
        String[] lines = labelAutoSplitLine && name.length() > 6
                ? new String[] {name.substring(0, name.length() / 2), name.substring(name.length() / 2)} : new String[] {name};
        Bitmap icon = icon(style);
        float lineHeight = paint.descent() - paint.ascent();
        float textWidth = 0;
        for (String line : lines) {
            textWidth = Math.max(textWidth, paint.measureText(line));
        }
        int iconWidth = icon == null ? 0 : icon.getWidth();
        // A 2-pixel margin on each side, hence the extra 4.
        int w = (int) Math.ceil(iconWidth + textWidth + 4);
        // Tall enough for all text lines or the icon, whichever is taller, plus the margins.
        int h = (int) Math.ceil(Math.max(lineHeight * lines.length, icon == null ? 0 : icon.getHeight()) + 4);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (icon != null) {
            canvas.drawBitmap(icon, 0, (h - icon.getHeight()) / 2f, null);
        }
        for (int i = 0; i < lines.length; i++) {
            // ascent is negative, so this puts the top of the first line at the 2-pixel margin.
            float y = 2 - paint.ascent() + i * lineHeight;
            // The white stroke is drawn first and the dark fill over it, so the halo stays behind
            // the letters.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3 * density);
            paint.setColor(0xFFFFFFFF);
            canvas.drawText(lines[i], iconWidth + 2, y, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF333333);
            canvas.drawText(lines[i], iconWidth + 2, y, paint);
        }
        return bitmap;
    }

    /** The icon of a style, from the engine's drawable folder in the assets; null when there is none. */
    private static Bitmap icon(int style) {
        synchronized (icons) {
            if (!icons.containsKey(style)) {
                Bitmap b = null;
                // Styles 0 and below have no icon, and nothing loads before init.
                if (context != null && style > 0) {
                    try {
                        InputStream in = context.getAssets().open(MapConstants.drawableDir + "label_" + style + ".png");
                        b = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        b = null;
                    }
                }
                // null is cached too, so a missing icon is looked up only once. This holds even
                // before init, until clearIcon.
                icons.put(style, b);
            }
            return icons.get(style);
        }
    }

    /**
     * Places and draws the label for this frame: the tile grid rejects overlaps, the budget limits
     * new textures, and the label fades in once placed.
     */
    public abstract void draw(XYInteger center, TileKey origin, PointF2 pixelOffset, float rotation, float sinRotation,
            float cosRotation, float gridScale, TileGrid grid, ByteBuffer uvBuffer, FloatBuffer vertexBuffer,
            boolean renderRequested, LoadBudget budget, LinkedHashMap<String, TilesView.TileOffset> textures,
            LinkedHashMap<Integer, TilesView.TileOffset> icons, boolean cameraChanged);
}
