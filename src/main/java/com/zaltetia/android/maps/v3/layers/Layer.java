package com.zaltetia.android.maps.v3.layers;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.b.a.tile.MapLayer;
import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapView;
import com.zaltetia.android.maps.v3.util.Constants;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Layer Base class of all layers.
 */
public abstract class Layer {
  
  /**
   * An interface to be notified when a Layer is shown or hidden.
   * */
  public interface OnLayerVisibilityChangeListener {
    /**
     * Invoked when the visibility of a Layer is changed.
     * 
     * @param visible Indicates whether the layer has been shown (true) or hidden (false)
     */
    public void onLayerVisibilityChanged(boolean visible);
  }

  private String name = null; // layer name
  private int layerId = 0; // the internal ID of the layer
  private String url = null; // path to access map layer resource
  private boolean visible = true;
  private boolean initialized = false; // flag indicating whether the layer is successfully
                                       // initialized
  private boolean transparent = false; // whether this layer is drawn as transparent.

  /**
   * Levels start at the lower and upper bounds of the range that setMinLevel and setMaxLevel clamp
   * to.
   */
  private int minLevel = Constants.MIN_ZOOM_LEVEL;
  private int maxLevel = Constants.MAX_ZOOM_LEVEL;

  /** full extent of the layer. */
  private Envelope fullExtent = null;
  private SpatialReference defaultSpatialReference = null;

  private EzMap.OnStatusChangeListener.STATUS status =
      EzMap.OnStatusChangeListener.STATUS.LAYER_LOADED; // current status of layer

  private EzMap.OnStatusChangeListener statusListener = null;
  /**
   * Shared by all layers, so IDs are unique across the process.
   */
  private static final AtomicInteger idCounter = new AtomicInteger(0);

  private OnLayerVisibilityChangeListener visibilityListener = null;

  /**
   * MapView object that contains this layer.
   */
  protected MapView mapView = null;

  /**
   * Map layer added to the map engine.
   * */
  protected MapLayer overlay = null;

  protected abstract void load();

  /**
   * Releases the resources associated with the layer.
   */
  public abstract void onDestroy();

  /**
   * Called when the user taps at the specified location.
   * 
   * @param location map location of the user's tap
   * @param screen screen location of the user's tap
   * @return if the layer was activated.
   */
  public boolean onSingleTap(GeoPoint location, PointF screen) {
    return false;
  }

  /**
   * Called when the user presses and holds at the specified location.
   * 
   * @param location a geographic coordinate specifying where the user pressed.
   * @param screen a screen coordinate specifying where the user pressed
   * @return true if the layer was activated
   */
  public boolean onLongPress(GeoPoint location, PointF screen) {
    return false;
  }

  protected boolean handleTap(GeoPoint location, PointF screen) {
    return false;
  }

