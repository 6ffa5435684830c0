/*
 * Keeps a camera's rotation and tilt in degrees with their cached cosine and sine, plus a camera
 * mode and an anchor mode fixed at construction. Each setter recomputes its cached pair, so
 * readers can use the trig getters instead of calling Math again; tilt changes are dropped unless
 * MapConstants.TILT_SUPPORTED is set.
 */
package com.b.a.tile;

import com.mapengine.MapConstants;

public class MapCamera2 {
	
	private MapCamera2.CameraMode cameraMode = null;	
	private float rotation = 0.0F;	 
	private MapCamera2.AnchorMode orientation = null;
	private float tilt = 0.0F;

		
	/**
	 * Defaults equal angle 0 (cos 1, sin 0), so the getters agree with the zero angles before any
	 * setter runs.
	 */
	private float cosRotation = 1.0F;
	private float sinRotation = 0.0F;
	private float cosTilt = 1.0F;
	private float sinTilt = 0.0F;
	
	public MapCamera2() {
		this(CameraMode.SCREEN, AnchorMode.SCREEN);
	}
	
	public MapCamera2(MapCamera2.CameraMode pCameraMode, MapCamera2.AnchorMode pOrientationMode) {
		this.cameraMode = pCameraMode;
		this.orientation = pOrientationMode;
	}
	
	public float getRotation() {
		return this.rotation;
	}
	
	public void setRotation(float pAngle) {
		this.rotation = pAngle;
		// Degrees to radians: 90 gives sin 1 and a cosine near, but not exactly, 0 after float
		// rounding.
		this.cosRotation = (float)Math.cos(this.rotation * Math.PI / 180);
		this.sinRotation = (float)Math.sin(this.rotation * Math.PI / 180);
	}
	
	public float getTilt() {
		return this.tilt;
		
	}
	
	public void setTilt(float pAngle) {
		if(!MapConstants.TILT_SUPPORTED) {
			return;
		}
		this.tilt = pAngle;
		this.cosTilt = (float)Math.cos(this.tilt * Math.PI / 180);
		this.sinTilt = (float)Math.sin(this.tilt * Math.PI / 180);
	}
	
	public CameraMode getCameraMode() {
		return cameraMode;
	}

	public AnchorMode getOrientation() {
		return orientation;
	}


	
	public float getCosRotation() {
		return cosRotation;
	}
	
	public float getSinRotation() {
		return sinRotation;
	}
	
	public float getCosTilt() {
		return cosTilt;
	}
	
	public float getSinTilt() {
		return sinTilt;
	}
	
	public enum CameraMode {
		SCREEN,
		MAP;
		
		public static CameraMode[] copyOfValues() {
			return values().clone();
		}
		
		public static CameraMode parse(final String name) {
			// Throws IllegalArgumentException for a name matching no constant, with case counting.
			return CameraMode.valueOf(CameraMode.class, name);
		}
	}

	public enum AnchorMode {
    	SCREEN,
    	MAP;
    	
    	public static AnchorMode[] copyOfValues() {
    		return values().clone();
		}
		
		public static AnchorMode parse(final String name) {
			return AnchorMode.valueOf(AnchorMode.class, name);
		}
    }
}
