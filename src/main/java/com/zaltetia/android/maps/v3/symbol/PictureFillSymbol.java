/*
 * Package-private fill symbol that paints an area with a BitmapDescriptor picture. On top of
 * FillSymbol's color and outline, it adds its own picture width, height and fill offsets. Clone
 * relies on FillSymbol.clone for color and outline, then copies these fields and clones the
 * picture.
 */
package com.zaltetia.android.maps.v3.symbol;

import android.graphics.Color;

import com.zaltetia.android.maps.v3.graphics.BitmapDescriptor;

/**
 * Picture fill symbol
 * */
class PictureFillSymbol extends FillSymbol {
    private static final long serialVersionUID3 = 1L;

    /* Fill picture */
    private BitmapDescriptor picture;
    // 宽高
    private float width, height;
    // 填充偏移
    private float offsetX, offsetY;

    public PictureFillSymbol(BitmapDescriptor picture) {
        super();
        this.picture = picture;
        // The base fill color starts opaque white, 0xFFFFFFFF, with alpha 255 and all channels
        // full.
        color = Color.argb(255, 255, 255, 255);
    }

    public PictureFillSymbol(BitmapDescriptor picture, SimpleLineSymbol boundary) {
        this(picture);
        // this(picture) runs first, so the white color is set before the outline is stored in the
        // inherited field.
        this.outline = boundary;
    }

    @Override
    public String toJson() throws Exception {
        return null;
    }

    public BitmapDescriptor getPicture() {
        return picture;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public PictureFillSymbol setHeight(float height) {
        this.height = height;
        return this;
    }

    public PictureFillSymbol setWidth(float width) {
        this.width = width;
        return this;
    }

    public PictureFillSymbol setOffsetX(float offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public PictureFillSymbol setOffsetY(float offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    @Override
    public Object clone() {
        // By this point FillSymbol.clone has already copied the color and given the copy its own
        // outline clone.
        PictureFillSymbol symbol = (PictureFillSymbol) super.clone();
        if (symbol == null) {
            return null;
        }
        symbol.width = this.width;
        symbol.height = this.height;
        symbol.offsetX = this.offsetX;
        symbol.offsetY = this.offsetY;
        // The picture is cloned only when set, so a symbol built with a null picture clones with
        // a null picture.
        symbol.picture = this.picture == null ? null : this.picture.clone();
        return symbol;
    }

}
