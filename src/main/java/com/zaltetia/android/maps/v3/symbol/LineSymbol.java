/*
 * Base for line symbols holding an ARGB color, a stroke width and an anti-alias flag. Chained
 * setters edit these fields, and clone copies them onto the object made by Symbol.clone.
 */
package com.zaltetia.android.maps.v3.symbol;

import android.graphics.Color;

/**
 * 线符号
 * **/
public abstract class LineSymbol extends Symbol {
    private static final long serialVersionUID = 1L;
    int color;
    float width;
    boolean antiAlias;

    public int getAlpha() {
        return Color.alpha(color);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isAntiAlias() {
        return antiAlias;
    }

    public LineSymbol setAlpha(int newAlpha) {
        // Only alpha changes: 0x3300FF00 after setAlpha(0x99) is 0x9900FF00.
        color = Color.argb(newAlpha, Color.red(color), Color.green(color), Color.blue(color));
        return this;
    }

    public LineSymbol setAntiAlias(boolean antiAlias) {
        this.antiAlias = antiAlias;
        return this;
    }

    public LineSymbol setColor(int color) {
        this.color = color;
        return this;
    }

    public LineSymbol setWidth(float width) {
        this.width = width;
        return this;
    }

    @Override
    public Object clone() {
        LineSymbol symbol = (LineSymbol) super.clone();
        // Symbol.clone yields null when cloning fails, so the null is passed on rather than
        // dereferenced.
        if (symbol == null) {
            return null;
        }
        symbol.color = this.color;
        symbol.width = this.width;
        symbol.antiAlias = this.antiAlias;
        return symbol;
    }
}
