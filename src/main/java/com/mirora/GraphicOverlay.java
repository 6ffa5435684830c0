/*
 * Abstract base for overlays drawn with OpenGL ES. It carries a public colour and stroke width,
 * plus two static helpers that convert between geographic points and projected x/y at a given
 * zoom.
 */
package com.mirora;

import android.graphics.Color;

import com.mapengine.MapConstants;
import com.mapengine.core.error.LoadException;
import com.pellatec.tiles.GeoMath;
import com.b.a.tile.Overlay;

import javax.microedition.khronos.opengles.GL10;

public abstract class GraphicOverlay extends Overlay {
	public int color = Color.BLUE;
    public float strokeWidth = 0.05f;
    public static final int DEFAULT_SIZE = 13;
    
    public static Owner projectGeoPoint(GeoPoint2 gp, float zoom) throws Exception {
    	return GeoMath.projectPoint(gp.toMapPoint(), zoom);
    }
	
    /**
     * xy.x gives the longitude and xy.y the latitude.
     */
    public static GeoPoint2 unprojectPoint(Owner xy, float zoom) {
    	// The projection scale depends on the world size and the zoom, so the same xy unprojects
    	// to different coordinates at different zooms; pass the zoom that was used when
    	// projecting.
    	double scale = GeoMath.getScale(MapConstants.WORLD_SIZE, zoom);
    	double longitude = GeoMath.toLongitude(xy.x, scale);
    	double latitude = GeoMath.toLatitude(xy.y, scale);
    	return new GeoPoint2(latitude, longitude);
    }
    
    public GraphicOverlay(String name) throws LoadException {
		super(name);
	}

	public void draw(GL10 gl, Owner xy, float zoom) {
	}
	
	public boolean isVisible() {
		return true;
	}
}