  protected void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
  }

  public void interruptDraw() {

  }

  /**
   * Gets the layer name.
   * 
   * @return layer name
   */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns a flag indicating whether the layer is visible.
   * 
   * @return true if the layer is visible, false otherwise.
   */
  public boolean isVisible() {
    return visible;
  }

  /**
   * A flag indicating whether the layer has been initialized.
   * 
   * @return true if the layer has been initialized, false otherwise.
   */
  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Sets the visiblity of a layer.
   * 
   * @param visible The new state of the visible flag of a layer.
   */
  public synchronized void setVisible(boolean visible) {
    // The listener is called only when the flag actually changes, and it runs before the field and
    // the overlay are updated.
    if (visibilityListener != null && this.visible != visible) {
      visibilityListener.onLayerVisibilityChanged(visible);
    }
    this.visible = visible;

    // The overlay stays null until a subclass loads, so an earlier change only updates the flag.
    if (overlay != null) {
      overlay.setEnabled(this.visible);
    }

  }

  public SpatialReference getDefaultSpatialReference() {
    // Created on first use, so this method never returns null.
    if (defaultSpatialReference == null) {
      defaultSpatialReference = SpatialReference.create(SpatialReference.WKID_WGS84);
    }
    return defaultSpatialReference;
  }

  /**
   * Obtains the full extent of the layer.
   * 
   * @return the full extent of the layer.
   */
  public Envelope getFullExtent() {
    return fullExtent;
  }

  /**
   * Gets the map spatial reference used by this map layer.
   * 
   * @return map spatial reference used by this map layer.
   */
  public SpatialReference getSpatialReference() {
    return null;
  }

  /**
   * Get the map layer's minimum level.
   * 
   * @return The map layer's minimum level.
   */
  public int getMinLevel() {
    return minLevel;
  }

  /**
   * Sets the map layer's minimum level. Values outside the supported range are clamped to it.
   * 
   * @param minLevel The map layer's minimum level.
   */
  public void setMinLevel(int minLevel) {
    // For example, a value below MIN_ZOOM_LEVEL becomes MIN_ZOOM_LEVEL. The method does
    // not check minLevel against maxLevel.
    if (minLevel < Constants.MIN_ZOOM_LEVEL) {
      minLevel = Constants.MIN_ZOOM_LEVEL;
    } else if (minLevel > Constants.MAX_ZOOM_LEVEL) {
      minLevel = Constants.MAX_ZOOM_LEVEL;
    }
    this.minLevel = minLevel;
  }

  /**
   * Get the map layer's maximum level.
   * 
   * @return The map layer's maximum level.
   */
  public int getMaxLevel() {
    return maxLevel;
  }

  /**
   * Sets the map layer's maximum level. Values outside the supported range are clamped to it.
   * 
   * @param maxLevel The map layer's maximum level.
   */
  public void setMaxLevel(int maxLevel) {
    // Clamped to the same range as minLevel, without comparing the two.
    if (maxLevel > Constants.MAX_ZOOM_LEVEL) {
      maxLevel = Constants.MAX_ZOOM_LEVEL;
    } else if (maxLevel < Constants.MIN_ZOOM_LEVEL) {
      maxLevel = Constants.MIN_ZOOM_LEVEL;
    }
    this.maxLevel = maxLevel;
  }

  /**
   * Gets the transparency of the layer. The default is false.
   * 
   * @return whether this layer is transparent.
   */
  public boolean isTransparent() {
    return transparent;
  }

  /**
   * Sets the transparency of the layer.
   */
  public void setTransparent(boolean flag) {
    transparent = flag;
  }

  /**
   * Returns the resolution of the current level. Used by dynamic map layers.
   * 
   * @return the resolution of the current level, Double.NaN means the resolution is unknown.
   */
  public double getResolution() {
    return Double.NaN;
  }

  /**
   * Returns an URL string indicating the location of the resource associated with the layer.
   * 
   * @return the layer's URL string.
   */
  public String getUrl() {
    return url;
  }

  /**
   * Gets the internal ID of the layer. It is unique, even for layers from the same map URL.
   * 
   * @return ID of the layer
   */
  public int getID() {
    // The ID is assigned lazily on first call. This check-then-set is not atomic, so two threads
    // calling at once on a new layer could take two counter values.
    if (layerId <= 0) {
      layerId = idCounter.incrementAndGet();
    }

    return layerId;
  }

  /**
   * Releases the resources associated with the layer.
   * */
  public void recycle() {
  }

  protected void setStatusListener(EzMap.OnStatusChangeListener listener) {
    this.statusListener = listener;
  }

  /**
   * Sets the visibility change listener listener which will be notified when the visibility (show
   * or hide) of the layer is changed.
   * 
   * @param listener OnLayerVisibilityChangeListener which will be notified when the give layer is
   *        shown or hidden
   * @see OnLayerVisibilityChangeListener
   * @see GraphicsLayer#setVisible(boolean)
   */
  public void setOnVisibilityChangeListener(OnLayerVisibilityChangeListener listener) {

    visibilityListener = listener;
  }

  protected EzMap.OnStatusChangeListener getStatusListener() {
    return this.statusListener;
  }

  public void setStatus(EzMap.OnStatusChangeListener.STATUS status) {
    this.status = status;
  }

  /**
   * Gets current status of the layer.
   * 
   * @return current status is a STATUS value.
   */
  public EzMap.OnStatusChangeListener.STATUS getStatus() {
    return this.status;
  }

  protected Layer() {
    this("");
  }

  protected Layer(String url) {
    this.url = url;
  }

  /**
   * Sets the URL of the layer. This can be used for directly setting the URL for internally
   * calculated URLs.
   * 
   * @param url The URL string.
   */
  protected void setUrl(String url) {
    this.url = url;
  }

  protected void setFullExtent(Envelope fullExtent) {
    // A null or empty extent is ignored, and the earlier extent is kept.
    if (fullExtent == null || fullExtent.isEmpty()) {
      return;
    }
    this.fullExtent = fullExtent;
  }

  protected void setDefaultSpatialReference(SpatialReference sr) {
    defaultSpatialReference = sr;
  }

  /**
   * Sets the initialized flag of the layer.
   * 
   * @param flag true if the layer is initialized; false otherwise.
   */
  protected void setInitialized(boolean flag) {
    initialized = flag;
  }

}
