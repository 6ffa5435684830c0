/*
 * Static helpers that drive the map view held by a MapLayout. Each layer is a CacheData found by a
 * string tag and holds OverlayItems. Each overlay's tag points back to the MapItem it was built
 * from, while the MapItem's cache field points forward to the overlay. showOverlay and
 * showItemList build these overlays, register each MapItem's listeners for SELECT and install the
 * layer, then optionally recenter, zoom or pan. The query and selection helpers read or change an
 * installed layer. showItemList marks multi-item layers with pendingFit, which refreshMap consumes
 * once.
 */
package com.mirora;

import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.mapengine.core.error.LoadException;
import com.mapkit.engine.event.EventListener;
import com.mapkit.engine.event.EventType;
import com.b.a.tile.DualLayer;
import com.b.a.tile.MapCamera2;
import com.pellatec.tiles.GeoMath;
import com.mirora.device.DisplayInfo;
import com.mirora.map.MapView2;
import com.mirora.support.CacheData;
import com.mirora.support.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图覆盖物工具类
 * 提供便捷的图层显示、隐藏、定位方法
 */
public class MapOverlays {

    /**
     * Flags are tested with (flags & FLAG) > 0, so they can be ORed together; when showOverlay
     * gets both FLAG_MOVE_TO and FLAG_FIT_SCREEN, only the move happens.
     */
    public static final int FLAG_MOVE_TO  = 0x1;
    protected static final int FLAG_FIT_SCREEN = 0x2;
    public static final int FLAG_REUSE = 0x4;

    /**
     * 获取图层覆盖物数量
     */
    public static int getItemCount(MapLayout mapLayout, String layerTag) {
        // -1 marks a missing layer or a null layout, distinct from the 0 of an existing empty
        // layer.
        if (!hasLayer(mapLayout, layerTag)) return -1;
        return mapLayout.mapView.getCacheData(layerTag).size();

    }

    /**
     * 检查图层是否存在
     */
    public static boolean hasLayer(MapLayout mapLayout, String layerTag) {
        // A layer counts as present only while the view returns non-null cache data for the tag;
        // the helpers below check this before dereferencing the layer.
        return mapLayout != null && mapLayout.mapView.getCacheData(layerTag) != null;
    }

    /**
     * 获取图层中第一个覆盖物
     */
    public static MapItem getFirstItem(MapLayout mapLayout, String layerTag) {
        if (!hasLayer(mapLayout, layerTag)) return null;
        OverlayItem item = mapLayout.mapView.getCacheData(layerTag).getFirstOverlay();
        // An overlay whose tag is not a MapItem is reported as null, the same as a missing
        // overlay.
        return (item != null && item.getTag() != null && item.getTag() instanceof MapItem) ? (MapItem) item.getTag() : null;
    }

    /**
     * 获取选中覆盖物的索引
     */
    public static int getSelectedIndex(MapLayout mapLayout, String layerTag) {
        return hasLayer(mapLayout, layerTag) ? mapLayout.mapView.getCacheData(layerTag).getSelectedIndex() : -1;
    }

    /**
     * 显示图层
     */
    public static void showLayer(MapLayout mapLayout, String layerTag){
        if (!hasLayer(mapLayout, layerTag)) return;
        mapLayout.mapView.setLayerVisible(layerTag, true);
    }

    /**
     * 获取指定索引的覆盖物
     */
    public static MapItem getItemAt(MapLayout mapLayout, String layerTag, int index) {
        if (!hasLayer(mapLayout, layerTag)) return null;
        OverlayItem item = mapLayout.mapView.getCacheData(layerTag).getOverlay(index);
        return (item != null && item.getTag() != null && item.getTag() instanceof MapItem) ? (MapItem) item.getTag() : null;
    }

    /**
     * 附加覆盖物到图层
     */
    public static void attachOverlay(MapLayout mapLayout, String layerTag, MapItem item) {
        // item.cache is set only by showOverlay or showItemList, so the item must have been shown
        // through one of them first; otherwise the call does nothing.
        if(item.cache == null) return;
        if (!hasLayer(mapLayout, layerTag)) return;

        mapLayout.mapView.getCacheData(layerTag).setCurrentOverlay(item.cache);
    }

    /**
     * 设置选中索引
     */
    public static void setSelectedIndex(MapLayout mapLayout, String layerTag, int index) {
        if (!hasLayer(mapLayout, layerTag)) return;
        mapLayout.mapView.getCacheData(layerTag).setSelectedIndex(index);
    }

