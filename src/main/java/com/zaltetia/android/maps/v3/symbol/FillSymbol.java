/*
 * Base for area fill symbols. It keeps an ARGB fill color and an optional outline line symbol, and
 * its setters return this so calls can be chained. Clone builds on Symbol.clone and then gives the
 * copy its own outline.
 */
package com.zaltetia.android.maps.v3.symbol;

import android.graphics.Color;

/**
 * 填充符号
 * **/
public abstract class FillSymbol extends Symbol {
    private static final long serialVersionUID = 1L;
    int color;
    LineSymbol outline;

    public int getAlpha() {
        return Color.alpha(color);
    }

    public int getColor() {
        return color;
    }

    public LineSymbol getOutline() {
        return outline;
    }

    public FillSymbol setAlpha(int newAlpha) {
        // Keeps the RGB channels and swaps only the alpha byte. For example, color 0x80FF0000
        // after setAlpha(255) becomes 0xFFFF0000.
        color = Color.argb(newAlpha, Color.red(color), Color.green(color), Color.blue(color));
        return this;
    }

    public FillSymbol setColor(int color) {
        this.color = color;
        return this;
    }

    public FillSymbol setOutline(LineSymbol outline) {
        this.outline = outline;
        return this;
    }

    @Override
    public Object clone() {
        FillSymbol symbol = (FillSymbol) super.clone();
        if (symbol == null) {
            return null;
        }
        symbol.color = this.color;
        symbol.outline = this.outline == null ? null : (LineSymbol) this.outline.clone();
        return symbol;
    }
}
