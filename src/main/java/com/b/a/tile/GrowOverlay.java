/*
 * Draws a map overlay item that grows from zero to full size over 300 ms, starting at its first
 * draw call. Each draw moves the GL matrix to the item's screen position, applies the camera and
 * style rotations and tilt, and then scales uniformly by the current progress. The firstFrame,
 * startTime and progress fields carry the animation state from one frame to the next, so the item
 * must be drawn once per frame for the growth to advance.
 */
package com.b.a.tile;

import com.mapengine.core.error.LoadException;
import com.mirora.AnchoredBitmap;
import com.mirora.map.GeoPoint2;
import com.mirora.support.OverlayItem;

import javax.microedition.khronos.opengles.GL10;

public class GrowOverlay extends OverlayItem {
	
	/**
	 * True from the first draw until progress reaches 1. Before any draw it is false, so
	 * isAnimating reports false then.
	 */
	private boolean animating;
	private long durationMs;
	private long startTime;
	private float progress;
	private boolean firstFrame;


	public boolean isAnimating() {
		return animating;
	}

	public GrowOverlay(GeoPoint2 loc, AnchoredBitmap bitmap, AnchoredBitmap hightLightBitmap, String snippet, MapCamera2 camera)
			throws LoadException {
		super(loc, bitmap, hightLightBitmap, snippet, camera);
		this.durationMs = 300;
		this.animating = false;
		this.progress = 0;
		firstFrame = true;
	}

	public GrowOverlay(OverlayItem anim) throws LoadException {
		super(anim.getMapPosition(), anim.getOrigin(), anim.getDestination(), anim.getName(), anim.getStyle());
		this.durationMs = 300;
		this.animating = false;
		this.progress = 0;
		firstFrame = true;
	}

	public void draw(double scale,
			double mapScreenTopX, double mapScreenTopY, MapCamera camera, GL10 gl) {
		
		if (firstFrame) {
			animating = true;
			// Setting startTime one duration ahead makes the formula below equal elapsed/duration.
			// The first frame gives 0, and 150 ms later it gives 1 - 150/300 = 0.5.
			startTime = System.currentTimeMillis() + durationMs;
			firstFrame = false;
		}

		float lx = (float) (getPoi().x * scale - mapScreenTopX);
		float ly = (float) (-getPoi().y * scale + mapScreenTopY);
		
		MapCamera2 cameraStyle = getStyle();
		float z_index_rotation = cameraStyle.getRotation();
		// In MAP camera mode the camera's rotation is added to the style rotation, and in SCREEN
		// orientation the camera's tilt is subtracted from the style tilt.
		if(cameraStyle.getCameraMode().equals(MapCamera2.CameraMode.MAP)){
			z_index_rotation += camera.getRotation();
		}
		
		float x_axis_rotation = cameraStyle.getTilt();
		if(cameraStyle.getOrientation().equals(MapCamera2.AnchorMode.SCREEN)){
			x_axis_rotation -= camera.getTilt();
		}
		

		gl.glTranslatef(lx, ly, 0);
		gl.glRotatef(-camera.getRotation(), 0f, 0f, 1);
		gl.glRotatef(x_axis_rotation, 1f, 0f, 0.0f);
		gl.glRotatef(z_index_rotation, 0f, 0f, 1);
		
		
		if (animating) {
			progress = 1 - ((float) (startTime - System.currentTimeMillis()) / (float) durationMs);
			if(progress >= 1){
				progress = 1;
				animating = false;
			}
		} else {
			progress = 1.0f;
		}
		// The scale is applied after the translate and rotations, so the item grows about its own
		// anchor point and not about the screen origin.
		gl.glScalef(progress, progress, progress);
	}
	

}
