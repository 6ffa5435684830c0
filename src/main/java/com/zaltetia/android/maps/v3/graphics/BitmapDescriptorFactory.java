/*
 * Static helpers that decode images from app resources, file paths, private app files or bundled
 * classpath assets into BitmapDescriptor objects. Each loader catches any exception and returns
 * null. It prints the stack trace only when MapViewHelper.debugEnabled is set.
 */
package com.zaltetia.android.maps.v3.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapDescriptorFactory
{
	public static enum DEFAULT_MARKER 
	{
		AZURE, BLUE, CYAN, GREEN, MAGENTA, ORANGE, RED, ROSE, VIOLET, YELLOW;
	};
	
	/**
	 * Goes through fromAsset, so it returns null if marker_default.png cannot be read.
	 */
	public static BitmapDescriptor defaultMarker() {
		return BitmapDescriptorFactory.fromAsset("marker_default.png");
	}
	
	/**
	 * The file name is the enum constant's name plus .png; for example, RED gives RED.png.
	 */
	public static BitmapDescriptor defaultMarker(DEFAULT_MARKER defaultMarker) {
		return BitmapDescriptorFactory.fromAsset(defaultMarker.toString() + ".png");
	}
	
	public static BitmapDescriptor fromResource(Context context,int resourceId) {
		try {
			BitmapDescriptor bd = null;
			InputStream inputStream = context.getResources().openRawResource(resourceId);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			// If the stream does not decode, the bitmap is null and the method returns null rather
			// than an empty descriptor.
			if(bitmap != null) bd = fromBitmap(bitmap);
			return bd;
		}
		catch(Exception fnf)
		{
			if(com.zaltetia.android.maps.v3.MapViewHelper.debugEnabled) fnf.printStackTrace();
			return null;
		}
	}
	public static BitmapDescriptor fromPath(String pathName) {
		try {
			BitmapDescriptor bd = null;
			Bitmap bitmap = BitmapFactory.decodeFile(pathName);
			if(bitmap != null) bd = fromBitmap(bitmap);
			return bd;
		}
		catch(Exception e)
		{
			if(com.zaltetia.android.maps.v3.MapViewHelper.debugEnabled) e.printStackTrace();
			return null;
		}
	}
	
	public static BitmapDescriptor fromAsset(String assetName) {
		BitmapDescriptor bd = null;
		
		try {
			StringBuilder valuesSB = new StringBuilder();
			// The classpath path is "/assets/" followed by MapConstants.assetFolder and then the
			// asset name. No separator is inserted between the folder and the name.
			valuesSB.append("/assets/" + com.mapengine.MapConstants.assetFolder);
			valuesSB.append(assetName);
			
			// getResourceAsStream gives null for a missing asset. The exception that follows is
			// caught, so the method returns null.
			InputStream inputStream = BitmapDescriptorFactory.class.getResourceAsStream(valuesSB.toString());
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			if(bitmap != null) bd = BitmapDescriptorFactory.fromBitmap(bitmap);
		}
		catch(Exception e){
			if(com.zaltetia.android.maps.v3.MapViewHelper.debugEnabled) e.printStackTrace();
		}
		return bd;
	}
	
	public static BitmapDescriptor fromBitmap(final Bitmap image) {
		try {			
			return new BitmapDescriptor(image);
		}
		catch(Exception e){
			if(com.zaltetia.android.maps.v3.MapViewHelper.debugEnabled) e.printStackTrace();
			return null;
		}
	}
	
	public static BitmapDescriptor fromFile(Context context,String fileName) {
		try {
			FileInputStream fis = context.openFileInput(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			fis.close();	
			// Unlike the other loaders, this one does not check the decode result. A null bitmap
			// still produces a 0 by 0 descriptor with no bitmap.
			return BitmapDescriptorFactory.fromBitmap(bitmap);
		}catch(Exception e) {
			if(com.zaltetia.android.maps.v3.MapViewHelper.debugEnabled) e.printStackTrace();
		}
		return null;
	}
	
}
