/*
 * Turns Graphic objects into map engine items and takes them back out again. drawGraphic chooses
 * the engine object from the pair of geometry type and symbol type. A point with a picture or text
 * symbol becomes a MapItem marker shown through MapOverlays, with this class as its item listener.
 * A line, polygon or circle becomes an overlay named graphicIdPrefix plus the graphic id, added to
 * the map view under the graphics layer's name. removeGraphic and clearGraphics search the
 * engine's cache data for markers and its overlay lists for shapes, and onItemEvent passes marker
 * events to the GraphicsLayer's click listener.
 */
package com.zaltetia.android.maps.v3.layers.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.pellatec.map.tile.CircleOverlay;
import com.b.a.tile.LineOverlay;
import com.b.a.tile.MapLayer;
import com.b.a.tile.Overlay;
import com.b.a.tile.PolylineLayer;
import com.b.a.tile.RenderItem;
import com.b.a.tile.TilesView;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.geometry.Coordinate;
import com.zaltetia.android.maps.v3.geometry.GeoCircle;
import com.zaltetia.android.maps.v3.geometry.GeoLineString;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.GeoPolygon;
import com.zaltetia.android.maps.v3.geometry.Geometry;
import com.zaltetia.android.maps.v3.graphics.Graphic;
import com.zaltetia.android.maps.v3.layers.GraphicsLayer;
import com.zaltetia.android.maps.v3.symbol.LineSymbol;
import com.zaltetia.android.maps.v3.symbol.PictureMarkerSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleFillSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleLineSymbol;
import com.zaltetia.android.maps.v3.symbol.Symbol;
import com.zaltetia.android.maps.v3.symbol.TextSymbol;
import com.pellatec.units.Distance;
import com.mapengine.core.error.LoadException;
import com.mirora.AnchoredBitmap;
import com.mirora.MapItem;
import com.mirora.MapLayout;
import com.mirora.MapOverlays;
import com.mirora.device.DisplayInfo;
import com.mirora.map.GeoPoint2;
import com.mirora.support.CacheData;
import com.mirora.support.ListenerRegistry;
import com.mirora.support.OverlayItem;
import com.mirora.support.XYInteger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GraphicsLayerInternal extends MapLayer implements MapItem.ItemListener {
    
    /**
     * Shape overlays are named with this prefix followed by the graphic id; removeGraphic builds
     * the same name again to find a shape with findGraphic.
     */
    static final String graphicIdPrefix = "graphic_";
    
    /**
     * Engine, owning layer and controller are set once in the constructor; getGraphicItems and
     * getGraphicObjects return null while mapEngine or graphicsLayer is null.
     */
    protected TilesView mapEngine = null;
    protected GraphicsLayer graphicsLayer = null;
    protected MapLayout mapController = null;
    
    /**
     * One paint is shared by every text symbol; drawGraphic resets its color, background color,
     * size and typeface each time before measuring and drawing, so no setting carries over between
     * graphics.
     */
    protected TextPaint textPaint = new TextPaint();
    
    public GraphicsLayerInternal(TilesView mapEngine, MapLayout mapController, GraphicsLayer graphicsLayer) {
        super(LayerProperty.of(LayerType.GRAPHICS));
        this.mapEngine = mapEngine;
        this.graphicsLayer = graphicsLayer;
        this.mapController = mapController;
    }
    
    /**
     * Only five pairs are drawn: point with PictureMarkerSymbol, point with TextSymbol, line
     * string with SimpleLineSymbol, polygon with SimpleFillSymbol and circle with
     * SimpleFillSymbol; any other pairing returns without adding anything. index is passed only
     * when a shape overlay is added, and point markers ignore it.
     */
    public void drawGraphic(Graphic graphic, int index) {
        try {
            Geometry g = graphic.getGeometry();
            Symbol symbol = graphic.getSymbol();
            if (g instanceof GeoPoint) {
                GeoPoint geoPoint = (GeoPoint)g;
                if (symbol instanceof PictureMarkerSymbol) {
                    PictureMarkerSymbol markerSymbol = (PictureMarkerSymbol)symbol;
                    float anchorU = markerSymbol.getAnchorU();
                    float anchorV = markerSymbol.getAnchorV();
                    Bitmap markerPicture = markerSymbol.getPicture().getBitmap();
                    // The anchor is the picture size scaled by the symbol's anchor fractions and
                    // truncated to int: a 40 x 60 picture with anchorU 0.5 and anchorV 1.0 anchors
                    // at pixel (20, 60).
                    AnchoredBitmap overlay = new AnchoredBitmap(markerPicture,
                            new XYInteger(markerPicture.getWidth(), markerPicture.getHeight()),
                            new XYInteger((int)(markerPicture.getWidth() * anchorU), (int)(markerPicture.getHeight() * anchorV)));
                    // The marker position is built from the point's y first, then its x.
                    MapItem mapItem = new MapItem(new com.mirora.GeoPoint2(geoPoint.getY(), geoPoint.getX()), overlay, overlay, graphic.getName());
                    mapItem.addItem(this);//添加点击事件
                    // onItemEvent hands this stored graphic to the click listener, and
                    // removeGraphic compares graphics against it to find the marker again.
                    mapItem.graphic = graphic;
                    // Markers are shown through MapOverlays rather than added with addLayer like
                    // the shapes, so removeGraphic cannot find them by id and searches for them by
                    // graphic instead.
                    MapOverlays.showOverlay(graphicsLayer.getNameInternal(), mapController, mapItem, 4);
                } else if (symbol instanceof TextSymbol) {
                    TextSymbol textSymbol = (TextSymbol)symbol;
                    float anchorU = textSymbol.getAnchorU();
                    float anchorV = textSymbol.getAnchorV();
                    textPaint.setColor(textSymbol.getColor());
                    textPaint.bgColor = textSymbol.getBgColor();
                    // Text size is scaled by the display's scaledDensity, so a size of 14 on a
                    // screen with scaledDensity 2.0 becomes 28 px.
                    textPaint.setTextSize(textSymbol.getSize() * DisplayInfo.displayMetrics.scaledDensity);
                    textPaint.setTypeface(textSymbol.getTypeface());

                    // Layout width is the text's own desired width, rounded up so the last glyph
                    // is not wrapped or clipped, and at least 1 px so an empty text still lays out.
                    StaticLayout staticLayout = new StaticLayout(textSymbol.getText(), textPaint, Math.max(1, (int)Math.ceil(StaticLayout.getDesiredWidth(textSymbol.getText(), textPaint))), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

                    // The bitmap exactly fits the laid-out text; the layout width is never zero,
                    // which createBitmap would not accept.
                    Bitmap markerPicture = Bitmap.createBitmap(staticLayout.getWidth(), staticLayout.getHeight(), Bitmap.Config.ARGB_8888);
                    // The laid-out text is drawn into the new bitmap, which then serves as the
                    // marker picture in the same way a PictureMarkerSymbol bitmap does.
                    Canvas canvas = new Canvas(markerPicture);
                    staticLayout.draw(canvas);
                    
                    AnchoredBitmap overlay = new AnchoredBitmap(markerPicture,
                            new XYInteger(markerPicture.getWidth(), markerPicture.getHeight()),
                            new XYInteger((int)(markerPicture.getWidth() * anchorU), (int)(markerPicture.getHeight() * anchorV)));
                    // Flags this bitmap as one created here; removeGraphic and clearGraphics
                    // recycle a marker's bitmap only when this flag is set, leaving picture-symbol
                    // bitmaps, which come from their symbol, untouched.
                    overlay.selected = true;
                    MapItem mapItem = new MapItem(new com.mirora.GeoPoint2(geoPoint.getY(), geoPoint.getX()), overlay, overlay, graphic.getName());
                    mapItem.addItem(this);//添加点击事件
                    mapItem.graphic = graphic;
                    MapOverlays.showOverlay(graphicsLayer.getNameInternal(), mapController, mapItem, 4);
                }
            } else if (g instanceof GeoLineString) {
                Coordinate[] coordinates = g.getCoordinates();
                // A line with null or zero coordinates is skipped, as is a polygon at the same
                // check below.
                if (coordinates != null && coordinates.length > 0) {
                    if (symbol instanceof SimpleLineSymbol) {
                        List<GeoPoint2> points = new ArrayList<GeoPoint2>();
                        for (Coordinate coordinate : coordinates) {
                            points.add(new GeoPoint2(coordinate.y, coordinate.x));
                        }
                        LineOverlay overlay = new LineOverlay(points, graphicIdPrefix+graphic.getId());
                        SimpleLineSymbol simpleLineSymbol = (SimpleLineSymbol)graphic.getSymbol();
                        overlay.setColor(simpleLineSymbol.getColor());
                        // The width is truncated to int and raised to at least 2 px: 1.5 becomes
                        // 2, and 3.7 becomes 3.
                        int width = (int)simpleLineSymbol.getWidth();
                        if (width < 2) {
                            width = 2;
                        }
                        overlay.lineWidth = width;
                        // The shape is added under the graphics layer's name at the caller's
                        // index.
                        mapController.getMapView().addLayer(graphicsLayer.getNameInternal(), overlay, index);
                    }
                }
            } else if (g instanceof GeoPolygon) {
                Coordinate[] coordinates = g.getCoordinates();
                if (coordinates != null && coordinates.length > 0) {
                    if (symbol instanceof SimpleFillSymbol) {
                        List<GeoPoint2> points = new ArrayList<GeoPoint2>();
                        for (Coordinate coordinate : coordinates) {
                            points.add(new GeoPoint2(coordinate.y, coordinate.x));
                        }
                        PolylineLayer overlay = new PolylineLayer(points, graphicIdPrefix+graphic.getId());
                        SimpleFillSymbol simpleFillSymbol = (SimpleFillSymbol)graphic.getSymbol();
                        overlay.setColor(simpleFillSymbol.getColor());
                        // The fill alpha is divided by 255 into a fraction, so 255 gives 1.0 and
                        // 128 about 0.5.
                        overlay.alpha = simpleFillSymbol.getAlpha() / 255.0f;
                        
                        LineSymbol lineSymbol = simpleFillSymbol.getOutline();
                        // Without an outline symbol lineWidth is left unchanged; with one, the
                        // width gets the same truncation and 2 px minimum as a line.
                        if (lineSymbol != null) {
                            int width = (int)lineSymbol.getWidth();
                            if (width < 2) {
                                width = 2;
                            }
                            overlay.lineWidth = width;
                        }
                        
                        mapController.getMapView().addLayer(graphicsLayer.getNameInternal(), overlay, index);
                    }
                }
            } else if (g instanceof GeoCircle) {
                if (symbol instanceof SimpleFillSymbol) {
                    GeoCircle geoCircle = (GeoCircle)g;
                    Coordinate coordinate = geoCircle.getCenter();
                    // The circle's radius is passed in meters.
                    Distance radius = new Distance(geoCircle.getRadius(), Distance.Unit.M);
                    CircleOverlay overlay = new CircleOverlay(new GeoPoint2(coordinate.y, coordinate.x), radius, graphicIdPrefix+graphic.getId());
                    SimpleFillSymbol simpleFillSymbol = (SimpleFillSymbol)symbol;
                    overlay.setColor(simpleFillSymbol.getColor());
                    overlay.setAlpha(simpleFillSymbol.getAlpha() / 255.0f);
                    mapController.getMapView().addLayer(graphicsLayer.getNameInternal(), overlay, index);
                }
            }
        } catch (LoadException e) {
            // Only LoadException is caught here, and it is printed only while MapViewHelper
            // debugging is on; any other exception reaches the caller.
            if (MapViewHelper.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the engine's cache data registered under this layer's name, or null when the engine
     * or owning layer was not given.
     */
    public CacheData getGraphicItems() {
        if (mapEngine != null && graphicsLayer != null) {
            return mapEngine.findCacheData(graphicsLayer.getNameInternal());
        }
        return null;
    }
    
    /**
     * Returns the engine's overlay list for this layer's name, or null when the engine or owning
     * layer was not given.
     */
    public List<Overlay> getGraphicObjects() {
        if (mapEngine != null && graphicsLayer != null) {
            return mapEngine.getOverlayLayers(graphicsLayer.getNameInternal());
        }
        return null;
    }

    /**
     * Point graphics are taken out of the engine's cache data; a line, polygon or circle is taken
     * out of the engine overlays with the graphic's id. Errors are ignored.
     */
    public void removeGraphic(Graphic graphic) {
        // A null graphic or a missing owning layer returns at once; any exception thrown inside,
        // including a failed cast of an item's tag, is dropped by the outer catch.
        try {
            if (graphic == null || graphicsLayer == null) {
                return;
            }
            // Shapes are looked up by the same prefixed id drawGraphic gave them; a match is
            // removed from the layer's overlay list while holding the engine lock, the same lock
            // the tile loaders take around their tile lookups.
            Overlay drawn = mapController.getMapView().findGraphic(graphicsLayer.getNameInternal(), graphicIdPrefix+graphic.getId());
            if (drawn != null) {
                synchronized (mapEngine.getLock()) {
                    mapEngine.getOverlayLayers(graphicsLayer.getNameInternal()).remove(drawn);
                }
            } else {
                // No shape matched, so the graphic is sought among markers: only the first cache
                // entry named after this layer is searched, and the inner loop stops at the first
                // item whose MapItem holds an equal graphic.
                List<CacheData> cacheDataList = mapEngine.getOverlays();
                if (cacheDataList != null) {
                    String layerName = graphicsLayer.getNameInternal();
                    for (CacheData cacheData : cacheDataList) {
                        if (cacheData.getLayerName().equals(layerName)) {
                            for (int i = 0; i < cacheData.size(); i++) {
                                if (graphic.equals(((MapItem)cacheData.getItem(i).getTag()).graphic)) {
                                    OverlayItem overlay = cacheData.findItem(i);
                                    if (overlay != null) {
                                        try {
                                           // Only a bitmap flagged as drawn here for a text symbol
                                           // is recycled; a failure while reading it is printed
                                           // under debugging, and the search still ends at the
                                           // break below.
                                           AnchoredBitmap anchoredBitmap = ((MapItem)overlay.getTag()).getStartPoint();
                                           if (anchoredBitmap.selected) {
                                               anchoredBitmap.getBitmap().recycle();
                                           }
                                        } catch (Exception e) {
                                            if (MapViewHelper.debugEnabled) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        } catch(Exception e) {
        }
    }
    
    /**
     * Takes the first cache entry named after this layer out of the engine's list, recycles the
     * bitmaps of its text markers, then drops the layer's whole shape list from the overlay map.
     * If the engine or owning layer is null, the NullPointerException is swallowed and nothing is
     * cleared.
     */
    public void clearGraphics() {
        try {
            String layerName = graphicsLayer.getNameInternal();
            List<CacheData> cacheDataList = mapEngine.getOverlays();
            if (cacheDataList != null) {
                // Walking from the end keeps remove(i) from shifting any entry that has not been
                // visited yet.
                for (int i = cacheDataList.size() - 1; i >= 0; i--) {
                    CacheData cacheData = cacheDataList.get(i);
                    if (cacheData.getLayerName().equals(layerName)) {
                        cacheData = cacheDataList.remove(i);
                        if (cacheData != null) {
                            OverlayItem overlay = null;
                            for (int j = 0; j < cacheData.size(); j++) {
                                overlay = cacheData.getItem(j);
                                if (overlay != null) {
                                    try {
                                       AnchoredBitmap anchoredBitmap = ((MapItem)overlay.getTag()).getStartPoint();
                                       // As in removeGraphic, only bitmaps this class drew for
                                       // text symbols are recycled.
                                       if (anchoredBitmap.selected) {
                                           anchoredBitmap.getBitmap().recycle();
                                       }
                                    } catch (Exception e) {
                                        if (MapViewHelper.debugEnabled) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        // The scan stops at the first matching entry; any later entry with the
                        // same layer name stays in the list.
                        break;
                    }
                }
            }
            // Removing the map key discards every shape overlay of this layer at once instead of
            // one by one.
            Map<String, List<Overlay>> layers = mapEngine.getOverlayMap();
            if (layers != null && layers.containsKey(layerName)) {
                layers.remove(layerName);
            }
        } catch (Exception e) {
            
        }
    }

    /**
     * Receives events from markers registered with addItem(this); events that are not
     * OverlayItems, a missing listener or a null tag are ignored, and otherwise the listener gets
     * the graphic stored by drawGraphic.
     */
    @Override
    public void onItemEvent(ListenerRegistry item) {
        if (graphicsLayer != null) {
            GraphicsLayer.OnGraphicClickListener mOnGraphicClickListener = graphicsLayer.getOnGraphicClickListener();
            if (mOnGraphicClickListener != null && item instanceof OverlayItem) {
                MapItem mapItem = (MapItem)((OverlayItem)item).getTag();
                if (mapItem != null) {
                    mOnGraphicClickListener.onGraphicClicked(mapItem.graphic);
                }
            }
        }
    }

    /**
     * Each render task made for this layer carries the GraphicsLayer's ID in task.layer;
     * graphicsLayer must be set before this is called.
     */
    @Override
    public RenderItem newTask() {
        RenderItem task = super.newTask();
        task.layer = graphicsLayer.getID();
        return task;
    }
}
