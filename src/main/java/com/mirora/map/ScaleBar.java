/*
 * Draws the map scale bar with OpenGL ES 1.0. draw turns zoom and latitude into metres per pixel,
 * picks the largest 1, 2 or 5 times a power of ten that fits, draws the bar as a line strip, then
 * draws a text label above it. makeLabel renders each label's text into a texture once, and labels
 * caches it by that text until reset is called. One direct vertex buffer serves both the bar and
 * the label quad, while the caller supplies the label's texture coordinates.
 */
package com.mirora.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES10;
import android.opengl.GLUtils;

import com.mapengine.MapConstants;
import com.mirora.PointF2;
import com.mirora.device.DisplayInfo;
import com.pellatec.tiles.GeoMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;

/**
 * The map's scale bar, drawn in GL: a bar of a round length (1, 2 or 5 times a power of ten
 * metres) no longer than MAX_WIDTH_DP, with its length written above it.
 */
public class ScaleBar {
    private static final float MAX_WIDTH_DP = 100;
    private static final double EARTH_CIRCUMFERENCE_M = 40075016.686;
    /** The bar is drawn only while visible. */
    public boolean visible = true;
    private final HashMap<String, int[]> labels = new HashMap<String, int[]>(); // text -> {texture, w, h}
    /**
     * 32 bytes hold eight floats, which is four 2D vertices: enough for the four-point bar and for
     * the four-corner label quad.
     */
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

    /** Forgets the label textures, which die with their GL context. */
    public void reset() {
        labels.clear();
    }

    /** Draws the bar with its left end at pos (screen pixels) for the given zoom and latitude. */
    public void draw(PointF2 pos, float zoom, float latitude, int zoomInt, ByteBuffer uvBuffer) {
        if (!visible) {
            return;
        }
        float density = DisplayInfo.displayMetrics.density;
        // The equator length, shrunk by cos(latitude), is divided by the world's pixel width,
        // TILE_SIZE times 2^zoom, so fractional zoom scales smoothly.
        double metersPerPixel = EARTH_CIRCUMFERENCE_M * Math.cos(Math.toRadians(latitude)) / (MapConstants.TILE_SIZE * Math.pow(2, zoom));
        double maxMeters = metersPerPixel * MAX_WIDTH_DP * density;
        // Example: maxMeters 740 gives floor(log10) 2, so 100; 500 fits, so the bar shows 500 m.
        // With maxMeters 300, 500 is too long and 200 is chosen.
        double meters = Math.pow(10, Math.floor(Math.log10(maxMeters)));
        if (meters * 5 <= maxMeters) {
            meters *= 5;
        } else if (meters * 2 <= maxMeters) {
            meters *= 2;
        }
        float width = (float) (meters / metersPerPixel);
        // At 1000 m and above, meters is a whole number of kilometres, so rounding loses nothing.
        String text = meters >= 1000 ? Math.round(meters / 1000) + " km" : Math.round(meters) + " m";

        GLES10.glDisable(GLES10.GL_TEXTURE_2D);
        GLES10.glColor4f(0.2f, 0.2f, 0.2f, 1);
        GLES10.glLineWidth(2 * density);
        float tick = 4 * density;
        vertices.clear();
        // The points run up-tick, left end, right end, up-tick, with ticks rising toward smaller
        // y.
        vertices.put(pos.x).put(pos.y - tick).put(pos.x).put(pos.y)
                .put(pos.x + width).put(pos.y).put(pos.x + width).put(pos.y - tick);
        vertices.position(0);
        GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertices);
        GLES10.glDrawArrays(GLES10.GL_LINE_STRIP, 0, 4);

        int[] label = labels.get(text);
        if (label == null) {
            label = makeLabel(text, density);
            labels.put(text, label);
        }
        GLES10.glEnable(GLES10.GL_TEXTURE_2D);
        GLES10.glColor4f(1, 1, 1, 1);
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, label[0]);
        float x = pos.x + 2 * density;
        float y = pos.y - tick - label[2];
        vertices.clear();
        vertices.put(x).put(y).put(x).put(y + label[2]).put(x + label[1]).put(y).put(x + label[1]).put(y + label[2]);
        vertices.position(0);
        uvBuffer.position(0);
        GLES10.glTexCoordPointer(2, GLES10.GL_BYTE, 0, uvBuffer);
        GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
    }

    private int[] makeLabel(String text, float density) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFF333333);
        paint.setTextSize(12 * density);
        // Sizes are rounded up to powers of two, so the text fills only the top-left part and the
        // rest of the new bitmap stays transparent.
        int w = GeoMath.nextPowerOfTwo((int) Math.ceil(paint.measureText(text)));
        int h = GeoMath.nextPowerOfTwo((int) Math.ceil(paint.descent() - paint.ascent()));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Putting the baseline at -ascent puts the top of the text at row 0.
        new Canvas(bitmap).drawText(text, 0, -paint.ascent(), paint);
        IntBuffer id = IntBuffer.allocate(1);
        GLES10.glGenTextures(1, id);
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, id.get(0));
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
        GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        return new int[] {id.get(0), w, h};
    }
}
