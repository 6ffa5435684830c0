package com.zaltetia.android.maps.v3.layers;

import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;

import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;
import com.zaltetia.android.maps.v3.graphics.Graphic;
import com.zaltetia.android.maps.v3.layers.internal.GraphicsLayerInternal;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GraphicsLayer is a {@linkplain Layer} object capable of rendering a collection of Graphic
 * objects.
 * 
 * <pre>
 * GraphicsLayer layer = new GraphicsLayer();
 * layer.addGraphic(new Graphic(new GeoPoint(-7.4837105766051896E6, -4.801545818742757E6), new SimpleMarkerSymbol(Color.RED, 10, 0)));
 * mapView.addLayer(layer);
 * 
 * layer.setOnGraphicClickListener(new OnGraphicClickListener() {
 *   public void onGraphicClicked(Graphic graphic){
 *     //do something
 *   }
 * });
 * </pre>
 */

public class GraphicsLayer extends Layer {

  /**
   * OnGraphicClickListener defines how to respond to clicks on a Graphic object.
   */
  public interface OnGraphicClickListener {
    /**
     * Invoked when a Graphic is clicked.
     * 
     * @param graphic The Graphic that was clicked.
     */
    public void onGraphicClicked(Graphic graphic);
  }

  /**
   * getNameInternal joins this prefix with the layer ID.
   */
  static final String NAME_PREFIX = "layer_";
  private OnGraphicClickListener graphicClickListener = null;
  /**
   * Copy-on-write lets getGraphics hand out the live list and lets other threads iterate it while
   * graphics are added or removed. Each change copies the whole array.
   */
  protected CopyOnWriteArrayList<Graphic> graphics = new CopyOnWriteArrayList<Graphic>();

  /**
   * The Handler binds to the Looper of the thread that constructs the layer, so construction needs
   * a thread that has a Looper.
   */
  protected Handler handler = new Handler();
  protected GraphicsLayerInternal renderer = null;

  protected GraphicsLayer(String url) {
    super(url);
  }

   
  /**
   * Constructs a GraphicsLayer object. WGS84 is used as the default spatial reference and its
   * pannable extent as the full extent.
   */
  public GraphicsLayer() {
    this(null, null);
  }

  /**
   * If ref is null, WGS84 is used. If envelope is null, the pannable extent of that reference is
   * used.
   */
  public GraphicsLayer(SpatialReference ref, Envelope envelope) {
    super("");
    if (ref == null) {
      // Filled in here so that getDefaultSpatialReference does not have to create it later.
      ref = SpatialReference.create(SpatialReference.WKID_WGS84);// to ensure that
      // #getDefaultSpatialReference doesn't
      // return null.
    }
    this.setDefaultSpatialReference(ref);

    if (envelope == null) {
      envelope = ref.getPannableExtent();
    }

    // setFullExtent ignores a null or empty envelope, so the full extent may stay unset.
    this.setFullExtent(envelope);
  }

  @Override
  protected void load() {
    try {

      // The renderer needs the engine of the hosting map view. An exception from any step here
      // skips to LAYER_LOADING_FAILED and leaves the layer uninitialized.
      this.renderer = new GraphicsLayerInternal(MapViewHelper.getEngine(mapView).getMapView().getTilesView(), MapViewHelper.getEngine(mapView), this);
      // The renderer is also stored as the overlay, so setVisible in Layer can enable or disable
      // it.
      this.overlay = renderer;

      if (renderer != null && mapView != null) {
        // Graphics added before loading are only held in the list. They are drawn here in list
        // order, using their list positions.
        for (int i = 0; i < graphics.size(); i++) {
          renderer.drawGraphic(graphics.get(i), i);
        }
      }

      this.setStatus(EzMap.OnStatusChangeListener.STATUS.LAYER_LOADED);
      this.setInitialized(true);
    } catch (Exception e) {
      this.setStatus(EzMap.OnStatusChangeListener.STATUS.LAYER_LOADING_FAILED);
    }
    // The listener is notified whether loading succeeded or failed.
    EzMap.OnStatusChangeListener statusListener = this.getStatusListener();
    if (statusListener != null) {
      statusListener.onStatusChanged(this.getStatus());
    }
  }

  /**
   * Appends a Graphic to the GraphicsLayer.
   * 
   * @param g A Graphic object.
   * @return the ID of the newly added Graphic
   * @see #removeGraphic(int)
   */
  public long addGraphic(Graphic g) {
    // Appending uses the current size as the index, so addGraphic(g, index) takes the add branch.
    return addGraphic(g, graphics.size());
  }

  /**
   * Adds a Graphic to the GraphicsLayer.
   * 
   * @param index The index of the new Graphic. The index indicates how to order it against the
   *        other graphics.
   * @param g A Graphic object.
   * @return the ID of the newly added Graphic
   * @see #removeGraphic(int)
   */
  public long addGraphic(Graphic g, int index) {
    // A null graphic is not stored and returns -1 in place of an ID.
    if (g == null) {
      return -1;
    }

    // An index at or past the end appends. A negative index reaches add(index, g) and throws.
    if (index >= graphics.size()) {
      graphics.add(g);
    } else {
      graphics.add(index, g);
    }

    if (renderer != null) {
      // The renderer gets the requested index, not the final list position. These differ when the
      // index was past the end.
      renderer.drawGraphic(g, index);
    }

    return g.getId();
  }