    /**
     * 清除选中状态
     */
    public static void clearSelection(MapLayout mapLayout, String layerTag) {
        // -1 matches no list position, just as showItemList selects nothing when its selectedIndex
        // is -1.
        setSelectedIndex(mapLayout, layerTag, -1);
    }

    /**
     * 移动到图层中第一个覆盖物
     */
    public static void moveToItem(MapLayout mapLayout, String layerTag) {
        if (!hasLayer(mapLayout, layerTag)) return;

        MapItem item = getFirstItem(mapLayout, layerTag);
        if (item != null) {
            // Passes the item's own GeoPoint2 to the layout's jumpTo, not the converted map point.
            mapLayout.jumpTo(item.getPosition());
        }
    }

    /**
     * 显示图层（直接传入 LayerTag）
     * 注意：LayerTag 是 String 类型
     */
    public static void showOverlay(String layerTag, final MapLayout mapLayout, final MapItem mapItem, int flags) {
        if(null == mapLayout) {
            return;
        }
        final MapView2 mapView = mapLayout.mapView;
        if (null == mapView) {
            return;
        }

        try {
            final CacheData cacheData = mapView.getCacheData(layerTag);
            final OverlayItem overlayItem;
            // The layer tagged MAP_KEY gets a map-anchored DualLayer, which receives the start and
            // end bitmaps twice; every other layer gets a screen-anchored OverlayItem.
            if (CacheData.MAP_KEY.equals(layerTag)) {
                overlayItem = new DualLayer(
                        mapItem.getPosition().toMapPoint(),
                        mapItem.getStartPoint(),
                        mapItem.getEndPoint(),
                        mapItem.getStartPoint(),
                        mapItem.getEndPoint(),
                        mapItem.getTitle(),
                        new MapCamera2(MapCamera2.CameraMode.MAP, MapCamera2.AnchorMode.MAP));
            } else {
                overlayItem = new OverlayItem(
                        mapItem.getPosition().toMapPoint(),
                        mapItem.getStartPoint(),
                        mapItem.getEndPoint(),
                        mapItem.getTitle(),
                        new MapCamera2(MapCamera2.CameraMode.SCREEN, MapCamera2.AnchorMode.SCREEN));
            }
            ArrayList<EventListener> items = mapItem.getItems();
            if (items != null ) {
                for (final EventListener item : items) {
                    overlayItem.addListener(EventType.SELECT, item);
                }
            }
            // Both links are set before the overlay is stored, so attachOverlay and the getters
            // can navigate in either direction as soon as the layer exists.
            mapItem.cache = overlayItem;
            overlayItem.setTag(mapItem);

            // 新图层
            if (null == cacheData) {
                // A brand-new layer only receives the overlay; unlike the two branches below, the
                // overlay is not made current.
                CacheData newCacheData = new CacheData(layerTag);
                newCacheData.addOverlay(overlayItem);
                mapView.addCacheData(newCacheData);
            } else {
                
                // Without FLAG_REUSE the layer is emptied, so earlier overlays are dropped while
                // the layer and its tag remain.
                if ((flags & FLAG_REUSE) > 0) {
                    // 图层存在且要重用，添加覆盖物到現有图层
                    cacheData.addOverlay(overlayItem);
                    cacheData.setCurrentOverlay(overlayItem);
                } else {
                    // 覆盖现有图层
                    cacheData.clear();
                    cacheData.addOverlay(overlayItem);
                    cacheData.setCurrentOverlay(overlayItem);
                }
            }

            if ((flags & FLAG_MOVE_TO) > 0) {
                mapView.setCenter(overlayItem.getMapPosition());
            } else if ((flags & FLAG_FIT_SCREEN) > 0) {
                // Pans just enough to keep the overlay bitmap on screen, using its size on each
                // side of the anchor point. Horizontally it checks against the full display width;
                // vertically it checks inside the padding rect. For example, an anchor at x 30
                // with a bitmap 50 wide gives 30 - 50 < 0, so x = 20 goes to panBy.
                AnchoredBitmap origin = overlayItem.getOrigin();
                float zoom = mapView.getZoom();
                PointF2 pp = mapView.toScreenPoint(GeoMath.rotatePoint(mapItem.getPosition().toMapPoint(), zoom), zoom);
                Rect paddingRect = mapView.getPaddingRect();
                int l2r = origin.getSize().x;
                int t2b = origin.getSize().y;
                DisplayMetrics dm = DisplayInfo.displayMetrics;
                int x = 0;
                int y = 0;
                if (pp.x - l2r < 0) {
                    x = (int) -(pp.x - l2r);
                } else if (pp.x + l2r > dm.widthPixels) {
                    x = (int) (dm.widthPixels - (pp.x + l2r));
                }
                if (pp.y - t2b < paddingRect.top) {
                    y = (int) (paddingRect.top - (pp.y - t2b));
                } else if (pp.y + t2b > dm.heightPixels - paddingRect.bottom) {
                    y = (int) (dm.heightPixels - paddingRect.bottom - (pp.y + t2b));
                }
                mapView.panBy(x, y);
            }
        } catch (LoadException e) {
            // A LoadException ends the call after printing, so the overlay may already be stored
            // while the recenter or pan is skipped.
            e.printStackTrace();
        }
    }

