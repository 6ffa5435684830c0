package com.b.a.tile;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.opengl.GLUtils;

import com.mirora.PointF2;
import com.mirora.support.XYInteger;
import com.pellatec.tiles.GeoMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A picture shown over the map at a fixed place on the screen (TilesView.setPopup); a tap on it
 * runs its click action.
 */
public class Popup {
    public enum Anchor {
        CENTER, TOP, BOTTOM
    }

    private final Bitmap bitmap;
    private final Anchor anchor;
    private final Runnable onClick;
    private int textureId = 0;
    /**
     * Eight floats (32 bytes) hold the x,y pairs of four corners. The buffer is shared by all
     * callers, so drawTexture must stay on one thread.
     */
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private static final ByteBuffer UV = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());

    static {
        // Texture corners in the same order as the corners in QUAD, so the strip maps the whole
        // texture onto the box.
        UV.put(new byte[] {0, 0, 0, 1, 1, 0, 1, 1}).position(0);
    }

    public Popup(Bitmap bitmap, Anchor anchor, Runnable onClick) {
        this.bitmap = bitmap;
        this.anchor = anchor;
        this.onClick = onClick;
    }

    public boolean isVisible() {
        return bitmap != null && !bitmap.isRecycled();
    }

    public Anchor getAnchor() {
        return anchor;
    }

    /** Top-left screen point of the picture; TOP and BOTTOM are centred horizontally at that edge. */
    public XYInteger getPosition(XYInteger viewSize) {
        // Integer division centres the picture. A picture wider than the view gets a negative x.
        int x = (viewSize.x - bitmap.getWidth()) / 2;
        if (anchor == Anchor.TOP) {
            return new XYInteger(x, 0);
        } else if (anchor == Anchor.BOTTOM) {
            return new XYInteger(x, viewSize.y - bitmap.getHeight());
        }
        return new XYInteger(x, (viewSize.y - bitmap.getHeight()) / 2);
    }

    /** Whether a screen point falls on the picture; off-centre popups sit below the top padding. */
    public boolean hitTest(PointF2 point, XYInteger viewSize, Rect padding) {
        XYInteger p = getPosition(viewSize);
        int top = p.y + (anchor == Anchor.CENTER ? 0 : padding.top);
        // All four edges count as inside.
        return point.x >= p.x && point.x <= p.x + bitmap.getWidth() && point.y >= top && point.y <= top + bitmap.getHeight();
    }

    public void onClick() {
        if (onClick != null) {
            onClick.run();
        }
    }

    /** Draws the picture at the origin of the current matrix, in screen pixels. */
    public void draw(GL10 gl) {
        // The texture is the next power of two up, e.g. 100x60 becomes 128x64. The picture sits in
        // the top-left and the rest stays transparent, so the picture keeps its own pixel size.
        int w = GeoMath.nextPowerOfTwo(bitmap.getWidth());
        int h = GeoMath.nextPowerOfTwo(bitmap.getHeight());
        // The texture is made once. Later changes to the bitmap show only after release().
        if (textureId == 0) {
            Bitmap pot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            new android.graphics.Canvas(pot).drawBitmap(bitmap, 0, 0, null);
            textureId = upload(gl, 0, pot);
            // The pixels now live in the texture, so the padded copy is no longer needed.
            pot.recycle();
        }
        drawTexture(gl, textureId, 0, 0, w, h);
    }

    /** Loads a power-of-two bitmap into the texture, making one when textureId is 0; returns the texture. */
    public static int upload(GL10 gl, int textureId, Bitmap pot) {
        // An id of 0 means no texture yet. Otherwise the existing texture is filled again.
        if (textureId == 0) {
            IntBuffer id = IntBuffer.allocate(1);
            gl.glGenTextures(1, id);
            textureId = id.get(0);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pot, 0);
        return textureId;
    }

    /** Draws the whole texture as a w x h box with its top-left corner at x, y (GL thread only). */
    public static void drawTexture(GL10 gl, int textureId, float x, float y, float w, float h) {
        // Corners top-left, bottom-left, top-right, bottom-right make the two triangles of the
        // strip.
        QUAD.put(x).put(y).put(x).put(y + h).put(x + w).put(y).put(x + w).put(y + h).position(0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, QUAD);
        gl.glTexCoordPointer(2, GL10.GL_BYTE, 0, UV);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Deletes the picture's texture; the next draw makes it again. */
    public void release() {
        if (textureId != 0) {
            // This static call works on whichever GL context is current, so it belongs on the GL
            // thread.
            GLES10.glDeleteTextures(1, IntBuffer.wrap(new int[] {textureId}));
            // Reset so the next draw uploads the picture again.
            textureId = 0;
        }
    }
}
