package com.mirora;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mirora.support.XYInteger;

/** Makes the app's marker icons from drawables, each with its anchor point. */
public class AnchoredBitmapFactory {

    /**
     * anchor 5 puts the anchor at the middle of the bottom edge (a pin's tip); the app's other
     * value, 4, puts it at the centre of the icon.
     */
    public static AnchoredBitmap load(Resources res, int drawableId, int anchor) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // For a 40x60 icon, anchor 5 gives (20,60). Any other value gives the centre, (20,30).
        return new AnchoredBitmap(bitmap, new XYInteger(w, h), new XYInteger(w / 2, anchor == 5 ? h : h / 2));
    }
}