    /**
     * 刷新地图至第一个点的地方
     */
    protected static void refreshMap(MapLayout mapLayout) {
        MapView2 mapView = mapLayout.mapView;
        // Works on the view's current layer rather than a tagged one, and recenters on that
        // layer's first overlay when there is one.
        CacheData cacheData = mapView.getCurrentCacheData();
        if (cacheData == null)
            return;
        OverlayItem item = cacheData.getFirstOverlay();
        if (item != null) {
            // pendingFit is one-shot: the first call may zoom in to the overlay's index, then
            // clears the flag. Overlays from showItemList have index 15, so at zoom 12 this sets
            // zoom 15, and at zoom 16 it only recenters.
            if (cacheData.pendingFit) {
                if (item.hasIndex() && item.getIndex() > mapView.getZoom()) {
                    mapView.setZoom(item.getIndex());
                    mapView.setCenter(item.getMapPosition());
                } else {
                    mapView.setCenter(item.getMapPosition());
                }
                cacheData.pendingFit = false;
            }else{
                mapView.setCenter(item.getMapPosition());
            }
        }
    }

    /**
     * 移除指定图层
     */
    public static void removeLayer(MapLayout mapLayout, String layerTag) {
        if(null == mapLayout) {
            return;
        }
        MapView2 mapView = mapLayout.mapView;
        if (null == mapView){
            return;
        }
        mapView.removeLayer(layerTag);
    }

    /**
     * 判断是否有当前位置的标注物
     */
    public static boolean hasItemAt(MapLayout mapLayout, String layerTag, int index) {
        if(null == mapLayout) {
            return false;
        }
        MapView2 mapView = mapLayout.mapView;
        if (null == mapView){
            return false;
        }
        CacheData cacheData = mapView.getCacheData(layerTag);
        if (null == cacheData) {
            return false;
        }
        if (index < 0) {
            // Negative indexes count from the end: with 5 overlays, -1 becomes 4, while -6 becomes
            // -1 and is passed to findOverlay as is.
            index = cacheData.size() + index;
        }
        return cacheData.findOverlay(index) != null;
    }

