/*
 * Builds a TilesView that fills this frame layout, gives it a base vector layer, and wires a
 * separate zoom control to one-level zooms. The TilesView calls back the on... methods, and each
 * of them turns its arguments into a MapEvent. fire converts the positions and posts the dispatch
 * to the main-looper handler, where the listeners of that event run over a copy of their list.
 * Camera, style, layer and overlay calls are forwarded to the TilesView; those that change its
 * overlay collections do so under its lock and then request a redraw. Traffic layers are tracked
 * here so that one flag switches them all, including layers added later.
 */
package com.mirora.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.b.a.tile.MapLayer;
import com.b.a.tile.Overlay;
import com.b.a.tile.RenderItem;
import com.b.a.tile.TilesView;
import com.mapengine.MapConstants;
import com.mapengine.core.error.LoadException;
import com.mirora.BubbleOverlay;
import com.mirora.CityInfo;
import com.mirora.MapDataDownloader;
import com.mirora.MapLayout;
import com.mirora.Owner;
import com.mirora.PointF2;
import com.mirora.support.CacheData;
import com.mirora.support.ListenerRegistry;
import com.mirora.ui.ZoomControl;
import com.pellatec.tiles.GeoMath;
import com.zaltetia.android.maps.v3.layers.internal.VectorLayerInternal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * The map view: holds the TilesView (drawing, gestures, camera) with its vector base layer and the
 * zoom control, maps positions through the TilesView, and as its listener raises the MapEvents
 * bound with EventBinder. Listeners are called on the main thread.
 */
public class MapView2 extends FrameLayout {

    /** Tilt runs from 0 (flat) down to MIN_TILT degrees. */
    public static final float MIN_TILT = -45f;
    /**
     * Same value as MIN_TILT.
     */
    public static final float MIN_TILT_DEGREES = MIN_TILT;
    /**
     * 500 ms in nanoseconds: 500 × 1000 × 1000 = 500,000,000; the L keeps the product in long.
     */
    public static final long DEFAULT_ANIMATION_NS = 500L * 1000 * 1000;
    /**
     * 300 ms per zoom level, in nanoseconds.
     */
    public static final long ZOOM_DURATION_PER_LEVEL = 300L * 1000 * 1000;

    public static enum MapStyle { STREET, HYBRID, SATELLITE, CUSTOM }

    /** Each event takes listeners of one callback type. */
    public static enum MapEvent {
        /**
         * Several events share a callback type: TAP, LONG_TAP and DOUBLE_TAP take TapCallback, and
         * CLICK and CLICK_ONCE take ClickCallback.
         */
        MAP_LOADED(LoadedCallback.class), TAP(TapCallback.class), LONG_TAP(TapCallback.class),
        DOUBLE_TAP(TapCallback.class), CHANGE(ChangeCallback.class), TOUCH(TouchCallback.class),
        ROTATE(RotateCallback.class), DRAG(DragCallback.class), MOVE(MoveCallback.class),
        LONG_CLICK(LongClickCallback.class), SCALE(ScaleCallback.class), CLICK(ClickCallback.class),
        CLICK_ONCE(ClickCallback.class), ROTATION(RotationCallback.class), ZOOM(ZoomCallback.class);

        private final Class<?> type;

        MapEvent(Class<?> type) {
            this.type = type;
        }

        /**
         * True when the listener implements this event's callback type, which is the type fire
         * casts it to.
         */
        public boolean accepts(Object listener) {
            return type.isInstance(listener);
        }
    }

    /**
     * fire passes null for every ListenerRegistry argument in these callbacks.
     */
    public interface RotateCallback { void onRotate(ListenerRegistry registry, float rotation); }
    public interface ScaleCallback { void onScale(ListenerRegistry registry, float zoom); }
    public interface TapCallback { void onTap(ListenerRegistry registry, com.mirora.GeoPoint2 position); }
    public interface DragCallback { void onDrag(ListenerRegistry registry, float rotation); }
    public interface ChangeCallback { void onChange(int regionId); }
    public interface TouchCallback { void onTouch(ListenerRegistry registry, com.mirora.GeoPoint2 position); }
    public interface LongClickCallback { void onLongClick(ListenerRegistry registry, com.mirora.GeoPoint2 position); }
    public interface ClickCallback { void onClick(ListenerRegistry registry, com.mirora.GeoPoint2 position); }
    public interface MoveCallback {
        void onMove(ListenerRegistry registry, com.mirora.GeoPoint2 label, String name, com.mirora.GeoPoint2 position);
    }
    public interface LoadedCallback { void onLoaded(); }

