/*
 * Hosts a map inside a RelativeLayout: init creates a MapView2 that fills the layout and stacks
 * the view's own ZoomControl over it at the bottom right, and nearly every public method then
 * forwards to that MapView2. Points go in through GeoPoint2.toMapPoint and come back copied into
 * new GeoPoint2 objects. Event listeners are attached through EventBinder under one MapEvent key
 * each and detached per key with removeListeners; a LoadException is printed rather than rethrown.
 * The layout also keeps its own record of the chosen MapType and of the extra bottom padding for
 * the zoom control.
 */
package com.mirora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.mapengine.MapConstants;
import com.mapengine.core.error.LoadException;
import com.mapengine.core.event.EventBinder;
import com.pellatec.tiles.GeoMath;
import com.pellatec.map.tile.CircleOverlay;
import com.b.a.tile.LineOverlay;
import com.b.a.tile.MapLayer;
import com.b.a.tile.Overlay;
import com.b.a.tile.PolylineLayer;
import com.b.a.tile.TilesView;
import com.mirora.device.DisplayInfo;
import com.mirora.map.CityDatabase;
import com.mirora.map.MapView2;
import com.mirora.map.MapView2.MapEvent;
import com.mirora.support.ListenerRegistry;
import com.mirora.ui.ZoomControl;
import com.mirora.util.DistanceFormat;

import java.util.ArrayList;
import java.util.Iterator;

public class MapLayout extends RelativeLayout {

    /**
     * Created in init, which both constructors call, so it is set before any other method runs; it
     * is protected so subclasses can reach the view directly.
     */
    protected MapView2 mapView;
    /**
     * Taken from mapView rather than built here, then added as the second child so it draws above
     * the map; setZoomVisibility, applyBottomPadding and the zoom styling setters dereference it
     * without a null check.
     */
    private ZoomControl zoomControl;

    /**
     * Same values as the platform's LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT (-2).
     */
    private static final int FILL_PARENT = -1;
    private static final int WRAP_CONTENT = -2;

    /**
     * Last type applied through setMapType or setCustomStyle, starting at STREET; setMapType
     * compares against it to skip repeated requests, while setMapTypeWithRenderer leaves it
     * untouched.
     */
    private MapType mapType;

    /**
     * Each listener interface here narrows a MapView2 callback type so it fits the matching add
     * method further down, which binds it to one MapEvent.
     */
    public static interface OverlayRotateListener extends MapView2.RotateCallback {
        public abstract void onRotate(ListenerRegistry arg0, float arg1);
    }

    public static interface OverlayScaleListener extends MapView2.ScaleCallback {
        public abstract void onScale(ListenerRegistry arg0, float arg1);
    }

    public static interface OverlayTapListener extends MapView2.TapCallback {
        public abstract void onTap(ListenerRegistry arg0, GeoPoint2 arg1);
    }

    public static interface OverlayDragListener extends MapView2.DragCallback {
        public abstract void onDrag(ListenerRegistry arg0, float arg1);
    }

    public static interface OverlayChangeListener extends MapView2.ChangeCallback {
        public abstract void onChange(int arg0);
    }

    public static interface OverlayTouchListener extends MapView2.TouchCallback {
        public abstract void onTouch(ListenerRegistry arg0, GeoPoint2 arg1);
    }

    public static interface OverlayLongClickListener extends MapView2.LongClickCallback {
        public abstract void onLongClick(ListenerRegistry arg0, GeoPoint2 arg1);
    }

    public static interface OverlayClickListener extends MapView2.ClickCallback {
        public abstract void onClick(ListenerRegistry arg0, GeoPoint2 arg1);
    }

    public static interface OverlayMoveListener extends MapView2.MoveCallback {
        public abstract void onMove(ListenerRegistry arg0, GeoPoint2 arg1, String arg2, GeoPoint2 arg3);
    }

    public static interface MapLoadedListener extends MapView2.LoadedCallback {
        public abstract void onLoaded();
    }

    public static interface MapZoomListener extends MapView2.ZoomCallback {
        @Override
        public abstract void onZoom(MapView2 arg0, float arg1);
    }

    public static interface MapRotationListener extends MapView2.RotationCallback {
        @Override
        public abstract void onRotation(MapView2 arg0, int arg1);
    }

