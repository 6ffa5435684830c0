package com.zaltetia.android.maps.v3.layers;

import com.zaltetia.android.maps.v3.EzMap;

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
    // A dynamic layer has no resources to open, so loading only marks it loaded and initialized.
    // Images are requested later through fetchTileImage.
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
