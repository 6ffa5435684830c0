/*
 * Base for point markers. It holds the marker's width and height, a rotation angle, an anchor
 * point kept within 0 to 1 on each axis, pixel offsets, and the flat and perspective flags. Width
 * and height have only protected setters, so subclasses set them from their own content, such as a
 * picture or a marker size, and callers only read them. Clone copies every field onto the object
 * made by Symbol.clone.
 */
package com.zaltetia.android.maps.v3.symbol;

/**
 * 标注符号基类
 * **/
public abstract class MarkerSymbol extends Symbol {
    private static final long serialVersionUID = 1L;
    // Symbol尺寸
    float width;
    float height;
    // 旋转角度
    float angle;
    // 偏移参数
    float anchorU;
    float anchorV;
    // 水平像素偏移
    float offsetX;
    // 竖直像素偏移
    float offsetY;
    // 是否一直朝上
    boolean flat = false;
    // 是否始终朝向camera
    boolean perspective = true;

    public float getAngle() {
        return angle;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isPerspective() {
        return perspective;
    }

    public MarkerSymbol setAngle(float angle) {
        this.angle = angle;
        return this;
    }

    /**
     * Each coordinate is clamped on its own to 0..1. For example, setAnchor(-0.2f, 1.5f) stores
     * anchorU 0 and anchorV 1, while (0.3f, 0.7f) is kept as given.
     */
    public MarkerSymbol setAnchor(float u, float v) {
        if (u < 0) {
            u = 0;
        }
        if (u > 1) {
            u = 1;
        }
        if (v < 0) {
            v = 0;
        }
        if (v > 1) {
            v = 1;
        }
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerSymbol setOffsetX(float offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public MarkerSymbol setOffsetY(float offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    public MarkerSymbol setFlat(boolean isFlat) {
        flat = isFlat;
        return this;
    }

    public MarkerSymbol setPerspective(boolean isPerspecitive) {
        perspective = isPerspecitive;
        return this;
    }

    @Override
    public Object clone() {
        MarkerSymbol symbol = (MarkerSymbol) super.clone();
        if (symbol == null) {
            return null;
        }
        symbol.width = width;
        symbol.height = height;
        symbol.angle = angle;
        symbol.anchorU = anchorU;
        symbol.anchorV = anchorV;
        symbol.offsetX = offsetX;
        symbol.offsetY = offsetY;
        symbol.flat = flat;
        symbol.perspective = perspective;
        return symbol;
    }

    /**
     * Protected so that a subclass can keep the size tied to what it draws; setHeight follows the
     * same rule.
     */
    protected void setWidth(float width) {
        this.width = width;
    }

    protected void setHeight(float height) {
        this.height = height;
    }
}
