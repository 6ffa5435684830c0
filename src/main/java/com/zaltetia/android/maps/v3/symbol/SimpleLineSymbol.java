package com.zaltetia.android.maps.v3.symbol;

/**
 * 简单线符号
 * **/
public class SimpleLineSymbol extends LineSymbol {
    private static final long serialVersionUID = 1L;
    /** 类型 */
    public static final String TYPE = "zaltetiaSLS";
    /** 边线风格 */
    public enum STYLE {
        NULL, SOLID
    }

    private STYLE style = STYLE.SOLID;

    /**
     * 构造函数
     * @param color 线的颜色
     * @param width 线的宽度
     */
    public SimpleLineSymbol (int color, float width) {
        // The width is stored exactly as given, with no check for negative or zero values.
        super();
        setColor(color);
        setWidth(width);
    }

    /**
     * 构造函数
     * @param color 线的颜色
     * @param width 线的宽度
     * @param style 边线风格 {@link STYLE SimpleLineSymbol.STYLE}
     */
    public SimpleLineSymbol (int color, float width, STYLE style) {
        // The style default of SOLID is applied first and then replaced by the given style, which
        // may be null.
        this(color, width);
        this.setStyle(style);
    }

    /**
     * 获取线风格
     * @return 边线风格
     */
    public STYLE getStyle() {
        return this.style;
    }

    /**
     * 设置线风格
     * @param style 线风格
     * @return 当前对象
     */
    public SimpleLineSymbol setStyle(STYLE style) {
        this.style = style;
        return this;
    }

    @Override
    public String toJson() throws Exception {
        return null;
    }

    @Override
    public Object clone() {
        SimpleLineSymbol symbol = (SimpleLineSymbol) super.clone();
        if (symbol == null) {
            return null;
        }
        symbol.style = this.style;
        return symbol;
    }
}