    public interface ZoomCallback {
        void onZoom(MapView2 mapView, float value);

        /** A finished zoom animation is reported as a zoom. */
        default void onZoomDone(MapView2 mapView, int zoom) {
            onZoom(mapView, zoom);
        }
    }

    public interface RotationCallback { void onRotation(MapView2 mapView, int zoom); }

    /**
     * fire and updateZoomButtons post through this handler, and getHandler returns it, so posted
     * work runs on the main thread in posting order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One listener list per event, created on the first addListener for that event and dropped
     * whole by removeListeners.
     */
    private final EnumMap<MapEvent, ArrayList<Object>> listeners = new EnumMap<MapEvent, ArrayList<Object>>(MapEvent.class);
    private final TilesView tilesView;
    private final ZoomControl zoomControl;
    private final ArrayList<MapLayer> trafficLayers = new ArrayList<MapLayer>();
    /**
     * Starts off, so traffic layers stay disabled until setTrafficEnabled(true).
     */
    private boolean trafficEnabled = false;

    public MapView2(Context context) {
        super(context);
        // The TilesView gets this view and calls the on... methods below on it.
        tilesView = new TilesView(context, this);
        addView(tilesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // MapLayout places the zoom control in its own corner, so it is not a child of this view.
        zoomControl = new ZoomControl(context);
        zoomControl.setZoomInOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(1);
            }
        });
        zoomControl.setZoomOutOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(-1);
            }
        });
        // The base layer; it has no SDK layer behind it. Satellite and hybrid tiles are drawn on the
        // raster of the TileRenderer registered for them (setMapType).
        tilesView.addLayer(new VectorLayerInternal(tilesView, null) {
            @Override
            public RenderItem newTask() {
                // Each new render task reads the style when it is created: HYBRID and SATELLITE
                // get a TILED layer and every other style gets VM, so a style change applies to
                // tasks created after it.
                MapStyle style = tilesView.getMapStyle();
                return new RenderItem(LayerProperty.of(style == MapStyle.HYBRID || style == MapStyle.SATELLITE
                        ? LayerType.TILED : LayerType.VM));
            }
        });
    }

    /**
     * Adds levels to the rounded zoom: 12.6 rounds to 13, so zoomBy(1) asks for 14. A
     * LoadException is printed and not passed on.
     */
    private void zoomBy(int levels) {
        try {
            tilesView.zoomTo(getZoomLevel() + levels, null, -1, null);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    private void updateZoomButtons(final int zoom) {
        // Posted so the buttons change on the main thread; zoom-in is disabled at MAX_ZOOM and
        // zoom-out at MIN_ZOOM, and both are enabled in between.
        handler.post(new Runnable() {
            @Override
            public void run() {
                zoomControl.setZoomInEnabled(zoom < MapConstants.MAX_ZOOM);
                zoomControl.setZoomOutEnabled(zoom > MapConstants.MIN_ZOOM);
            }
        });
    }

    // ---- events ----

    public void addListener(MapEvent event, Object listener) {
        // Duplicates are kept, so a listener added twice is called twice per event.
        if (!listeners.containsKey(event)) {
            listeners.put(event, new ArrayList<Object>());
        }
        listeners.get(event).add(listener);
    }

    public void removeListeners(MapEvent event) {
        listeners.remove(event);
    }

    /**
     * Keeps null; otherwise copies latitude and longitude into the public point type.
     */
    private static com.mirora.GeoPoint2 toPosition(GeoPoint2 geo) {
        return geo == null ? null : new com.mirora.GeoPoint2(geo.latitude, geo.longitude);
    }

    private void fire(final MapEvent event, GeoPoint2 geo, final float value, final String name, GeoPoint2 geo2) {
        final ArrayList<Object> list = listeners.get(event);
        // With no listener for the event, nothing is converted or posted.
        if (list == null || list.isEmpty()) {
            return;
        }
        // Positions are converted on the calling thread. The Runnable holds the list itself, so
        // listeners added before it runs are included, even after removeListeners.
        final com.mirora.GeoPoint2 p = toPosition(geo);
        final com.mirora.GeoPoint2 p2 = toPosition(geo2);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy, so a listener can add listeners during dispatch without
                // disturbing this loop.
                for (Object l : new ArrayList<Object>(list)) {
                    switch (event) {
                    case MAP_LOADED: ((LoadedCallback) l).onLoaded(); break;
                    case TAP: case LONG_TAP: case DOUBLE_TAP: ((TapCallback) l).onTap(null, p); break;
                    case TOUCH: ((TouchCallback) l).onTouch(null, p); break;
                    case LONG_CLICK: ((LongClickCallback) l).onLongClick(null, p); break;
                    case CLICK: case CLICK_ONCE: ((ClickCallback) l).onClick(null, p); break;
                    case MOVE: ((MoveCallback) l).onMove(null, p, name, p2); break;
                    // CHANGE and ROTATION carry an int in value (a region id or a zoom level),
                    // which is cast back here.
                    case CHANGE: ((ChangeCallback) l).onChange((int) value); break;
                    case ROTATE: ((RotateCallback) l).onRotate(null, value); break;
                    case DRAG: ((DragCallback) l).onDrag(null, value); break;
                    case SCALE: ((ScaleCallback) l).onScale(null, value); break;
                    case ROTATION: ((RotationCallback) l).onRotation(MapView2.this, (int) value); break;
                    case ZOOM: ((ZoomCallback) l).onZoom(MapView2.this, value); break;
                    }
                }
            }
        });
    }

    // ---- TilesView's listener ----

    @Override
    public Handler getHandler() {
        // Returns the main-looper handler even while detached, when View's own getHandler would
        // give null.
        return handler;
    }

    /**
     * The padding is written into the TilesView's rect and takes effect on the redraw that refresh
     * requests.
     */
    public void setTopPadding(int padding) {
        tilesView.getPadding().top = padding;
        refresh();
    }

    public void setBottomPadding(int padding) {
        tilesView.getPadding().bottom = padding;
        refresh();
    }

    /**
     * Touch down and touch up raise no event.
     */
    public void onTouchDown(GeoPoint2 geo) {
    }

    public void onTouchUp(GeoPoint2 geo) {
    }

    /**
     * Map movement is reported as CLICK.
     */
    public void onMapMoved(GeoPoint2 geo) {
        fire(MapEvent.CLICK, geo, 0, null, null);
    }

    public void onSingleTap(GeoPoint2 geo) {
        fire(MapEvent.TAP, geo, 0, null, null);
    }

    public void onDoubleTap(final GeoPoint2 geo) {
        // The DOUBLE_TAP and TOUCH dispatches are posted first, and the handler runs posts in
        // order, so zoomInAt starts only after both listener batches.
        fire(MapEvent.DOUBLE_TAP, geo, 0, null, null);
        fire(MapEvent.TOUCH, geo, 0, null, null);
        // The zoom starts after the listeners, whose pan (animateTo) would reset it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                tilesView.zoomInAt(geo);
            }
        });
    }

    /**
     * Overlay taps raise no event.
     */
    public void onOverlayTap(GeoPoint2 geo) {
    }

    public void onLongPress(GeoPoint2 geo) {
        // A long press raises both LONG_TAP and LONG_CLICK.
        fire(MapEvent.LONG_TAP, geo, 0, null, null);
        fire(MapEvent.LONG_CLICK, geo, 0, null, null);
    }

    /** Also raises CHANGE with each installed region of the city there whose data the download server has newer. */
    public void onCenterChanged(GeoPoint2 geo) {
        // CLICK_ONCE is raised before any region check.
        fire(MapEvent.CLICK_ONCE, geo, 0, null, null);
        // city is null for a null centre, or when no CityInfo exists for the id that getCityId
        // finds.
        CityInfo city = geo == null ? null : CityDatabase.getCityInfo(CityDatabase.getCityId(geo));
        // Without CHANGE listeners, the per-region outdated checks are skipped altogether.
        if (city == null || !listeners.containsKey(MapEvent.CHANGE)) {
            return;
        }
        for (int rid : CityDatabase.getRegionIds(city.getCode())) {
            // Regions with no local data (no GeoRange) are skipped; each installed region that
            // MapDataDownloader reports as outdated raises its own CHANGE event.
            if (CityDatabase.getGeoRange(rid) != null && MapDataDownloader.findOutdatedRegion(getContext(), rid) != null) {
                fire(MapEvent.CHANGE, null, rid, null, null);
            }
        }
    }

    public void onZoomChanging(float zoom) {
        // SCALE carries the fractional zoom while the zoom changes.
        fire(MapEvent.SCALE, null, zoom, null, null);
    }

    public void onZoomChanged(int zoom) {
        // The buttons follow the settled integer zoom, which is reported as a ROTATION event.
        updateZoomButtons(zoom);
        fire(MapEvent.ROTATION, null, zoom, null, null);
    }

    public void onRotating() {
        // ROTATE carries the current rotation, read through getMinScale.
        fire(MapEvent.ROTATE, null, getMinScale(), null, null);
    }

    public void onRotationChanged(float rotation) {
        // The new rotation is reported as DRAG.
        fire(MapEvent.DRAG, null, rotation, null, null);
    }

    public void onTiltChanged(float tilt) {
        // The tilt is reported as ZOOM.
        fire(MapEvent.ZOOM, null, tilt, null, null);
    }

    public void onLabelTap(GeoPoint2 label, String name, GeoPoint2 geo) {
        // MOVE gets the label's position, its name and the tapped position.
        fire(MapEvent.MOVE, label, 0, name, geo);
    }

    public void onLabelMoved(GeoPoint2 label, String name) {
        // A moved label passes its own position as both points.
        fire(MapEvent.MOVE, label, 0, name, label);
    }

    public void onSurfaceReady() {
    }

    public void onFirstFrame() {
        // MAP_LOADED is raised on the first frame.
        fire(MapEvent.MAP_LOADED, null, 0, null, null);
    }

    // ---- camera and position ----

    public TilesView getTilesView() {
        return tilesView;
    }

    public ZoomControl getZoomControl() {
        return zoomControl;
    }

    public int getZoomLevel() {
        // Math.round rounds halves up: zoom 12.5 gives 13, and 12.49 gives 12.
        return Math.round(tilesView.getZoom());
    }

    public float getZoom() {
        return tilesView.getZoom();
    }

    /**
     * Same value as getZoom.
     */
    public float getScale() {
        return tilesView.getZoom();
    }

    /** The map's rotation in degrees. */
    public float getMinScale() {
        return tilesView.getCamera().getRotation();
    }

    /** The map's tilt in degrees. */
    public float getMaxScale() {
        return tilesView.getCamera().getTilt();
    }

    /** Back to north up and flat. */
    public void reset() {
        tilesView.setHeading(0);
        tilesView.setTilt(0);
    }

    public void setCenter(GeoPoint2 geo) {
        try {
            // A LoadException is printed, and callers get no exception.
            tilesView.setCenter(geo);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void centerOn(GeoPoint2 geo) {
        setCenter(geo);
    }

    public GeoPoint2 getCenter() {
        return tilesView.getCenter();
    }

    public void panTo(GeoPoint2 geo) {
        // Passes a duration of -1 and no completion callback to animateTo.
        animateTo(geo, -1, null);
    }

    public void animateTo(GeoPoint2 geo, long duration, final ClickCallback listener) {
        try {
            // The ClickCallback is adapted: it is called with a null registry and the centre where
            // the animation ends.
            tilesView.animateTo(geo, duration, listener == null ? null : new MapLayout.AnimationListener() {
                @Override
                public void onAnimationDone(MapView2 mapView, com.mirora.GeoPoint2 center) {
                    listener.onClick(null, center);
                }
            });
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void stopAnimation() {
        // Fling and zoom animation are reset together under the TilesView lock, so no other holder
        // of the lock sees only one of them reset.
        synchronized (tilesView.getLock()) {
            tilesView.getFlingState().reset();
            tilesView.getZoomAnimation().reset();
        }
    }

    public void moveBy(float dx, float dy) {
        panBy(dx, dy);
    }

    public void panBy(float dx, float dy) {
        synchronized (tilesView.getLock()) {
            // Pans under the lock; the redraw is requested after the lock is released.
            tilesView.panBy(dx, dy);
        }
        refresh();
    }

    public void setZoom(float zoom) {
        try {
            tilesView.setZoom(zoom);
        } catch (LoadException e) {
            e.printStackTrace();
        }
        // The redraw is requested even when setZoom threw.
        refresh();
    }

    public void setScale(float zoom) {
        setZoom(zoom);
    }

    public void setZoomAt(GeoPoint2 geo, float zoom) {
        try {
            // The zoom is rounded to a whole level: 14.4 asks for 14, and 14.5 for 15.
            tilesView.zoomTo(Math.round(zoom), geo, -1, null);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    /** The app and the SDK call this when their screen pauses. */
    public void zoomIn() {
        tilesView.onPause();
    }

    /** The app and the SDK call this when their screen resumes. */
    public void zoomOut() {
        tilesView.onResume();
    }

    public void setRotationAngle(int degrees) {
        tilesView.setHeading(degrees);
    }

    /** The heading the markers' bearing arrow shows. */
    public void setBearing(float bearing) {
        tilesView.setOverlayAngle(bearing);
    }

    public void setTilt(float tilt) {
        tilesView.setTilt(tilt);
    }

    public GeoPoint2 fromScreen(PointF2 point) {
        return tilesView.screenToGeo(point);
    }

    public PointF2 toScreen(GeoPoint2 geo) {
        try {
            // Returns null when the projection throws a LoadException.
            return tilesView.projectToScreen(geo);
        } catch (LoadException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A world point at the given zoom, placed on the screen through the camera. */
    public PointF2 projectToScreen(Owner world, float zoom) throws LoadException {
        // Goes through geo coordinates so that the camera's rotation and tilt apply; a
        // LoadException is passed on.
        return tilesView.projectToScreen(GeoMath.toGeo(world, zoom));
    }

    /** A world point at the given zoom, placed on the flat (unrotated, untilted) map. */
    public PointF2 toScreenPoint(Owner world, float zoom) {
        return tilesView.worldToScreen(world, zoom);
    }

    public Rect getPaddingRect() {
        return tilesView.getPadding();
    }

    public void updateLayout() {
        refresh();
    }

    public void refresh() {
        // Mutators such as panBy, setZoom and the overlay methods end by calling this to request a
        // redraw.
        tilesView.requestRedraw();
    }

    public void enableZoomControl() {
        // Syncs the zoom buttons with the current rounded zoom.
        updateZoomButtons(getZoomLevel());
    }

    public void enableCompass() {
        // Sets the TilesView's rotateEnabled flag, which disableCompass clears.
        tilesView.rotateEnabled = true;
    }

    public void disableCompass() {
        tilesView.rotateEnabled = false;
    }

    public boolean isCompassEnabled() {
        return tilesView.rotateEnabled;
    }

    // ---- style ----

    public void setMapStyle(MapStyle style) {
        tilesView.setMapStyle(style);
    }

    /** The style Ca renders tiles with ("vector", "satellite" or a custom style). */
    public void setStyleName(String name) {
        // Tile caches are released after the type changes, so no tiles of the previous type are
        // reused.
        tilesView.setMapType(name);
        tilesView.releaseTileCaches();
        refresh();
    }

    public String getStyleUrl() {
        return tilesView.getMapType();
    }

    public void setMapType(MapLayout.MapType type, MapLayout.TileRenderer renderer) {
        tilesView.setIconStyle(type, renderer);
    }

    /** Shows or hides the TRAFFIC layers added through addLayer. */
    public void setTrafficEnabled(boolean enable) {
        // The flag is kept for TRAFFIC layers added later.
        trafficEnabled = enable;
        for (MapLayer layer : trafficLayers) {
            layer.setEnabled(enable);
        }
        refresh();
    }

    public Bitmap snapshot() {
        return tilesView.takeSnapshot();
    }

    /** The bitmap of the map once it has settled on the point is handed to the callback. */
    public void addMarker(GeoPoint2 geo, TilesView.BitmapCallback callback) {
        tilesView.requestSnapshot(geo, callback);
    }

    public BubbleOverlay getZoomBar() {
        return tilesView.getBubble();
    }

    // ---- layers, overlays and markers ----

    public void addLayer(MapLayer layer) {
        addLayer(Integer.MAX_VALUE, layer);
    }

    public void addLayer(int index, MapLayer layer) {
        // A TRAFFIC layer takes the current traffic flag before the TilesView gets it.
        if (layer.getProperty().type == MapLayer.LayerType.TRAFFIC) {
            layer.setEnabled(trafficEnabled);
            trafficLayers.add(layer);
        }
        tilesView.addLayer(index, layer);
    }

    public void removeLayer(MapLayer layer) {
        // A layer that is not in the traffic list leaves the list as it is.
        trafficLayers.remove(layer);
        tilesView.removeLayer(layer);
    }

    public void clearLayers() {
        trafficLayers.clear();
        tilesView.removeAllLayers();
    }

    private List<Overlay> overlayList(String name) {
        // On first use of a name an empty list is stored; the only caller holds the TilesView
        // lock.
        List<Overlay> list = tilesView.getOverlayMap().get(name);
        if (list == null) {
            list = new ArrayList<Overlay>();
            tilesView.getOverlayMap().put(name, list);
        }
        return list;
    }

    /** Overlays are kept under their own name. */
    public void addOverlay(Overlay overlay) throws LoadException {
        // A null overlay is rejected with a LoadException before anything changes.
        if (overlay == null) {
            throw new LoadException("no overlay");
        }
        addLayer(overlay.getName(), overlay, Integer.MAX_VALUE);
    }

    public void addLayer(String name, Overlay overlay, int index) {
        synchronized (tilesView.getLock()) {
            List<Overlay> list = overlayList(name);
            // The index is clamped to 0..size: with two overlays, index 5 appends at 2, -3 inserts
            // at 0, and Integer.MAX_VALUE appends.
            list.add(Math.max(0, Math.min(index, list.size())), overlay);
        }
        refresh();
    }

    public Overlay findOverlay(String name) {
        List<Overlay> list = tilesView.getOverlayLayers(name);
        // The first overlay under the name, or null.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public Overlay findGraphic(String name, String id) {
        List<Overlay> list = tilesView.getOverlayLayers(name);
        if (list != null) {
            for (Overlay overlay : list) {
                // Matches id against each overlay's own name; id must not be null.
                if (id.equals(overlay.getName())) {
                    return overlay;
                }
            }
        }
        return null;
    }

    /** Removes the overlays kept under this name. */
    public void setStyleUrl(String name) {
        synchronized (tilesView.getLock()) {
            // Drops the whole overlay list of the name under the lock.
            tilesView.getOverlayMap().remove(name);
        }
        refresh();
    }

    public CacheData getCacheData(String name) {
        return tilesView.findCacheData(name);
    }

    public void addCacheData(CacheData cacheData) {
        synchronized (tilesView.getLock()) {
            // Appended last, so getCurrentCacheData returns it until another one is added.
            tilesView.getOverlays().add(cacheData);
        }
        refresh();
    }

    /** The marker layer added last. */
    public CacheData getCurrentCacheData() {
        List<CacheData> list = tilesView.getOverlays();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public void setLayerVisible(String name, boolean visible) {
        CacheData cacheData = getCacheData(name);
        // A missing layer makes this a no-op apart from the redraw.
        for (int i = 0; cacheData != null && i < cacheData.size(); i++) {
            cacheData.getOverlay(i).setVisible(visible);
        }
        refresh();
    }

    /** Removes the marker layer and the overlays of this name. */
    public void removeLayer(String name) {
        synchronized (tilesView.getLock()) {
            // Both removals happen while the lock is held once, so no other holder of the lock
            // sees only one of them done.
            tilesView.getOverlays().remove(getCacheData(name));
            tilesView.getOverlayMap().remove(name);
        }
        refresh();
    }

    /** Removes every marker layer and overlay but the base markers and "my_location". */
    public void clear() {
        try {
            // A LoadException is printed and not passed on.
            tilesView.clearOverlays();
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }
}
