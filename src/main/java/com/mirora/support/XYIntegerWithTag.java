/*
 * Pairs an XYInteger coordinate with an int tag that records the point's role, such as tile
 * vertex, cut point or edge point.
 */
package com.mirora.support;

public class XYIntegerWithTag extends XYInteger {
    
    /**
     * 点的内部类型
     */
    /**
     * 普通点
     */
    public static final int POINT_NORMAL = 0x00;
    /**
     * 该点为瓦片顶点
     */
    public static final int POINT_TYPE_TILE_VETEX = 0x0004;
    /**
     * 该点为因剪切而造成的瓦片边缘上的交点
     */
    public static final int POINT_TYPE_TILE_CUTTED = 0x0008;
    /**
     * 该点为瓦片边缘上的点，不是剪切的结果
     */
    public static final int POINT_TYPE_TILE_EDGE = 0x0010;
    /**
     * 该点为胖线或者多笔画要素的第一个
     */
    public static final int POINT_TYPE_MULTIPOINT_FIRST = 0x0020;
    /**
     * 该点为一段的第一个点
     */
    public static final int POINT_TYPE_PIECE_FIRST = 0x0040;
    
    /**
     * Defaults to POINT_NORMAL (0); each other type constant is a distinct single bit, 0x0004
     * through 0x0040.
     */
    public int tag = POINT_NORMAL;

    /**
     * Leaves tag at POINT_NORMAL.
     */
    public XYIntegerWithTag(int x, int y) {
        super(x, y);
    }

    public XYIntegerWithTag(int x, int y, int tag) {
        super(x, y);
        this.tag = tag;
    }

}
