/*
 * Camera model for a tilted, rotated map that works out how far the visible area reaches in each
 * direction, in map units and in tiles. setTilt and setRotation clamp or wrap the angle, cache its
 * sine and cosine, then call updateMatrix, which projects the screen edges onto the map plane
 * using those cached values with baseWidth and radius. computeViewport resizes baseWidth, radius
 * and viewDistance only, so scale and the extents follow it after the next updateMatrix. Each
 * setter and computeViewport returns at once when its MapConstants flags are off.
 */
package com.b.a.tile;

import com.mapengine.MapConstants;
import com.mirora.map.MapView2;
import com.mirora.support.XYInteger;

public class MapCamera {
	private static int MAX_TILT_DEGREES = 15;
	private static float ASPECT_FACTOR = .5f;
	private static float OFFSET_RATIO = -.25f;
	private static int EDGE_ANGLE = 15;

	public int baseWidth = 4096;
	public int radius = 9182;
	public int viewDistance = radius;
	
	public float resetTilt = 0;
	public long animationTime = 0;
	public boolean animating = false;
	public float heading = 0;
	public long headingTime = 0;
	public boolean headingAnimating = false;

	private float tilt = 0;
	private float rotation = 0;

	/**
	 * Starts as 9182 / 4096 ≈ 2.24, the same value updateMatrix yields at zero tilt.
	 */
	public float scale = (float) radius / baseWidth;
	private float cosTilt = 1;
	private float sinTilt = 0;
	private float cosRotation = 1;
	private float sinRotation = 0;

	public float extentNorth = 0;
	public float extentWest = 0;
	public float extentEast = 0;
	public float extentSouth = 0;
	public int tileSpanNorth = 0;
	public int tileSpanWest = 0;
	public int tileSpanEast = 0;
	public int tileSpanSouth = 0;
	
	/**
	 * Puts the tilt animation fields back to their defaults; the tilt angle itself is not changed.
	 */
	public void resetTiltState() {
		resetTilt = 0;
		animationTime = 0;
		animating = false;
	}
	
	public void resetHeadingState() {
		heading = 0;
		headingTime = 0;
		headingAnimating = false;
	}
	
	public void setTilt(float degrees, XYInteger size) {
		if (!MapConstants.TILT_SUPPORTED || !MapConstants.CAMERA_3D_ENABLED) {
			return;
		}
		// Limit tilt
		if (degrees > 0.0f) {
			degrees = 0.0f;
		} else if (degrees < MapView2.MIN_TILT_DEGREES) {
			degrees = MapView2.MIN_TILT_DEGREES;
		}
		// Tilt ends up between MapView2.MIN_TILT_DEGREES and 0. The sine and cosine are cached
		// because updateMatrix and the getters read them instead of the angle.
		tilt = degrees;
		cosTilt = (float) Math.cos(tilt*Math.PI/180);
		sinTilt = (float) Math.sin(tilt*Math.PI/180);
		updateMatrix(size);
	}

	public void setRotation(float degrees, XYInteger size) {
		if (!MapConstants.ROTATION_SUPPORTED) {
			return;
		}

		// Normalize to [-180,180)
		degrees = ((degrees + 180) % 360 + 360) % 360 - 180;
		// Example: 190 gives (370 % 360 + 360) % 360 - 180 = -170, and -190 gives (-10 + 360) %
		// 360 - 180 = 170. The added 360 keeps Java's negative remainder from yielding values
		// below -180.
		rotation = degrees;
		cosRotation = (float) Math.cos(rotation*Math.PI/180);
		sinRotation = (float) Math.sin(rotation*Math.PI/180);
		updateMatrix(size);
	}

	public void computeViewport(XYInteger size) {
		if (!MapConstants.TILT_SUPPORTED || !MapConstants.CAMERA_3D_ENABLED) {
			return;
		}

		// scan is the smaller of tan 15° ≈ 0.268 and half the width-to-height ratio; a 1080 by
		// 1920 view gives 0.5 × 0.5625 ≈ 0.281, so tan 15° is used.
		float scan = Math.min((float) Math.tan(MAX_TILT_DEGREES*Math.PI/180)
				, ASPECT_FACTOR * (size.x / (float) size.y));
		double tiltFactor = Math.cos(MapView2.MIN_TILT_DEGREES*Math.PI/180);
		double shearFactor = Math.sin(MapView2.MIN_TILT_DEGREES*Math.PI/180);

		// Derive the camera distances from the view size at the minimum tilt
		baseWidth = (int) Math.ceil((size.x / 2f * -shearFactor)
				/ (scan * tiltFactor));
		int viewDistance_required = (int) Math
				.ceil(baseWidth + (size.y / 2 * -shearFactor) / tiltFactor);

		// round radius up to a multiple of baseWidth, at least twice baseWidth
		radius = baseWidth * 2;
		// With baseWidth 1000 and a required distance of 2600, radius goes from 2000 to 3000 and
		// stops.
		while (radius < viewDistance_required) {
			radius += baseWidth;
		}
		viewDistance = radius
				+ (int) Math.ceil((radius * size.y / 2f)
						/ (baseWidth * tiltFactor - size.y / 2f * -shearFactor)
						* -shearFactor);
	}