    /**
     * setMapType turns HYBRID, SATELLITE and STREET into the same-named MapView2 styles, while
     * CUSTOM and THEME both select the CUSTOM style.
     */
    public static enum MapType {
        STREET,
        SATELLITE,
        HYBRID,
        CUSTOM,
        THEME;
    }

    /**
     * Supplied together with a MapType to setMapTypeWithRenderer, which hands both to MapView2.
     */
    public static interface TileRenderer {
        void onTileData(byte[] arg1, int arg2, int arg3, int arg4);

        boolean isCacheable();

        void release();

        Bitmap getTile(int arg1, int arg2, int arg3);
    }

    public static interface AnimationListener {
        void onAnimationDone(MapView2 mapView, GeoPoint2 center);
    }

    public static interface CoordinateConverter {
        GeoPoint2 convert(GeoPoint2 point);
    }

    // Converts a point to geographic coordinates; null is passed through unchanged.
    public static CoordinateConverter DEFAULT_CONVERTER = new CoordinateConverter() {

        @Override
        public GeoPoint2 convert(GeoPoint2 coordinateData) {
            GeoPoint2 result;
            if(coordinateData != null) {
                // Goes through the CityDatabase singleton, the same converter MapSdk.toGeo uses,
                // and copies the result's latitude and longitude into this package's point type.
                com.mirora.map.GeoPoint2 current = CityDatabase.getInstance().convertToGeo(coordinateData.toMapPoint());
                result = new GeoPoint2(current.latitude, current.longitude);
            }
            else {
                result = coordinateData;
            }
            return result;
        }
    };


    /**
     * Extra bottom inset for the zoom control, added to the bottom of the map view's padding
     * rectangle by applyBottomPadding. init stores 6 here while padding the control by 6 dp
     * converted with dpToPx; the stored number takes effect only when setBottomPadding or
     * refreshPadding runs.
     */
    private int bottomPadding;


    public MapLayout(Context context) {
        super(context);
        init(context);
    }

    public MapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The map view is added first, so the zoom control, which can only be fetched once the map
     * view exists, is added on top of it. The control is then pinned to the parent's bottom-right
     * corner and given equal padding on all four sides.
     */
    protected void init(Context context) {
        this.mapView = new MapView2(context);
        LayoutParams layout = new LayoutParams(FILL_PARENT, FILL_PARENT);
        this.mapView.setLayoutParams(layout);
        this.addView(mapView);

        this.zoomControl = mapView.getZoomControl();
        LayoutParams zoomLayout = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        zoomLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoomLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        zoomControl.setLayoutParams(zoomLayout);
        bottomPadding = 6;
        zoomControl.setPadding(DistanceFormat.dpToPx(context, 6.0f), DistanceFormat.dpToPx(context, 6.0f),
            DistanceFormat.dpToPx(context, 6.0f), DistanceFormat.dpToPx(context, 6.0f));
        this.addView(zoomControl);

        this.mapType = MapType.STREET;
    }

    /**
     * Puts the listener on the zoom-out button only, and does nothing if the zoom control is null.
     */
    protected void setZoomClickListener(View.OnClickListener clickListener) {
        if (zoomControl != null) {
            zoomControl.setZoomOutOnClickListener(clickListener);
        }
    }

    /**
     * Installs the given listener on the zoom-in button, with the same null guard as the method
     * above; it removes no listener.
     */
    protected void clearZoomClickListener(View.OnClickListener clickListener) {
        if (zoomControl != null) {
            zoomControl.setZoomInOnClickListener(clickListener);
        }
    }

    public MapView2 getMapView() {
        return this.mapView;
    }

    /**
     * Returns null when the city id is unknown or the city has no location; otherwise it returns a
     * fresh copy of the location's latitude and longitude.
     */
    public GeoPoint2 getPoiLocation(int cityId) {
        City city = CityDatabase.getCity(cityId);
        if (city == null) {
            return null;
        }
        if (city.getLocation() == null) {
            return null;
        }
        return new GeoPoint2(city.getLocation().latitude, city.getLocation().longitude);
    }

    public int getZoomLevel() {
        return mapView.getZoomLevel();
    }

    public void setZoomVisibility(int visibility) {
        zoomControl.setVisibility(visibility);
    }

    public int getZoomVisibility() {
        return zoomControl.getVisibility();
    }

