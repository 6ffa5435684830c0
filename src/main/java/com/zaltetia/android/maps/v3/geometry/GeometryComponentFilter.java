/*
 * Callback that Geometry.apply calls on each geometry component it visits.
 */
package com.zaltetia.android.maps.v3.geometry;

/**
 * 在遍历Geometry的所有组成部件时对当前组件进行过滤
 * 
 */
public interface GeometryComponentFilter
{
	public abstract void filter(Geometry geometry);
}
