package com.zaltetia.android.maps.v3.symbol;

/**
 * 简单填充符号
 * **/
public class SimpleFillSymbol extends FillSymbol {
    private static final long serialVersionUID = 1L;
    /** 类型 */
    public static final String TYPE = "zaltetiaSFS";

    /** 风格枚举 */
    public enum STYLE {
        NULL, SOLID
    }

    private STYLE style = STYLE.SOLID;

    /**
     * 构造函数（默认面风格为 STYLE.SOLID）
     * @param color 面颜色
     */
    public SimpleFillSymbol (int color) {
        this(color, STYLE.SOLID);
    }

    /**
     * 构造函数
     * @param color 面颜色
     * @param style 面风格
     */
    public SimpleFillSymbol (int color, STYLE style) {
        // The color is set through the FillSymbol setter, which returns the base type, so the call
        // cannot be chained as a SimpleFillSymbol.
        this.setColor(color);
        setStyle(style);
    }

    /**
     * 获取面风格
     * @return 当前的面风格
     */
    public STYLE getStyle() {
        return this.style;
    }

    /**
     * 设置面风格
     * @param style 面风格
     * @return 当前对象
     */
    public SimpleFillSymbol setStyle(STYLE style) {
        this.style = style;
        return this;
    }

    @Override
    public String toJson() throws Exception {
        return null;
    }

    @Override
    public Object clone() {
        SimpleFillSymbol symbol = (SimpleFillSymbol) super.clone();
        if (symbol == null) {
            return null;
        }
        // The enum constant is shared by reference, which is enough because enum values are
        // singletons.
        symbol.style = style;
        return symbol;
    }
}
