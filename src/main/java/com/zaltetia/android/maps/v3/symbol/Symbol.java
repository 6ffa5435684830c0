/*
 * Root of all map symbols. It carries a draggable flag and defines toJson and clone. Clone uses
 * Object's field-by-field copy, so subclasses that override it start from that copy, check for
 * null, then replace the fields that need their own instances.
 */
package com.zaltetia.android.maps.v3.symbol;

import com.zaltetia.android.maps.v3.MapViewHelper;

import java.io.Serializable;

/**
 * 符号基类
 * **/
public abstract class Symbol implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    protected boolean draggable;

    /**
     * 输出JSON格式字符串
     * @return JSON格式字符串
     * @throws Exception
     */
    public abstract String toJson() throws Exception;

    /** 是否可拖拽 */
    public boolean isDraggable() {
        return draggable;
    }

    /**
     * 设置是否可拖拽
     * @param isDragable 是否可拖拽
     */
    public Symbol setDraggable(boolean isDragable) {
        draggable = isDragable;
        return this;
    }


    @Override
    public Object clone() {
        Symbol symbol;
        try {
            symbol = (Symbol)super.clone();
            symbol.draggable = this.draggable;
            return symbol;
        } catch (CloneNotSupportedException e) {
            if(MapViewHelper.debugEnabled)e.printStackTrace();
            return null;
        }
    }
}
