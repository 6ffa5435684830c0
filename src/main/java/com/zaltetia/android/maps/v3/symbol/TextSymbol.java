package com.zaltetia.android.maps.v3.symbol;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * 文字符号
 * **/
public class TextSymbol extends MarkerSymbol {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "zaltetiaTS";

    private String text;
    private int size;
    private int color;
    private int bgColor;

    private Typeface typeface;

    // 用于测量文字所占的大小
    private Paint paint;

    /**
     * 构造函数(对齐点为 (0.0, 0.5))
     * @param text 字符串文字
     * @param size 字符串文字大小
     * @param color 字符串文字颜色
     * @param typeface 字符串文字使用的字体
     */
    public TextSymbol(String text, int size, int color, Typeface typeface) {
        // The default anchor 0.0, 0.5 places the text so that its left edge is at the point,
        // centred vertically.
        this(text, size, color, typeface, 0.0f, 0.5f);
    }

    /**
     * 构造函数
     * @param text 字符串文字
     * @param size 字符串文字大小
     * @param color 字符串文字颜色
     * @param typeface 字符串文字使用的字体
     * @param offsetX x方向偏移
     * @param offsetY y方向偏移
     */
    public TextSymbol(
            String text,
            int size,
            int color,
            Typeface typeface,
            float offsetX,
            float offsetY) {
        super();
        this.text = text;
        this.size = size;
        this.typeface = typeface;
        this.color = color;
        // The anchor is set before the paint is created; updateSize needs the paint, so it must
        // run after this point.
        this.setAnchor(offsetX, offsetY);
        paint = new Paint();
        updateSize();
    }

    /**
     * 获取字符串文字
     * @return 字符串文字
     */
    public String getText() {
        return text;
    }

    /**
     * 设置字符串文字
     * @param text 字符串文字
     * @return 当前对象
     */
    public TextSymbol setText(String text) {
        this.text = text;
        updateSize();
        return this;
    }

    /**
     * 获取字符串文字大小
     * @return 字符串文字大小
     */
    public int getSize() {
        return size;
    }

    /**
     * 设置字符串文字大小
     * @param size 字符串文字大小
     * @return 当前对象
     */
    public TextSymbol setSize(int size) {
        this.size = size;
        updateSize();
        return this;
    }

    /**
     * 获取字符串文字颜色
     * @return 字符串文字颜色
     */
    public int getColor() {
        return color;
    }

    /**
     * 设置字符串文字颜色
     * @param color 字符串文字颜色
     * @return 当前对象
     */
    public TextSymbol setColor(int color) {
        // The color does not affect the measured size, so updateSize is not called here.
        this.color = color;
        return this;
    }

    /**
     * 获取字符串文字字体
     * @return 字符串文字字体
     */
    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * 设置字符串文字字体
     * @param typeface 字符串文字字体
     * @return 当前对象
     */
    public TextSymbol setTypeface(Typeface typeface) {
        this.typeface = typeface;
        updateSize();
        return this;
    }

    /**
     * 获取字符串背景颜色
     * @return 字符串背景颜色
     */
    public int getBgColor() {
        return bgColor;
    }

    /**
     * 设置字符串背景颜色
     * @param bgColor 字符串背景颜色
     * @return 当前对象
     */
    public TextSymbol setBgColor(int bgColor) {
        this.bgColor = bgColor;
        return this;
    }

    @Override
    public String toJson() throws Exception {
        return null;
    }

    @Override
    public Object clone() {
        TextSymbol symbol = (TextSymbol) super.clone();
        if (symbol == null) {
            return null;
        }
        // A null text stays null in the copy because the superclass clone already copied the
        // reference.
        if (this.text != null) {
            symbol.text = new String(this.text);
        }
        symbol.color = this.color;
        symbol.size = this.size;
        symbol.bgColor = this.bgColor;
        // A null typeface stays null in the copy. The paint reference is shared
        // between the original and the copy.
        symbol.typeface = typeface == null ? null : Typeface.create(typeface, typeface.getStyle());
        return symbol;
    }

    /**
     * Measures the text with the paint and stores the result as the marker's width and height.
     * Null text leaves the previous size unchanged.
     */
    private void updateSize() {
        if (this.text == null) {
            return;
        }
        paint.setAntiAlias(true);
        paint.setColor(this.color);
        paint.setTextSize(this.size);
        paint.setTypeface(this.typeface);
        paint.setTextAlign(Paint.Align.LEFT);

        int width = 0;
        int height = 0;
        // Lines are split only on the CRLF sequence, so a lone newline character does not start a
        // new line.
        String[] lines = this.text.split("\r\n");
        Rect bound = new Rect();
        for (String line : lines) {
            int lineHeight;

            this.paint.getTextBounds(line, 0, line.length(), bound);
            lineHeight = bound.height();

            // Each line is padded by 5 pixels, and the width is the widest padded line.
            int lineLen = bound.width() + 5;
            if (lineLen > width) {
                width = lineLen;
            }
            // 行间距离为5
            height += lineHeight;
        }

        // Adds 5 pixels between lines, for example 3 lines add 10 pixels.
        height += 5 * (lines.length - 1);

        // 高度 + FontMetrics计算的高度 - 最后一行的字模高度
        Paint.FontMetrics fm = this.paint.getFontMetrics();
        // The last line's glyph height is swapped for the full ascent plus descent. Bound still
        // holds the last line measured because the loop reuses it.
        height += Math.abs(fm.ascent) + Math.abs(fm.descent) - bound.height();

        this.setWidth(width);
        this.setHeight(height);
    }
}
