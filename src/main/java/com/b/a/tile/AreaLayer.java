package com.b.a.tile;

import com.mapengine.core.error.LoadException;
import com.mirora.Owner;
import com.mirora.map.GeoPoint2;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A filled area overlay: its outline points are filled in one colour by a PolylineLayer.
 */
public abstract class AreaLayer extends Overlay {
    public int color = 0xFF047EFB; // ARGB
    public float alpha = 0.3f;
    private List<GeoPoint2> projected = null;
    private final PolylineLayer fill; // fills the outline of `projected`

    public AreaLayer(String name) throws LoadException {
        super(name);
        fill = new PolylineLayer(null, name);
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
        // Fewer than three points make no area, so nothing is drawn.
        if (points == null || points.size() < 3) {
            return;
        }
        // The fill is rebuilt only when getPoints returns a different list object. Changing the
        // same list in place is not seen here.
        if (points != projected) {
            try {
                fill.setPoints(points);
                // Set only after setPoints succeeds, so a failed load is tried again on the next
                // draw.
                projected = points;
            } catch (LoadException e) {
                return;
            }
        }
        // Colour and alpha are copied on every draw, so the setters take effect on the next frame
        // without projecting the points again.
        fill.color = color;
        fill.alpha = alpha;
        fill.drawGL(gl, anchor, scaleLevel);
    }
}
