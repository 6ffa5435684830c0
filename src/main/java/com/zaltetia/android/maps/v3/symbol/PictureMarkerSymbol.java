package com.zaltetia.android.maps.v3.symbol;

import com.zaltetia.android.maps.v3.graphics.BitmapDescriptor;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * 图标标记
 * **/
public class PictureMarkerSymbol extends MarkerSymbol {
    private static final long serialVersionUID = 1L;
    /** 类型 */
    public static final String TYPE = "zaltetiaPMS";
    /** PictureMarkerSymbol图片的URL */
    String url;
    /** 标记图片 */
    BitmapDescriptor picture;

    /**
     * 创建对象
     * @param picture 用于符号的图片
     */
    public PictureMarkerSymbol (BitmapDescriptor picture) {
        // The default anchor 0.5, 0.5 centres the picture on its point.
        this(picture, 0.5f, 0.5f);
    }

    /**
     * 构造函数
     * @param picture 用于符号的图片
     * @param offsetX x方向偏移
     * @param offsetY y方向偏移
     */
    public PictureMarkerSymbol (BitmapDescriptor picture, float offsetX, float offsetY) {
        super();
        this.picture = picture;
        this.setAnchor(offsetX, offsetY);
        updateSize();
    }

    /**
     * 构造函数
     * @param url 来自Internet图片的路径
     * @throws MalformedURLException 图标URL地址错误
     * @throws IOException 无法读取图标URL地址
     */
    protected PictureMarkerSymbol(String url) throws MalformedURLException, IOException {
        // This constructor loads no picture and never calls updateSize, so width and height stay 0
        // until setPicture is called.
        this.url = url;
    }

    /**
     * 获取图片
     * @return 图标标记对应图片
     */
    public BitmapDescriptor getPicture() {
        return picture;
    }

    /**
     * 设置图片
     * @param picture 图片内容
     * @return 当前对象
     */
    public PictureMarkerSymbol setPicture(BitmapDescriptor picture) {
        this.picture = picture;
        // Width and height follow the new picture; with a null picture the old size is kept.
        updateSize();
        return this;
    }

    @Override
    public String toJson() throws Exception {
        return null;
    }

    @Override
    public Object clone() {
        PictureMarkerSymbol symbol = (PictureMarkerSymbol) super.clone();
        if (symbol == null) {
            return null;
        }
        symbol.url = this.url == null ? null : new String(this.url);
        // The picture is cloned only when set, so a symbol with no picture, such as one built
        // from a URL, clones with a null picture.
        symbol.picture = this.picture == null ? null : this.picture.clone();
        return symbol;
    }

    private void updateSize() {
        if (this.picture != null) {
            setWidth(picture.getWidth());
            setHeight(picture.getHeight());
        }
    }
}