  /**
   * Appends a number of graphics to the GraphicsLayer.
   * 
   * @param graphics An array of Graphic objects.
   * @return an array of IDs of the newly added Graphic objects.
   * @see #removeGraphic(Graphic[])
   */
  public long[] addGraphics(Graphic[] graphics) {
    // A null array returns null.
    if (graphics != null) {
      // If any element throws, the whole call returns null and the graphics added before it stay
      // in the layer. A null element gets the ID -1 and does not throw.
      try {
        long[] ids = new long[graphics.length];
        for (int i = 0; i < graphics.length; i++) {
          ids[i] = addGraphic(graphics[i]);
        }
        return ids;
      } catch (Exception e) {
      }

    }

    return null;
  }

  /**
   * Gets the graphic with the given graphic ID.
   * 
   * @param graphicId The unique ID of a Graphic in a GraphicsLayer.
   * @return the Graphic with the given ID
   * @see Graphic#getId()
   */
  public Graphic getGraphic(long graphicId) {
    Graphic g = null;
    // The iterator works on a snapshot, so a concurrent removal cannot break the scan.
    Iterator<Graphic> iterator = graphics.iterator();

    while (iterator.hasNext()) {
      g = iterator.next();
      if (g.getId() == graphicId) {
        return g;
      }
    }

    return null;
  }

  /**
   * Gets a list of Graphic objects of the layer.
   * 
   * @return a list of Graphic objects.
   * @see Graphic
   */
  public List<Graphic> getGraphics() {
    // This is the live backing list, not a copy. Changing it directly skips the renderer.
    return this.graphics;
  }
  
 

   
  /**
   * Gets the OnGraphicClickListener which is called when a Graphic in the layer is clicked.
   * 
   * @return the OnGraphicClickListener.
   */
  public OnGraphicClickListener getOnGraphicClickListener() {
    return graphicClickListener;
  }

  /**
   * Gets the index of a graphic of the layer.
   * 
   * @param graphic a Graphic in the layer.
   * @return the index of the specified Graphic object.
   */
  public int indexOfGraphic(Graphic graphic) {
    return graphics.indexOf(graphic);
  }

  
  @Override
  public void interruptDraw() {
  }

  /**
   * Remove the Graphic at the specified index.
   * 
   * @param index index of the Graphic.
   */
  public void removeGraphic(int index) {
    // An index out of range, including -1 from indexOf when the graphic is absent, throws inside
    // the try and is silently ignored.
    try {
      Graphic g = graphics.remove(index);
      if (renderer != null) {
        renderer.removeGraphic(g);
      }
    } catch (Exception e) {
    }

  }

  /**
   * Removes a Graphic from the layer.
   * 
   * @param g Graphic object to be removed
   */
  public void removeGraphic(Graphic g) {
    if (g == null) {
      return;
    }

    // Equality here follows Graphic.equals through indexOf. If a graphic is present twice, the
    // first copy is removed.
    removeGraphic(indexOfGraphic(g));
  }

  /**
   * Removes a number of graphics from the layer.
   * 
   * @param gs graphics to be removed
   */
  public void removeGraphic(Graphic[] gs) {
    if (gs == null) {
      return;
    }

    for (Graphic g : gs) {
      if (g != null) {
        removeGraphic(graphics.indexOf(g));
      }
    }
  }

  /**
   * Removes the Graphic with the specified ID.
   * 
   * @param id id of the Graphic
   */
  public void removeGraphicById(int id) {
    // Removing while this loop runs is allowed, because the loop walks a snapshot. It stops after
    // the first match.
    for (Graphic g : graphics) {
      if (g.getId() == id) {
        removeGraphic(g);
        break;
      }
    }
  }

  /**
   * Removes all the graphics in the layer.
   */
  public void removeAll() {
    try {
      // The list is cleared before the renderer, so an exception from the renderer still leaves
      // the list empty.
      graphics.clear();
      if (renderer != null) {
        renderer.clearGraphics();
      }
    } catch (Exception e) {
    }

  }

  /**
   * Sets the OnGraphicClickListener which will be called when a Graphic in this layer is clicked.
   * 
   * @param listener OnGraphicClickListener which will be called when a Graphic is clicked.
   */
  public void setOnGraphicClickListener(OnGraphicClickListener listener) {
    graphicClickListener = listener;
  }

  @Override
  public boolean onSingleTap(final GeoPoint location, android.graphics.PointF screenPoint) {
    if (graphicClickListener == null) {
      return false;
    }
    // With a listener set, a failed layer logs and returns false. No path here reports the tap as
    // handled.
    if (this.getStatus() == EzMap.OnStatusChangeListener.STATUS.LAYER_LOADING_FAILED) {
      Log.d(this.getClass().getName(), "The layer is loaded with errors.");
      return false;
    }

    return false;
  }

  @Override
  public void onDestroy() {
  }

  public String getNameInternal() {
    return NAME_PREFIX + getID();
  }

  @Override
  protected void finalize() throws Throwable {
    // The layer is recycled before the superclass finalizer runs.
    recycle();
    super.finalize();
  }

  /**
   * No graphic is ever found here. Subclasses may override this.
   */
  protected Graphic hitTest(GeoPoint location) {
    return null;

  }

}
