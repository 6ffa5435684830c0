package com.mirora;

import android.graphics.Bitmap;

import com.mirora.support.XYInteger;

/**
 * A marker icon: its bitmap, its size in pixels and the pixel that sits on the marked point.
 */
public class AnchoredBitmap {
    private final Bitmap bitmap;
    private final XYInteger size;
    private final XYInteger anchor;
    /** Set when the bitmap was made for this icon alone, so its owner may recycle it. */
    public boolean selected = false;

    public AnchoredBitmap(Bitmap bitmap, XYInteger size, XYInteger anchor) {
        this.bitmap = bitmap;
        this.size = size;
        this.anchor = anchor;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public XYInteger getSize() {
        return size;
    }

    public XYInteger getAnchor() {
        return anchor;
    }

    /** The key the icon's texture is cached under; equal icons share one texture. */
    public AnchoredBitmap getKey() {
        // The icon is its own key, so sharing a texture rests on equals and hashCode.
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AnchoredBitmap)) {
            return false;
        }
        AnchoredBitmap other = (AnchoredBitmap) o;
        // The bitmap is compared by identity, size and anchor by value. Two icons on one bitmap
        // object with equal size and anchor are equal.
        return bitmap == other.bitmap && size.equals(other.size) && anchor.equals(other.anchor);
    }

    @Override
    public int hashCode() {
        // identityHashCode matches the identity comparison of the bitmap in equals.
        return (System.identityHashCode(bitmap) * 31 + size.hashCode()) * 31 + anchor.hashCode();
    }
}