    public void resetView() {
        this.mapView.reset();
    }

    /**
     * A null point throws NullPointerException here and in the other methods that call toMapPoint
     * without a check; setCenterPoint is the one that ignores null.
     */
    public void centerOn(GeoPoint2 geoPoint) {
        this.mapView.centerOn(geoPoint.toMapPoint());
    }

    public void stopAnimation() {
        this.mapView.stopAnimation();
    }

    public void panTo(GeoPoint2 geoPoint) {
        this.mapView.panTo(geoPoint.toMapPoint());
    }

    public int getBottomPadding() {
        return this.bottomPadding;
    }

    public void setBottomPadding(int padding) {
        this.bottomPadding = padding;
        this.applyBottomPadding(padding);
    }

    /**
     * updateLayout runs first so that getPaddingRect reflects the current layout before the stored
     * bottom padding is reapplied.
     */
    public void refreshPadding() {
        this.mapView.updateLayout();
        this.applyBottomPadding(bottomPadding);
    }

    /**
     * Keeps the control's left, top and right padding and sets its bottom to the map padding
     * bottom plus the given value; for example, a padding rectangle bottom of 40 and a value of 6
     * give 46 pixels.
     */
    private void applyBottomPadding(int padding) {
        Rect rect = this.mapView.getPaddingRect();
        this.zoomControl.setPadding(this.zoomControl.getPaddingLeft(), this.zoomControl.getPaddingTop(),
            this.zoomControl.getPaddingRight(), rect.bottom + padding);
    }

    public void setBearing(float bearing) {
        this.mapView.setBearing(bearing);
    }

    public void setTilt(float tilt) {
        this.mapView.setTilt(tilt);
    }

    public void setZoom(float scale) {
        this.mapView.setZoom(scale);
    }

    public void setCenterPoint(GeoPoint2 point) {
        if (point != null) {
            this.mapView.setCenter(point.toMapPoint());
        }
    }

    /**
     * Converts a screen pixel position to a map point and copies it into a new GeoPoint2;
     * toScreenPoint goes the other way.
     */
    public GeoPoint2 fromScreenPoint(PointF2 point) {
        com.mirora.map.GeoPoint2 geo = this.mapView.fromScreen(point);
        return new GeoPoint2(geo.latitude, geo.longitude);
    }

    public PointF2 toScreenPoint(GeoPoint2 point) {
        com.mirora.map.GeoPoint2 geoPoint = point.toMapPoint();
        return this.mapView.toScreen(geoPoint);
    }

    public void setZoomAt(GeoPoint2 point, float zoom) {
        mapView.setZoomAt(point.toMapPoint(), zoom);
    }

    public void refresh() {
        mapView.refresh();
    }

    public float getScale() {
        return mapView.getScale();
    }
    
    /**
     * Converts each input point, then asks GeoMath for the nearest index using the full display
     * size from DisplayInfo and the map view's padding rectangle. A null target is passed on as
     * null, and the method returns -1 when GeoMath throws LoadException.
     */
    public int indexOfNearest(ArrayList<GeoPoint2> points, GeoPoint2 target) {
        try {
            int screenWidth = DisplayInfo.displayMetrics.widthPixels;
            int screenHeight = DisplayInfo.displayMetrics.heightPixels;
            final Rect padding = mapView.getPaddingRect();
            final ArrayList<com.mirora.map.GeoPoint2> innerPoints = new ArrayList<com.mirora.map.GeoPoint2>();

            int len = points.size();
            for(int i = 0; i < len; ++i) {
                innerPoints.add(points.get(i).toMapPoint());
            }
            if(target != null) {
                return GeoMath.indexOfNearest(screenWidth, screenHeight, padding, innerPoints, target.toMapPoint());
            }
            else{
                return GeoMath.indexOfNearest(screenWidth, screenHeight, padding, innerPoints, null);
            }
        } catch(LoadException e){
            e.printStackTrace();
        }
        return -1;
    }

    public GeoPoint2 getCenter() {
        com.mirora.map.GeoPoint2 center = mapView.getCenter();
        return new GeoPoint2(center.latitude, center.longitude);
    }

    public void jumpTo(GeoPoint2 point) {
        // Passes -1 as the duration and no listener, whereas the two animateTo variants below pass
        // a duration supplied by the caller.
        this.mapView.animateTo(point.toMapPoint(), -1, null);
    }

