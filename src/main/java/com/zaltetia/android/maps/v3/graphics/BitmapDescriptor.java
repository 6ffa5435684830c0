/*
 * Wraps an Android Bitmap together with its width and height. The bitmap is transient, so a
 * serialized copy keeps only the size and comes back with no bitmap, which isRecycled() then
 * reports as true.
 */
package com.zaltetia.android.maps.v3.graphics;

import android.graphics.Bitmap;

import java.io.Serializable;

public final class BitmapDescriptor implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private transient Bitmap bitmap = null;
	
	private int height = 0;
	private int width = 0;
	
	/**
	 * A null bitmap is accepted and gives a 0 by 0 descriptor with no bitmap.
	 */
	BitmapDescriptor(Bitmap bitmap) {
		if(bitmap == null) return;
		
		this.height = bitmap.getHeight();
		this.width = bitmap.getWidth();
		
		this.bitmap = bitmap;
	}
	
	/**
	 * Used by clone() to carry the size over unchanged, even when the bitmap is null.
	 */
	private BitmapDescriptor(Bitmap imgBitmap,int imgWidth,int imgHeight) {
		this.bitmap = imgBitmap;
		this.width = imgWidth;
		this.height = imgHeight;
	}

	@Override
	public BitmapDescriptor clone() {
		Bitmap bitmap2 = null;
		if(bitmap != null) bitmap2 = Bitmap.createBitmap(bitmap); 
		return new BitmapDescriptor(bitmap2,width,height);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public boolean isRecycled() {
		if(bitmap == null) return true;
		else return bitmap.isRecycled();
	}
	
	/**
	 * Does nothing when there is no bitmap or it is already recycled, so repeated calls are
	 * harmless.
	 */
	public void recycle() {
		if(bitmap == null) return;
		if(!bitmap.isRecycled()) bitmap.recycle();
	}
	
}
