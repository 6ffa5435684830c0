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
        return point.x >= p.x && point.x <= p.x + bitmap.getWidth() && point.y >= top && point.y <= top + bitmap.getHeight();
    }

    public void onClick() {
        if (onClick != null) {
            onClick.run();
        }
    }

    /** Draws the picture at the origin of the current matrix, in screen pixels. */
    public void draw(GL10 gl) {
        int w = GeoMath.nextPowerOfTwo(bitmap.getWidth());
        int h = GeoMath.nextPowerOfTwo(bitmap.getHeight());
        if (textureId == 0) {
            IntBuffer id = IntBuffer.allocate(1);
            gl.glGenTextures(1, id);
            textureId = id.get(0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            Bitmap pot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            new android.graphics.Canvas(pot).drawBitmap(bitmap, 0, 0, null);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pot, 0);
            pot.recycle();
        }
        FloatBuffer v = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        v.put(0).put(0).put(0).put(h).put(w).put(0).put(w).put(h).position(0);
        ByteBuffer uv = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
        uv.put(new byte[] {0, 0, 0, 1, 1, 0, 1, 1}).position(0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, v);
        gl.glTexCoordPointer(2, GL10.GL_BYTE, 0, uv);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Deletes the picture's texture; the next draw makes it again. */
    public void release() {
        if (textureId != 0) {
            GLES10.glDeleteTextures(1, IntBuffer.wrap(new int[] {textureId}));
            textureId = 0;
        }
    }
}
