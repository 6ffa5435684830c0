/*
 * Overlay item that slides in vertically on its first draw, then stays at its projected place,
 * with the style's rotation and tilt applied through OpenGL. The first applyTransform call starts
 * a 200 ms fade. isFading reports true from that call until the fade ends.
 */
package com.b.a.tile;

import com.mapengine.core.error.LoadException;
import com.mirora.AnchoredBitmap;
import com.mirora.map.GeoPoint2;
import com.mirora.support.OverlayItem;

import javax.microedition.khronos.opengles.GL10;

//自定义图层
public class FadingLayer extends OverlayItem {
    private long FADE_DURATION_MS = 200;
    float startOffsetY;
    private long endTime;
    private boolean first = true;

    private boolean fading = false;

    public boolean isFading(){
        return fading;
    }

    public FadingLayer(GeoPoint2 mapPosition, AnchoredBitmap icon,
                       AnchoredBitmap selectedIcon, String label,
                       MapCamera2 mapCamera) throws LoadException {
        super(mapPosition, icon, selectedIcon, label, mapCamera);
    }

    public void applyTransform(double originX, double deltaOrigin, double originY,
                               MapCamera c, GL10 gl) {
        if (first) {
            fading = true;
            endTime = System.currentTimeMillis() + FADE_DURATION_MS;
            first = false;
            // Captured only once, so during the fade y does not follow later changes of originX or
            // originY, while x does.
            startOffsetY = (float)(-this.getPoi().y * originX + originY);

        }
        float x = (float)(this.getPoi().x * originX - deltaOrigin);
        // Fraction of the fade elapsed: 100 ms after the start this is 1 - 100/200 = 0.5, so y is
        // half of startOffsetY.
        float progress = 1.0f - (endTime - System.currentTimeMillis()) / (float)FADE_DURATION_MS;
        if (progress>=1.0f){
            progress = 1.0f;
            fading = false;
        }
        float y ;
        if (fading){
            y =   startOffsetY * progress;
        }else {
            y = (float)(-this.getPoi().y * originX + originY);
        }

        MapCamera2 style = getStyle();
        float rotation = style.getRotation();
        if (style.getCameraMode().equals(MapCamera2.CameraMode.MAP)) {
            rotation += c.getRotation();
        }
        float tilt = style.getTilt();
        if (style.getOrientation().equals(MapCamera2.AnchorMode.SCREEN)) {
            tilt -= c.getTilt();
        }
        // GL multiplies each call onto the current matrix, so vertices get the last rotation about
        // z first, then the tilt about x, then the undo of the camera rotation, and the
        // translation last.
        gl.glTranslatef(x, y, 0f);
        gl.glRotatef(-c.getRotation(), 0f, 0f, 1f);
        gl.glRotatef(tilt, 1f, 0f, 0f);
        gl.glRotatef(rotation, 0f, 0f, 1f);
    }
}
