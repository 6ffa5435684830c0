package com.mirora;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.b.a.tile.MapCamera2;
import com.b.a.tile.Popup;
import com.mapengine.core.error.LoadException;
import com.mirora.support.ListenerRegistry;
import com.pellatec.tiles.GeoMath;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The info bubble drawn in GL over a map position: a view, rendered into a texture inside a
 * framed box that sits above the point. A tap on it is reported to its touch listener.
 */
public class BubbleOverlay {
    public static final int WHITE_COLOR = 0xFFFFFFFF;
    public static final int FOCUSED_COLOR = 0xFFDDDDDD;
    public static final int STROKE_WIDTH = 2;
    private static final int BORDER_COLOR = 0xFF999999;

    public interface TouchListener {
        void onTouch(ListenerRegistry source);
    }

    private boolean visible = false;
    private GeoPoint2 location = null;
    private Owner position = null; // the location as a zoom-13 world point
    private PointF2 anchorOffset = new PointF2(0, 0);
    private ViewGroup view = null;
    private TouchListener listener = null;
    private int backgroundColor = WHITE_COLOR;
    private final MapCamera2 projection = new MapCamera2();
    private final RectF bounds = new RectF();
    private int textureId = 0;
    private int textureWidth = 0;
    private int textureHeight = 0;
    private boolean dirty = true;

    /**
     * Both setters replace the one listener, so a second call drops the first listener.
     */
    public void setCallback(TouchListener listener) {
        this.listener = listener;
    }

    public void addTouchListener(TouchListener listener) {
        this.listener = listener;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        // Marks the texture for redrawing on the next drawGl.
        dirty = true;
    }

    public void setLocationPoint(GeoPoint2 location) {
        this.location = location;
        try {
            // Stored as a world point at fixed zoom 13. If the conversion fails, position is null
            // but location is kept.
            position = location == null ? null : GeoMath.toOwner(location.toMapPoint(), 13.0f);
        } catch (LoadException e) {
            position = null;
        }
    }

    public GeoPoint2 getLocationPoint() {
        return location;
    }

    public Owner getPosition() {
        return position;
    }

    /** Shift (in screen pixels) from the marked point to the bubble's bottom centre. */
    public void setPosition(PointF2 offset) {
        // Only moves the box, so the texture is not redrawn.
        this.anchorOffset = offset;
    }

    public PointF2 getAnchorOffset() {
        return anchorOffset;
    }

    public void setView(ViewGroup view) {
        this.view = view;
        dirty = true;
    }

    public ViewGroup getView() {
        return view;
    }

    public MapCamera2 getProjection() {
        return projection;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        // Setting the same colour does not force a redraw.
        if (color != backgroundColor) {
            backgroundColor = color;
            dirty = true;
        }
    }

    /** The framed box around the bottom-centre point (0,0). */
    public RectF getBounds() {
        // Measured lazily, only while bounds are empty. Afterwards bounds change only through
        // drawGl's measure.
        if (view != null && bounds.isEmpty()) {
            measure();
        }
        return bounds;
    }

    private void measure() {
        // UNSPECIFIED lets the view take the size it wants. layout then gives it that size before
        // it draws.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        float w = view.getMeasuredWidth() + 2 * STROKE_WIDTH;
        float h = view.getMeasuredHeight() + 2 * STROKE_WIDTH;
        // A 100x40 view gives w=104 and h=44, so bounds are (-52,-44,52,0): centred on the point
        // and above it.
        bounds.set(-w / 2, -h, w / 2, 0);
    }

    /** Touch-down on the bubble, moved to the view's coordinates. */
    public void dispatchViewTouch(MotionEvent event) {
        if (view != null) {
            view.dispatchTouchEvent(event);
            // A touch can change how the view looks, so it is drawn again.
            dirty = true;
        }
    }

    /** Touch-up on the bubble: the view gets it, then the touch listener hears of the tap. */
    public void dispatchTouch(MotionEvent event) {
        dispatchViewTouch(event);
        if (listener != null) {
            // The listener is always given a null source.
            listener.onTouch(null);
        }
    }

    /** Draws the box with its bottom centre at origin, in the current GL matrix. */
    public void drawGl(GL10 gl, PointF2 origin) {
        if (view == null) {
            return;
        }
        // Redrawn after any change, or when no texture exists yet.
        if (dirty || textureId == 0) {
            measure();
            int w = (int) bounds.width();
            int h = (int) bounds.height();
            // Padded to powers of two, e.g. 104x44 becomes 128x64. The box fills the top-left and
            // the rest is transparent.
            textureWidth = GeoMath.nextPowerOfTwo(w);
            textureHeight = GeoMath.nextPowerOfTwo(h);
            Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(BORDER_COLOR);
            // The border colour fills the whole box first, and the background is then inset by
            // STROKE_WIDTH, which leaves the frame.
            canvas.drawRect(0, 0, w, h, paint);
            paint.setColor(backgroundColor);
            canvas.drawRect(STROKE_WIDTH, STROKE_WIDTH, w - STROKE_WIDTH, h - STROKE_WIDTH, paint);
            // Shifted so the view draws inside the frame.
            canvas.translate(STROKE_WIDTH, STROKE_WIDTH);
            view.draw(canvas);
            // Reuses textureId when there is one, so no second texture is made.
            textureId = Popup.upload(gl, textureId, bitmap);
            bitmap.recycle();
            dirty = false;
        }
        // A white colour leaves the texture's colours as they are under GL's default modulate
        // mode.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glColor4f(1, 1, 1, 1);
        // Drawn at full texture size so the box keeps its pixel size. Adding bounds.top puts the
        // box's bottom at origin.
        Popup.drawTexture(gl, textureId, origin.x + bounds.left, origin.y + bounds.top, textureWidth, textureHeight);
    }

    /** Deletes the bubble's texture (on the GL thread); the next draw makes it again. */
    public void releaseTextures() {
        if (textureId != 0) {
            GLES10.glDeleteTextures(1, IntBuffer.wrap(new int[] {textureId}));
            textureId = 0;
        }
    }
}