    public void animateToWithDuration(GeoPoint2 point, long duration) {
        this.mapView.animateTo(point.toMapPoint(), duration, null);
    }

    public void animateToWithListener(GeoPoint2 point, long duration, OverlayClickListener listener) {
        this.mapView.animateTo(point.toMapPoint(), duration, listener);
    }

    public void scrollBy(float dx, float dy) {
        this.mapView.moveBy(dx, dy);
    }

    public void zoomIn() {
        this.mapView.zoomIn();
    }
    
    public void zoomOut() {
        this.mapView.zoomOut();
    }
    
    public Rect getViewport() {
        return mapView.getPaddingRect();
    }
    
    public void setRotation(int degree) {
        mapView.setRotationAngle(degree);
    }
    
    public void setScale(float scale) {
        mapView.setScale(scale);
    }

    /**
     * Unwraps the item and casts it to the engine type matching the wrapper class:
     * TileListRequestAlt to LineOverlay, TileListRequest to PolylineLayer and MapCircle to
     * CircleOverlay. Any other MapOverlay subclass is ignored without notice, and a LoadException
     * is only printed.
     */
    public void addOverlay(MapOverlay mapOverlay) {
        if (mapOverlay instanceof TileListRequestAlt) {
            try {
                this.mapView.addOverlay((LineOverlay) mapOverlay.getItem());
            } catch (LoadException e) {
                e.printStackTrace();
            }
        } else if (mapOverlay instanceof TileListRequest) {
            try {
                this.mapView.addOverlay((PolylineLayer) mapOverlay.getItem());
            } catch (LoadException e) {
                e.printStackTrace();
            }
        } else if (mapOverlay instanceof MapCircle) {
            try {
                this.mapView.addOverlay((CircleOverlay) mapOverlay.getItem());
            } catch (LoadException e) {
                e.printStackTrace();
            }
        }
    }

