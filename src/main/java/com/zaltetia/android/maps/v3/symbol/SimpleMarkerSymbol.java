/*
 * Marker drawn as one STYLE shape in a single color, with one size value standing for both its
 * width and height, plus an optional outline line symbol. Construction centers the anchor and runs
 * updateSize, and setSize runs it again so the inherited MarkerSymbol extent follows size. Clone
 * copies the marker fields and clones the outline.
 */
package com.zaltetia.android.maps.v3.symbol;

/**
 * 简单标记符号
 * **/
public class SimpleMarkerSymbol extends MarkerSymbol {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "zaltetiaSMS";
    public static enum STYLE {
        CIRCLE, CROSS, DIAMOND, SQUARE, X
    };

    private int color;
    private float size;

    private SimpleLineSymbol boundary;
    private STYLE style;

    /**
     * 构造函数
     * @param color 符号显示颜色
     * @param size 符号显示大小
     * @param style 符号显示风格
     */
    public SimpleMarkerSymbol(int color, int size, STYLE style) {
        super();
        this.color = color;
        // The int size is widened to float here; setSize later takes a float directly.
        this.size = size;
        this.style = style;
        // Assigned directly rather than through setAnchor; 0.5 is already inside the 0..1 range
        // that setAnchor clamps to.
        this.anchorU = 0.5f;
        this.anchorV = 0.5f;
        updateSize();
    }

    /**
     * 获取标记显示颜色
     * @return 标记显示颜色
     */
    public int getColor() {
        return color;
    }

    /**
     * 获取标记边线符号
     * @return 标记边线符号
     */
    public SimpleLineSymbol getOutline() {
        return boundary;
    }

    /**
     * 获取标记显示大小
     * @return 标记显示大小
     */
    public float getSize() {
        return size;
    }

    /**
     * 获取标记符号风格
     * @return 标记符号风格
     */
    public STYLE getStyle() {
        return style;
    }

    /**
     * 设置点符号颜色
     * @param color 点符号颜色
     * @return 当前对象
     */
    public SimpleMarkerSymbol setColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * 设置点符号的边界
     * @param boundary 点符号的边界
     * @return 当前对象
     */
    public SimpleMarkerSymbol setOutline(SimpleLineSymbol boundary) {
        if (boundary == null) {
            // A null outline is replaced by a 1.0-width line in the marker's current color. That
            // color is copied now, so a later setColor does not recolor this outline.
            boundary = new SimpleLineSymbol(color, 1.0f);
        }
        this.boundary = boundary;
        return this;
    }

    /**
     * 设置点符号尺寸
     * @param size 点符号尺寸
     * @return 当前对象
     */
    public SimpleMarkerSymbol setSize(float size) {
        this.size = size;
        updateSize();
        return this;
    }

    /**
     * 设置点符号风格
     * @param style 点符号风格
     * @return 当前对象
     */
    public SimpleMarkerSymbol setStyle(STYLE style) {
        this.style = style;
        return this;
    }

    @Override
    public Object clone() {
        SimpleMarkerSymbol symbol = (SimpleMarkerSymbol) super.clone();
        if (symbol == null) {
            return null;
        }
        symbol.style = this.style;
        symbol.color = this.color;
        symbol.size = this.size;
        symbol.boundary = this.boundary == null ? null : (SimpleLineSymbol) this.boundary.clone();
        return symbol;
    }

    @Override
    public String toJson() throws Exception {
        return null;
    }

    /**
     * Gives a square extent; for example, size 12 makes width 12 and height 12.
     */
    private void updateSize() {
        this.setWidth(size);
        this.setHeight(size);
    }
}