	public void updateMatrix(XYInteger size) {
		 float scaleOffset = OFFSET_RATIO * size.y;
		 // scaleOffset × -sinTilt equals 0.25 × size.y × sinTilt, so at zero tilt the denominator
		 // is baseWidth and scale is radius / baseWidth.
		 scale = (float) radius / (baseWidth * cosTilt + scaleOffset * -sinTilt);

		// Project the bottom and top screen edges onto the map plane
		double bottomY = radius * (-size.y / 2f)
				/ (baseWidth * scale * cosTilt - -size.y / 2f * scale * sinTilt);
		double bottomX = (size.x / 2f * radius + size.x / 2f * scale * bottomY * sinTilt)
				/ (baseWidth * scale);
		double bottomLength = Math.sqrt(bottomX * bottomX + bottomY * bottomY);
		double topY = radius * (size.y / 2f)
				/ (baseWidth * scale * cosTilt - size.y / 2f * scale * sinTilt);
		double topX = (size.x / 2f * radius + size.x / 2f * scale * topY * sinTilt)
				/ (baseWidth * scale);
		double topLength = Math.sqrt(topX * topX + topY * topY);

		// Rotate the edge corners by the current rotation
		float bottomRotatedX1 = (float) (bottomX / bottomLength * cosRotation + bottomY / bottomLength * sinRotation);
		float bottomRotatedX2 = (float) (bottomX / bottomLength * cosRotation - bottomY / bottomLength * sinRotation);
		float bottomRotatedY1 = (float) (bottomY / bottomLength * cosRotation - bottomX / bottomLength * sinRotation);
		float bottomRotatedY2 = (float) (bottomY / bottomLength * cosRotation + bottomX / bottomLength * sinRotation);
		// The 1 and 2 variants rotate the unit corner vector in opposite senses, covering both
		// mirrored corners of an edge; absolute values turn them into distances along each axis.
		float bottomSpanX1 = (float) Math.abs(bottomLength * bottomRotatedX1);
		float bottomSpanX2 = (float) Math.abs(bottomLength * bottomRotatedX2);
		float bottomSpanY2 = (float) Math.abs(bottomLength * bottomRotatedY2);
		float bottomSpanY1 = (float) Math.abs(bottomLength * bottomRotatedY1);
		float topRotatedX1 = (float) (topX / topLength * cosRotation + topY / topLength * sinRotation);
		float topRotatedX2 = (float) (topX / topLength * cosRotation - topY / topLength * sinRotation);
		float topRotatedY1 = (float) (topY / topLength * cosRotation - topX / topLength * sinRotation);
		float topRotatedY2 = (float) (topY / topLength * cosRotation + topX / topLength * sinRotation);
		float topSpanX1 = (float) Math.abs(topLength * topRotatedX1);
		float topSpanX2 = (float) Math.abs(topLength * topRotatedX2);
		float topSpanY2 = (float) Math.abs(topLength * topRotatedY2);
		float topSpanY1 = (float) Math.abs(topLength * topRotatedY1);

		// Pick the far (top) or near (bottom) edge for each direction depending on the rotation
		if (rotation >= EDGE_ANGLE && rotation <= 180 - EDGE_ANGLE) {
			extentNorth = Math.max(topSpanX1, topSpanX2);
		} else {
			extentNorth = Math.max(bottomSpanX1, bottomSpanX2);
		}
		if (rotation >= -(180 - EDGE_ANGLE) && rotation <= -EDGE_ANGLE) {
			extentWest = Math.max(topSpanX1, topSpanX2);
		} else {
			extentWest = Math.max(bottomSpanX1, bottomSpanX2);
		}
		if (rotation >= -(90 - EDGE_ANGLE) && rotation <= 90 - EDGE_ANGLE) {
			extentSouth = Math.max(topSpanY2, topSpanY1);
		} else {
			extentSouth = Math.max(bottomSpanY2, bottomSpanY1);
		}
		if (rotation >= 90 + EDGE_ANGLE && rotation <= 180f || rotation >= -180f && rotation < -(90 + EDGE_ANGLE)) {
			extentEast = Math.max(topSpanY2, topSpanY1);
		} else {
			extentEast = Math.max(bottomSpanY2, bottomSpanY1);
		}
		// Each span rounds the extent up to whole tiles and adds one: an extent of 2.3 tiles gives
		// 3 + 1 = 4.
		tileSpanNorth = (int) Math.ceil(extentNorth / MapConstants.TILE_SIZE) + 1;
		tileSpanWest = (int) Math.ceil(extentWest / MapConstants.TILE_SIZE) + 1;
		tileSpanSouth = (int) Math.ceil(extentSouth / MapConstants.TILE_SIZE) + 1;
		tileSpanEast = (int) Math.ceil(extentEast / MapConstants.TILE_SIZE) + 1;
	}

	/**
	 * @return the tilt
	 */
	public float getTilt() {
		return tilt;
	}

	/**
	 * @return the rotation
	 */
	public float getRotation() {
		return rotation;
	}

	/**
	 * @return the cosTilt
	 */
	public float getCosTilt() {
		return cosTilt;
	}

	/**
	 * @return the sinTilt
	 */
	public float getSinTilt() {
		return sinTilt;
	}

	/**
	 * @return the cosRotation
	 */
	public float getCosRotation() {
		return cosRotation;
	}

	/**
	 * @return the sinRotation
	 */
	public float getSinRotation() {
		return sinRotation;
	}
}
