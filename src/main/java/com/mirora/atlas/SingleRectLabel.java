/*
 * Draws a label as an upright textured quad at a pixel point inside a map tile, with collision
 * placement and a fade-in. On first draw, if a render was requested and the load budget allows,
 * the label's bitmap is uploaded and cached in the shared textures map under key(), and labels
 * with the same key reuse that texture. Each draw projects the point to the screen, claims a box
 * in the TileGrid or hides the label, then emits four vertices in the map's unscaled plane.
 */
package com.mirora.atlas;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.opengl.GLUtils;

import com.b.a.tile.TilesView;
import com.mapengine.MapConstants;
import com.mirora.PointF2;
import com.mirora.map.IntBounds;
import com.mirora.map.TileGrid;
import com.mirora.support.XYInteger;
import com.pellatec.tiles.GeoMath;
import com.pellatec.tiles.TileKey;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedHashMap;

/**
 * A label (type 1) drawn as one upright box centred on a point of its tile; taps hit its box.
 */
public class SingleRectLabel extends Label {
    /**
     * Opacity gained per placed draw: from 0 a label becomes fully opaque on its fourth placement
     * (0.25, 0.5, 0.75, 1).
     */
    private static final float FADE_STEP = 0.25f;
    /** The box on screen where it was last drawn. */
    public RectF rect = new RectF();
    /** Column and row of the label's tile. */
    public int x;
    public int y;
    /** The label's centre in its tile, in pixels from the tile's top-left corner. */
    public PointF2 point;

    /**
     * Type 1 tags this label kind; name, style and priority go to the fields inherited from Label.
     */
    public SingleRectLabel(String name, int style, int priority, int x, int y, PointF2 point) {
        this.type = 1;
        this.name = name;
        this.style = style;
        this.priority = priority;
        this.x = x;
        this.y = y;
        this.point = point;
    }

    @Override
    public void draw(XYInteger center, TileKey origin, PointF2 pixelOffset, float rotation, float sinRotation,
            float cosRotation, float gridScale, TileGrid grid, ByteBuffer uvBuffer, FloatBuffer vertexBuffer,
            boolean renderRequested, LoadBudget budget, LinkedHashMap<String, TilesView.TileOffset> textures,
            LinkedHashMap<Integer, TilesView.TileOffset> icons, boolean cameraChanged) {
        TilesView.TileOffset texture = textures.get(key());
        if (texture == null) {
            // With no texture yet, the label is uploaded only when a render was requested and
            // budget.take() agrees; the short-circuit takes no budget when no render was
            // requested. State 4 skips the label for this frame.
            if (!renderRequested || !budget.take()) {
                state = 4;
                return;
            }
            texture = upload(takeBitmap());
            textures.put(key(), texture);
        }
        int tileSize = MapConstants.TILE_SIZE;
        // the point in the unscaled plane of the origin tile's zoom, then on screen
        float px = center.x + pixelOffset.x + (x - origin.column) * tileSize - (tileSize >> 1) + point.x;
        float py = center.y + pixelOffset.y + (origin.row - y) * tileSize - (tileSize >> 1) + point.y;
        float dx = (px - center.x) * gridScale;
        float dy = (py - center.y) * gridScale;
        float sx = center.x + cosRotation * dx - sinRotation * dy;
        float sy = center.y + sinRotation * dx + cosRotation * dy;
        float w = texture.offset.x;
        float h = texture.offset.y;
        // Arguments are minX, maxX, minY, maxY: the unpadded texture size centred on the screen
        // point, truncated to ints.
        IntBounds box = new IntBounds((int) (sx - w / 2), (int) (sx + w / 2), (int) (sy - h / 2), (int) (sy + h / 2));
        // A label out of bounds or overlapping a box already in the grid is hidden and its opacity
        // reset, so it fades in again when placed later; labels drawn first win overlaps.
        if (!grid.isInBounds(box) || grid.hasOverlap(box)) {
            state = 4;
            opacity = 0;
            return;
        }
        grid.insert(box);
        rect.set(box.minX, box.minY, box.maxX, box.maxY);
        if (opacity < 1) {
            opacity = Math.min(1, opacity + FADE_STEP);
        }
        // State 2 while fading in, 1 once opaque.
        state = opacity < 1 ? 2 : 1;

        // an upright box of the texture's size, undoing the map rotation and the zoom scale
        float tw = GeoMath.nextPowerOfTwo((int) w);
        float th = GeoMath.nextPowerOfTwo((int) h);
        // Offsets from the label centre, in triangle-strip order; the quad spans the padded size
        // so the bitmap keeps its pixel size. If w is 100 and nextPowerOfTwo gives 128, x runs
        // from -50 to 78.
        float[] corners = {-w / 2, -h / 2, -w / 2, th - h / 2, tw - w / 2, -h / 2, tw - w / 2, th - h / 2};
        vertexBuffer.clear();
        for (int i = 0; i < 8; i += 2) {
            vertexBuffer.put(px + (cosRotation * corners[i] + sinRotation * corners[i + 1]) / gridScale);
            vertexBuffer.put(py + (-sinRotation * corners[i] + cosRotation * corners[i + 1]) / gridScale);
        }
        vertexBuffer.position(0);
        uvBuffer.position(0);
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture.textureId);
        GLES10.glColor4f(opacity, opacity, opacity, opacity);
        GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
        // Restores white so later draws are not tinted.
        GLES10.glColor4f(1, 1, 1, 1);
    }

    /** A texture of the bitmap on a power-of-two canvas; its offset holds the bitmap's size. */
    private static TilesView.TileOffset upload(Bitmap bitmap) {
        TilesView.TileOffset texture = new TilesView.TileOffset();
        texture.offset = new XYInteger(bitmap.getWidth(), bitmap.getHeight());
        Bitmap pot = Bitmap.createBitmap(GeoMath.nextPowerOfTwo(bitmap.getWidth()), GeoMath.nextPowerOfTwo(bitmap.getHeight()),
                Bitmap.Config.ARGB_8888);
        // Placed at 0,0 to match the quad's layout in draw; the source bitmap is recycled next and
        // cannot be used after upload.
        new android.graphics.Canvas(pot).drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
        IntBuffer id = IntBuffer.allocate(1);
        GLES10.glGenTextures(1, id);
        texture.textureId = id.get(0);
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture.textureId);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
        GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, pot, 0);
        pot.recycle();
        return texture;
    }
}
