package com.zaltetia.android.maps.v3.layers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.layers.internal.TiledLayerInternal;

import map.tile.TileMath;

/**
 * DynamicLayer extends Layer. The implementation of the method "fetchTileImage" is
 * required for drawing a dynamic layer.
 */

public abstract class DynamicLayer extends Layer {

  /**
   * Constructs a DynamicLayer object with the given path.
   * 
   * @param url the resource path of the dynamic layer.
   */
  public DynamicLayer(String url) {
    super(url);
  }


  @Override
  protected void load() {
    // A dynamic layer has no resources to open: its engine tiles are fetched later through
    // fetchTileImage, each for its own bounds in degrees.
    overlay = new TiledLayerInternal(MapViewHelper.getEngine(mapView).getMapView().getTilesView(), this, null, null,
        new TileMath() {
          @Override
          public boolean isCacheable() {
            return false;
          }

          @Override
          public Bitmap getTile(int x, int y, int z) {
            double res = resolutionAt(tileSize, z);
            byte[] image = LayerUtils.renderTile(DynamicLayer.this, tileSize, tileSize,
                toDegrees(x * tileSize, res), yToLatitude(y * tileSize, res),
                toDegrees((x + 1) * tileSize, res), yToLatitude((y + 1) * tileSize, res));
            return image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
          }
        });
    this.setStatus(EzMap.OnStatusChangeListener.STATUS.LAYER_LOADED);
    this.setInitialized(true);
    // The listener is read after the status is set, so it always receives LAYER_LOADED. With no
    // listener set, nothing is notified.
    EzMap.OnStatusChangeListener statusListener = this.getStatusListener();
    if (statusListener != null) {
      statusListener.onStatusChanged(this.getStatus());
    }
  }

  /**
   * Fetches the map image for the given size and extent.
   * 
   * @return the image data as a byte array.
   */
  protected abstract byte[] fetchTileImage(int width, int height, double minX, double minY,
      double maxX, double maxY);
  
}