    public void addGraphicOverlay(GraphicOverlay graphicOverlay) {
        try {
            this.mapView.addOverlay(graphicOverlay);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void setStyleUrl(String styleUrl) {
        mapView.setStyleUrl(styleUrl);
    }

    /**
     * Reverses the mapping in addOverlay and builds a new wrapper around the found engine overlay
     * on every call, so two lookups of one key return distinct wrapper objects. Returns null for
     * an unknown key or for an overlay of another type, such as a GraphicOverlay, which
     * getMarkerOverlay returns instead.
     */
    public MapOverlay getOverlay(String key) {
        Overlay mapOverlay = this.mapView.findOverlay(key);
        if (mapOverlay == null) {
            return null;
        }
        if (mapOverlay instanceof LineOverlay) {
            LineOverlay org = (LineOverlay) mapOverlay;
            return new TileListRequestAlt(org);
        }
        if (mapOverlay instanceof CircleOverlay) {
            CircleOverlay org = (CircleOverlay) mapOverlay;
            return new MapCircle(org);
        }
        if (mapOverlay instanceof PolylineLayer) {
            return new TileListRequest((PolylineLayer) mapOverlay);
        }
        return null;
    }

    /**
     * Returns the stored overlay itself, not a wrapper, and only when it is a GraphicOverlay.
     */
    public GraphicOverlay getMarkerOverlay(String key) {
        Overlay mapOverlay = this.mapView.findOverlay(key);
        if (mapOverlay == null) {
            return null;
        }
        if (mapOverlay instanceof GraphicOverlay) {
            GraphicOverlay orgOverlay = (GraphicOverlay) mapOverlay;
            return orgOverlay;
        }
        return null;
    }

    /**
     * Starts one download for each region id that CityDatabase lists for the city code, each
     * reporting to the same listener; an empty region list starts none.
     */
    public void loadPoiOverlays(Context ctx, String cityCode, MapDataDownloader.DownloadListener listener) {
        ArrayList<Integer> areas = new ArrayList<Integer>();
        Iterator<Integer> iterator = CityDatabase.getRegionIds(cityCode).iterator();
        while (iterator.hasNext()) {
            int region_id = iterator.next();
            MapDataDownloader.downloadRegion(ctx, region_id, listener);
        }
    }

    /**
     * Every add method below follows this pattern: bind the listener to one MapEvent on the map
     * view and print any LoadException, so a failed bind leaves no trace beyond the stack trace.
     */
    public void addLoadedListener(MapLoadedListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.MAP_LOADED, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void removeLoadedListeners() {
        this.mapView.removeListeners(MapEvent.MAP_LOADED);
    }

    public void addTapListener(OverlayTapListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.TAP, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the same listener type as addTapListener but binds it to the long-tap event.
     */
    public void addLongTapListener(OverlayTapListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.LONG_TAP, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void addDoubleTapListener(OverlayTapListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.DOUBLE_TAP, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all three tap events at once, so listeners added by addTapListener,
     * addLongTapListener and addDoubleTapListener are removed together.
     */
    public void removeTapListeners() {
        this.mapView.removeListeners(MapEvent.TAP);
        this.mapView.removeListeners(MapEvent.LONG_TAP);
        this.mapView.removeListeners(MapEvent.DOUBLE_TAP);
    }

    public void addChangeListener(OverlayChangeListener listener) {
        try {
        	EventBinder.bind(this.mapView, MapEvent.CHANGE, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void removeOverlayChangeListeners() {
        this.mapView.removeListeners(MapEvent.CHANGE);
    }

    public void addTouchListener(OverlayTouchListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.TOUCH, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void removeTouchListeners() {
        this.mapView.removeListeners(MapEvent.TOUCH);
    }

    public void addRotateListener(OverlayRotateListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.ROTATE, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void removeRotateListeners() {
        this.mapView.removeListeners(MapEvent.ROTATE);
    }

    public void addDragListener(OverlayDragListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.DRAG, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void removeDragListeners() {
        this.mapView.removeListeners(MapEvent.DRAG);
    }

    public void addMoveListener(OverlayMoveListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.MOVE, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void removeMoveListeners() {
        this.mapView.removeListeners(MapEvent.MOVE);
    }

    public void addLongClickListener(OverlayLongClickListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.LONG_CLICK, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void removeLongClickListeners() {
        this.mapView.removeListeners(MapEvent.LONG_CLICK);
    }

    public void addScaleListener(OverlayScaleListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.SCALE, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void removeScaleListeners() {
        this.mapView.removeListeners(MapEvent.SCALE);
    }

    public void addClickListener(OverlayClickListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.CLICK, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds to the CLICK_ONCE event, which is kept apart from CLICK; removeClickListeners clears
     * both.
     */
    public void addClickListenerOnce(OverlayClickListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.CLICK_ONCE, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void removeClickListeners() {
        this.mapView.removeListeners(MapEvent.CLICK);
        this.mapView.removeListeners(MapEvent.CLICK_ONCE);
    }

    public void addRotationListener(MapRotationListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.ROTATION, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void removeRotationListeners() {
        this.mapView.removeListeners(MapEvent.ROTATION);
    }

    public void addZoomListener(MapZoomListener listener) {
        try {
            EventBinder.bind(this.mapView, MapEvent.ZOOM, listener);
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    public void removeZoomListeners() {
        this.mapView.removeListeners(MapEvent.ZOOM);
    }

    /**
     * Returns early when the type is unchanged, so a repeat call does not reapply the style. Only
     * STREET also sets the style name, to "vector"; CUSTOM and THEME select the custom style
     * without a name, which setCustomStyle supplies.
     */
    public void setMapType(MapType type) {
        if(mapType.equals(type)) {
            return;
        }

        if(MapType.HYBRID.equals(type)) {
            mapView.setMapStyle(MapView2.MapStyle.HYBRID);
        }else if(MapType.SATELLITE.equals(type)) {
            mapView.setMapStyle(MapView2.MapStyle.SATELLITE);
        }else if(MapType.STREET.equals(type)) {
            mapView.setMapStyle(MapView2.MapStyle.STREET);
            mapView.setStyleName("vector");
        }else {
            mapView.setMapStyle(MapView2.MapStyle.CUSTOM);
        }
        mapType = type;
    }

    /**
     * Always reapplies, without the equality check in setMapType, so one custom style can replace
     * another while the type is already CUSTOM.
     */
    public void setCustomStyle(String mapStyle_path) {
        mapType = MapType.CUSTOM;
        mapView.setMapStyle(MapView2.MapStyle.CUSTOM);
        mapView.setStyleName(mapStyle_path);
    }

    public MapType getMapType() {
        return mapType;
    }

    public String getStyleUrl() {
        return mapView.getStyleUrl();
    }

    /**
     * Projects the point at the current scale and tests it against the display area shrunk by the
     * padding rectangle, with inclusive bounds. For a display 1080 pixels wide with a left inset
     * of 0 and a right inset of 100, x must lie between 0 and 980. Returns false when projection
     * throws LoadException.
     */
    public boolean isVisibleOnScreen(GeoPoint2 point) {
        com.mirora.map.GeoPoint2 target = point.toMapPoint();
        boolean visible = false;
        try{
            float scale = mapView.getScale();
            PointF2 pointf = mapView.projectToScreen(GeoMath.project(target, scale), scale);
            final Rect rect = mapView.getPaddingRect();
            final DisplayMetrics dm = DisplayInfo.displayMetrics;
            visible = pointf.x >= rect.left && pointf.x <= (dm.widthPixels - rect.right) && pointf.y >= rect.top && pointf.y <= (dm.heightPixels - rect.bottom);
        } catch(LoadException e){}
        return visible;
    }

    public String getLabel(GeoPoint2 point) {
        // Rounds the current scale to the nearest integer for the place-name lookup, so 14.6
        // queries level 15; getLabelAtZoom takes the level directly.
        int scale = Math.round(this.getScale());
        return CityDatabase.getInstance().getPlaceName(point.toMapPoint(), scale);
    }

    public String getLabelAtZoom(GeoPoint2 latlng, int zoomLevel) {
        return CityDatabase.getInstance().getPlaceName(latlng.toMapPoint(), zoomLevel);
    }

    public void setTrafficEnabled(boolean enable) {
        mapView.setTrafficEnabled(enable);
    }

    /**
     * Sets the background resource of the zoom-in button.
     */
    public void setZoomPaddingTop(int resid) {
        zoomControl.setZoomInBackground(resid);
    }

    /**
     * Sets the background resource of the zoom-out button.
     */
    public void setZoomPaddingBottom(int resid) {
        zoomControl.setZoomOutBackground(resid);
    }

    /**
     * Forwards both values, in this order, to the zoom-in button's drawables.
     */
    public void setZoomPadding(int top, int bottom) {
        zoomControl.setZoomInDrawables(top, bottom);
    }

    /**
     * Forwards both values, in this order, to the zoom-out button's drawables.
     */
    public void setZoomMargins(int bottom, int top) {
        zoomControl.setZoomOutDrawables(bottom, top);
    }
    
    /**
     * Reads the global MapConstants value, which MapSdk.setZoomRange and MapSdk.applyConfig can
     * change, rather than a limit held by this view.
     */
    public int getMaxZoom() {
        return MapConstants.MAX_ZOOM;
    }

    /**
     * Leaves the mapType field unchanged, so getMapType does not show a type set here.
     */
    public void setMapTypeWithRenderer(MapType type, TileRenderer tileRenderer) {
        mapView.setMapType(type, tileRenderer);
    }

    public float getMinScale() {
        return mapView.getMinScale();
    }
    
    public float getMaxScale() {
        return mapView.getMaxScale();
    }

    public void addMarker(GeoPoint2 geoPoint, final TilesView.BitmapCallback callback) {
        mapView.addMarker(geoPoint.toMapPoint(), callback);
    }

    public Bitmap snapshot() {
        return mapView.snapshot();
    }

    public void enableCompass() {
        mapView.enableCompass();
    }

    public void disableCompass() {
        mapView.disableCompass();
    }

    public boolean isCompassEnabled() {
        return mapView.isCompassEnabled();
    }

    public void enableZoomControl() {
        mapView.enableZoomControl();
    }

    public BubbleOverlay getZoomBar() {
        return mapView.getZoomBar();
    }

    /**
     * The layer methods below forward directly to the map view's layer list; addItemAt passes the
     * index on as given.
     */
    public void addItem(MapLayer layer) {
        mapView.addLayer(layer);
    }

    public void addItemAt(int i, MapLayer layer) {
        mapView.addLayer(i, layer);
    }

    public void removeItem(MapLayer layer) {
        mapView.removeLayer(layer);
    }

    public void clearItems() {
        mapView.clearLayers();
    }
}
