package com.b.a.tile;

import com.mapengine.core.error.LoadException;
import com.mirora.Owner;
import com.mirora.map.GeoPoint2;
import com.pellatec.tiles.GeoMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A filled area overlay: its outline points are filled in one colour, like PolylineLayer's polygon.
 */
public abstract class AreaLayer extends Overlay {
    public int color = 0xFF047EFB; // ARGB
    public float alpha = 0.3f;
    private List<GeoPoint2> projected = null;
    private Owner[] worldPoints = null; // level-13 world points of `projected`

    public AreaLayer(String name) throws LoadException {
        super(name);
    }

    public abstract List<GeoPoint2> getPoints();

    public void setColor(int color) {
        this.color = color;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** Draws the area; anchor is the view's top-left world point at zoom level scaleLevel. */
    public void draw(GL10 gl, Owner anchor, float scaleLevel) {
        List<GeoPoint2> points = getPoints();
        if (points == null || points.size() < 3) {
            return;
        }
        if (points != projected) {
            try {
                Owner[] world = new Owner[points.size()];
                for (int i = 0; i < world.length; i++) {
                    world[i] = GeoMath.project(points.get(i), 13.0f);
                }
                worldPoints = world;
                projected = points;
            } catch (LoadException e) {
                return;
            }
        }
        double scale = Math.pow(2.0d, scaleLevel - 13.0f);
        FloatBuffer vertices = ByteBuffer.allocateDirect(worldPoints.length * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (Owner p : worldPoints) {
            vertices.put((float) (p.x * scale - anchor.x));
            vertices.put((float) (-p.y * scale + anchor.y));
        }
        vertices.position(0);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glColor4f(((color >> 16) & 0xFF) / 255.0f, ((color >> 8) & 0xFF) / 255.0f, (color & 0xFF) / 255.0f, alpha);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, worldPoints.length);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);
    }
}