    /**
     * 显示图层中的标注物列表，目前没有对flags参数使用FLAG_REUSE
     * @param mapItems 图层中标注物列表
     * @param selectedIndex 选中哪个标注物
     * @param center 指定地图中心位置
     * @param layerTag 图层Tag
     * @param flags FLAG_MOVE_TO: 调整缩放级别并移动地图中心，以显示全部标注物
     */
    public static void showItemList(final MapLayout mapLayout, List<MapItem> mapItems, int selectedIndex, GeoPoint2 center, String layerTag, int flags) {
        if(null == mapLayout) {
            return;
        }
        MapView2 mapView = mapLayout.mapView;
        if (null == mapView){
            return;
        }
        boolean moveTo = (flags & FLAG_MOVE_TO) > 0;

        try {
            // The old layer is removed before anything else, so a null or empty list leaves no
            // layer under this tag and also clears the view.
            mapView.removeLayer(layerTag);

            if (null == mapItems || mapItems.isEmpty()) {
                mapView.clear();
                return;
            }
            
            CacheData cacheData = new CacheData(layerTag);

            OverlayItem overlayItem = null;
            MapCamera2 mapCamera = null;
            String title = null;
            MapItem mapItem = null;
            // The box accumulators start beyond any valid coordinate, so the first point
            // overwrites all four. latSpanE6 keeps the largest latitude and latSpanW6 the
            // smallest; lonSpanN6 keeps the largest longitude and lonSpanS6 the smallest.
            double latSpanE6 = -99;
            double latSpanW6 = 99;
            double lonSpanN6 = -999;
            double lonSpanS6 = 999;
            ArrayList<com.mirora.map.GeoPoint2> geoPoints = new ArrayList<>();
            com.mirora.map.GeoPoint2 centerMapPoint = null;
            if (center != null) {
                centerMapPoint = center.toMapPoint();
            }

            for (int i = 0; i < mapItems.size(); i++) {
                // A fresh screen-anchored camera is made for every entry, including null entries,
                // which are otherwise skipped.
                mapCamera = new MapCamera2(MapCamera2.CameraMode.SCREEN, MapCamera2.AnchorMode.SCREEN);
                if (mapItems.get(i) != null) {
                    mapItem = mapItems.get(i);
                    com.mirora.map.GeoPoint2 mapPoint = new com.mirora.map.GeoPoint2(mapItem.getPosition().toMapPoint());
                    if (latSpanE6 < mapPoint.getLatitude())
                        latSpanE6 = mapPoint.getLatitude();
                    if (latSpanW6 > mapPoint.getLatitude())
                        latSpanW6 = mapPoint.getLatitude();
                    if (lonSpanN6 < mapPoint.getLongitude())
                        lonSpanN6 = mapPoint.getLongitude();
                    if (lonSpanS6 > mapPoint.getLongitude())
                        lonSpanS6 = mapPoint.getLongitude();


                    geoPoints.add(mapPoint);
                    AnchoredBitmap startPoint = mapItem.getStartPoint();
                    AnchoredBitmap endPoint = mapItem.getEndPoint();
                    title = mapItem.getTitle();
                    overlayItem = new OverlayItem(mapPoint, startPoint, endPoint, title, mapCamera);
                    // Every overlay gets index 15, which refreshMap compares with the current zoom
                    // while pendingFit is set.
                    overlayItem.setIndex(15);
                    overlayItem.setTag(mapItem);

                    // A center is derived only at the last index and only when none was passed, as
                    // the box midpoint: latitudes 30 and 32 with longitudes 120 and 124 give (31,
                    // 122). If the last entry is null, centerMapPoint stays null.
                    if(mapItems.size()-1 == i && center == null) {
                        centerMapPoint = new com.mirora.map.GeoPoint2((latSpanE6 + latSpanW6) / 2, (lonSpanN6 + lonSpanS6) / 2);
                    }
                    // selectedIndex is a list position that counts null entries, so -1 or an
                    // out-of-range value selects nothing.
                    if (selectedIndex == i) {
                        overlayItem.selected = true;
                    } else {
                        overlayItem.selected = false;
                    }
                    ArrayList<EventListener> arrayList = mapItem.getItems();
                    if (arrayList != null ) {
                        for (EventListener item : arrayList) {
                            overlayItem.addListener(EventType.SELECT, item);
                        }
                    }

                    cacheData.addOverlay(overlayItem);
                    mapItem.cache = overlayItem;
                }
            }
            mapView.addCacheData(cacheData);

            // size() counts null entries too, so a list with one item and one null takes this
            // branch and sets pendingFit.
            if (mapItems.size() > 1) {
                // 将所有标注点放入当前屏幕可见区域
                cacheData.pendingFit = true;
                DisplayMetrics dm = DisplayInfo.displayMetrics;
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                Rect paddingRect = mapView.getPaddingRect();

                // 按全部标注点计算缩放级别
                if (moveTo) {
                    int zoom;
                    // The zoom comes from the display size, the view's padding rect, all collected
                    // points and the center; pendingFit is set above even when moveTo is off.
                    zoom = GeoMath.computeZoom(width, height, paddingRect, geoPoints, centerMapPoint);
                    mapView.setZoom(zoom);
                    mapView.setCenter(centerMapPoint);
                }
            } else if (moveTo) {
                // 只有一个点，使用固定缩放级别
                mapView.setZoom(15);
                mapView.setCenter(centerMapPoint);
            }
        } catch (LoadException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits the points around center using the layout's viewport instead of the view's padding
     * rect, then jumps the layout to center. pointArray and center must be non-null. A
     * LoadException is caught and ignored without printing.
     */
    public static void fitPointsOnMap(MapLayout mapLayout, ArrayList<GeoPoint2> pointArray, GeoPoint2 center) {
        try {
            ArrayList<com.mirora.map.GeoPoint2> geoPoints = new ArrayList<>();
            for (int i = 0, size = pointArray.size(); i < size; i++) {
                geoPoints.add(pointArray.get(i).toMapPoint());
            }
            DisplayMetrics dm = DisplayInfo.displayMetrics;
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            com.mirora.map.GeoPoint2 centerMapPoint = center.toMapPoint();
            int zoom = GeoMath.computeZoom(width, height, mapLayout.getViewport(), geoPoints, centerMapPoint);
            mapLayout.setZoom(zoom);
            mapLayout.jumpTo(center);
        } catch (LoadException e) {
        }
    }
}
