package com.zaltetia.android.maps.v3;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zaltetia.android.maps.v3.util.Constants;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;
import com.zaltetia.android.maps.v3.layers.Layer;
import com.zaltetia.android.maps.v3.layers.LayerUtils;
import com.zaltetia.android.maps.v3.widget.PointPickerView;
import com.maplib.core.geom.BoundingBox;
import com.b.a.tile.MapLayer;
import com.b.a.tile.TilesView;
import com.mirora.GeoPoint2;
import com.mirora.PointF2;
import com.mirora.device.DisplayInfo;
import com.pellatec.tiles.GeoMath;
import com.mirora.map.ScaleBar;
import com.mirora.support.XYInteger;

import map.tile.TileMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地图类，提供地图截屏、坐标转换、空间测量、可视范围及各种地图显示控制方法。
 */
public final class EzMap {

	/**
	 * The anchor position of the AnchorView. You can customize the layout of
	 * AnchorView. 定点标记锚点位置枚举
	 * 
	 */
	public enum PointPickerViewPosition {
		LEFT, TOP, RIGHT, BOTTOM
	}

	/**
	 * Interface definition for a callback to be invoked when the map center
	 * point is clicked. 定点标记点击回调监听
	 *
	 */
	public interface OnPointPickerClickListener {
		/**
		 * Called when the point picker is clicked.
		 * 
		 * @param point
		 *            The geographic center of map.
		 */
		public void onPointPickerClick(GeoPoint point);
	}

	/**
	 * Interface definition for a callback to be invoked when the map view
	 * status has changed. 地图状态监听接口，目前不要使用。
	 * 
	 */
	public interface OnStatusChangeListener {

		/**
		 * The status of map view.
		 * 
		 */
		public enum STATUS {
			INITIALIZATION_FAILED, INITIALIZED, LAYER_LOADED, LAYER_LOADING_FAILED
		}

		public void onStatusChanged(STATUS status);
	}

	public static interface OnMapScreenShotListener {
		public  void onMapScreenShot(Bitmap bitmap);
	}

	public static interface OnMapLongClickListener {
		public void onMapLongClick(GeoPoint point);
	}

	public static interface OnMapChangeListener {
		public void onMapChanged(GeoPoint point, float zoom, float rotate, float tilt);
	}

	public static interface OnMapDoubleClickListener {
		public void onMapDoubleClick(GeoPoint point);
	}

	public static interface OnMapClickListener {
		public void onMapClick(GeoPoint point);
	}

	MapView mapView;
	List<Layer> layers = new ArrayList<Layer>();
	Map<Integer, Layer> layersById = new HashMap<Integer, Layer>();

	Envelope extent = null;
	SpatialReference spatialReference = null;
	double baseResolution = Double.NaN;
	int minZoom = Constants.MIN_ZOOM_LEVEL;
	int maxZoom = Constants.MAX_ZOOM_LEVEL;

	/**
	 * Map click listener.
	 */
	OnMapClickListener mapClickListener;

	/**
	 * Map double click listener.
	 */
	OnMapDoubleClickListener mapDoubleClickListener;

	/**
	 * Map long click listener.
	 */
	OnMapLongClickListener mapLongClickListener;

	/**
	 * Map move listener.
	 */
	OnMapChangeListener mapChangeListener;

	/**
	 * Map screenshot listener.
	 */
	OnMapScreenShotListener mapScreenShotListener;

	Handler handler = new Handler();
	boolean layerVisibilityListening = false;
	/**
	 * Coalesces bursts of visibility changes: each call drops any pending message 1000 and reposts
	 * one 500 ms later, so only the last change in a burst fires. Ignored until
	 * layerVisibilityListening is set.
	 */
	Layer.OnLayerVisibilityChangeListener layerVisibilityListener = new Layer.OnLayerVisibilityChangeListener() {
		@Override
		public void onLayerVisibilityChanged(boolean visible) {
			if (!layerVisibilityListening)
				return;
			final int what = 1000;
			if (handler.hasMessages(what)) {
				handler.removeMessages(what);
			}
			Message msg = Message.obtain(handler, new Runnable() {
				@Override
				public void run() {
				}
			});
			msg.what = what;
			handler.sendMessageDelayed(msg, 500);
		}
	};



	/**
	 * 添加图层
	 * @param layer 要添加的图层，不允许重复添加
	 * @return 图层个数。
	 */
	public int addLayer(Layer layer) {
		return addLayer(layer, layers.size());
	}

	/**
	 * 添加图层
	 * @param layer	要添加的图层，不允许重复添加
	 * @param index 图层顺序，0<=Index<=图层个数。
	 * @return 图层个数。
	 */
	public int addLayer(Layer layer, int index) {
		// Out-of-range indexes are clamped rather than rejected, so -1 inserts first and any large
		// index appends.
		if (index < 0)
			index = 0;
		if (index > layers.size())
			index = layers.size();
		// The same index is reused for the engine, above its vector base map (engine layer 0), so
		// engine order follows this list only while every layer has a map source.
		layers.add(index, layer);
		layersById.put(layer.getID(), layer);
		LayerUtils.attachMapView(layer, mapView);
		MapLayer mapLayer = LayerUtils.getLayerSource(layer);
		if (mapLayer != null) {
			mapLayer.setEnabled(layer.isVisible());
			// Disabled when hidden so the engine does not draw it.
			mapView.engine.addItemAt(index + 1, mapLayer);
		}
		// The first added layer fixes the spatial reference; later layers never change it.
		if (spatialReference == null) {
			spatialReference = layer.getDefaultSpatialReference();
		}
		updateExtent(layer);
		return layers.size();
	}

	/**
	 * 添加多个图层，参见addLayer(Layer layer)
	 */
	public int addLayers(Layer layers[]) {
		if (layers == null || layers.length <= 0) {
			return 0;
		}
		for (Layer layer : layers) {
			if (null == layer) {
				continue;
			}
			addLayer(layer);
		}
		return this.layers.size();
	}

	/**
	 * 使地图中心点平移到指定位置，当前不支持动画。
	 * @param point 目的位置的地图坐标系点
	 * @param animate 过渡的动画与否
	 */
	public void centerAt(GeoPoint point, boolean animate) {
		if (point != null && mapView.engine != null) {
			// GeoPoint2 takes latitude first, so Y goes before X here and in the other
			// conversions.
			mapView.engine.setCenterPoint(new com.mirora.GeoPoint2(
					point.getY(), point.getX()));
		}
	}

	/**
	 * 清楚地图内存缓存
	 */
	public void clearMemoryCache() {
		if (mapView.engine != null) {
			mapView.engine.getMapView().getTilesView()
					.clearAllCaches();
		}
	}

	/**
	 * 坐标度到米的转换
	 * @param degree 度
	 * @return 转换后的米
	 */
	public double degreesToMeters(double degree) {

		double toRet = Double.NaN;
		try {
			GeoPoint geoPoint = getCenter();
			// Measures the great-circle distance of a north-south step of the given degrees from
			// the map center. Returns NaN if there is no center.
			toRet = GeoMath.greatCircleMeters(
					geoPoint.getY(), geoPoint.getX(), geoPoint.getY() + degree, geoPoint.getX());
		} catch (Exception ex) {
			if (MapViewHelper.debugEnabled) {
				ex.printStackTrace();
			}
		}

		return toRet;
	}


	/**
	 * 获取当前地图中心点
	 * @return 地图中心点的地图坐标系对象
	 */
	public GeoPoint getCenter() {
		if (mapView.engine != null) {
			com.mirora.GeoPoint2 gp = mapView.engine.getCenter();
			// Engine points are latitude/longitude; GeoPoint is built as (x = longitude, y =
			// latitude).
			if (gp != null)
				return new GeoPoint(gp.longitude, gp.latitude);
		}
		return null;
	}

	/**
	 * 获得全图边界范围
	 * @return 全图边界
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 *
	 * @param index The index of Layer. 图层序号（图层顺序）, 0<=index<图层数目
	 * @return 序号为index图层。
	 */
	public Layer getLayer(int index) {
		// Out-of-range indexes yield null instead of an exception.
		try {
			return layers.get(index);
		} catch (Exception ex) {
			if (MapViewHelper.debugEnabled) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 *
	 * @param id 图层ID
	 * @return ID为id的图层，没有则为null。
	 */
	public Layer getLayerById(int id) {
		return layersById.get(id);
	}


	/**
	 *
	 * @return 返回所有添加的图层。
	 */
	public Layer[] getLayers() {
		Layer[] la = new Layer[layers.size()];
		return layers.toArray(la);
	}

	/**
	 *
	 * @return 地图最小缩放级别。
	 */
	public float getMinZoomLevel() {
		return com.mapengine.MapConstants.MIN_ZOOM;
	}

	/**
	 *
	 * @return 地图最大缩放级别。
	 */
	public float getMaxZoomLevel() {
		return com.mapengine.MapConstants.MAX_ZOOM;
	}

	/**
	 *
	 * @return 地图旋转角度。
	 */
	public float getRotate() {
		if (mapView.engine != null) {
			return mapView.engine.getMinScale();
		}
		return 0;
	}

	/**
	 *
	 * @return 地图屏幕宽度。
	 */
	public int getScreenWidth() {
		if (mapView.engine != null) {
			XYInteger w = mapView.engine.getMapView()
					.getTilesView().getViewSize();
			if (w != null) {
				return w.x;
			}
		}
		return 0;
	}

	/**
	 *
	 * @return 地图屏幕高度。
	 */
	public int getScreenHeight() {
		if (mapView.engine != null) {
			XYInteger w = mapView.engine.getMapView()
					.getTilesView().getViewSize();
			if (w != null) {
				return w.y;
			}
		}
		return 0;
	}


	/**
	 *
	 * @return 地图坐标系。
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 *
	 * @return 地图当前分辨率（Map units）
	 */
	public double getResolution() {
		double toRet = Double.NaN;
		try {
			toRet = TileMath.resolutionAt(
					 com.mapengine.MapConstants.TILE_SIZE, mapView.engine.getScale());
			// Converts the engine's value from radians to degrees.
			toRet = toRet / Math.PI * 180;
		} catch (Exception ex) {
			if (MapViewHelper.debugEnabled) {
				ex.printStackTrace();
			}
		}
		return toRet;
	}

	/**
	 *
	 * @return  地图最小分辨率（Map units）
	 */
	public double getMinResolution() {
		double toRet = Double.NaN;
		try {
			// Smallest resolution belongs to the highest zoom. NaN while baseResolution is unset.
			toRet = resolutionAtZoom(maxZoom);
		} catch (Exception ex) {
			if (MapViewHelper.debugEnabled) {
				ex.printStackTrace();
			}
		}
		return toRet;
	}

	/**
	 *
	 * @return  地图最大分辨率（Map units）
	 */
	public double getMaxResolution() {
		double toRet = Double.NaN;
		try {
			toRet = resolutionAtZoom(minZoom);
		} catch (Exception ex) {
			if (MapViewHelper.debugEnabled) {
				ex.printStackTrace();
			}
		}
		return toRet;
	}

	/**
	 *
	 * @return  地图信息窗口（弹出气泡）
	 */
	public InfoWindow getInfoWindow() {
		return mapView.infoWindow;
	}

	/**
	 * 异步方式获取地图截屏
	 * @param listener 截屏结果回调
	 */
	public synchronized void getMapScreenShot(
			final OnMapScreenShotListener listener) {
		if (listener == null)
			return;

		// finishScreenShot runs only after the listener returns, so the bitmap is delivered first.
		mapView.engine.addMarker(mapView.engine.getCenter(),
				new TilesView.BitmapCallback() {
					@Override
					public void onBitmap(Bitmap bitmap) {
						listener.onMapScreenShot(bitmap);
						mapView.engine.getMapView().getTilesView().clearSnapshot();
					}
				});
	}

	/**
	 * Get the position of the center point picker.
	 *
	 * @return The geographic position of the point picker, or null if there
	 *         is no point picker.
	 */
	public GeoPoint getPositionOfPointPicker() {
		if (mapView.overlay != null) {
			return mapView.overlay.getAnchorGeoPoint();
		}
		return null;
	}

	/**
	 * 获取地图倾斜角度
	 * @return 地图倾斜角度
	 */
	public float getTilt() {
		if (mapView.engine != null) {
			return mapView.engine.getMaxScale();
		}
		return 0;
	}

	/**
	 *
	 * @return 地图缩放级别
	 */
	public float getZoom() {
		if (mapView.engine != null) {
			return mapView.engine.getScale();
		}
		return 0;
	}

	/**
	 *
	 * @return 地图当前比例尺
	 */
	public double getScale() {

		try {
			// Screen width in centimetres from pixels and horizontal dpi (2.54 cm per inch); the
			// ratio gives ground units per screen centimetre.
			float screenWidthCm = DisplayInfo.displayMetrics.widthPixels
					/ DisplayInfo.displayMetrics.xdpi * 2.54f;
			double resolution =  TileMath.resolutionAt(
					 com.mapengine.MapConstants.TILE_SIZE, mapView.engine.getScale())
					* TileMath.earthRadius * Math.cos(Math.toRadians(getCenter().getY()));
			return DisplayInfo.displayMetrics.widthPixels * resolution
					/ screenWidthCm;
		} catch (Exception ex) {
			if (MapViewHelper.debugEnabled) {
				ex.printStackTrace();
			}
		}
		return Double.NaN;
	}

	public int getScaleFactor() {
		return com.mapengine.MapConstants.SCALE;
	}

	/**
	 *
	 * @return 地图可视范围-左下角和右上角地图坐标。
	 */
	public Envelope getEnvelopeOfVisibleMap() {
		if (mapView.engine != null) {
			BoundingBox bb = mapView.engine
					.getMapView().getTilesView().getBoundingBox();
			if (bb != null) {
				return new Envelope(bb.getMinCorner().longitude,
						bb.getMinCorner().latitude, bb.getMaxCorner().longitude,
						bb.getMaxCorner().latitude);
			}
		}
		// An empty envelope rather than null when the engine or its bounds are missing.
		return new Envelope();
	}

	/**
	 *
	 * @return 地图点击事件
	 */
	public OnMapClickListener getOnMapClickListener() {
		return mapClickListener;
	}

	/**
	 *
	 * @return 地图长按点击事件
	 */
	public OnMapLongClickListener getOnMapLongClickListener() {
		return mapLongClickListener;
	}

	/**
	 *
	 * @return 地图双击事件
	 */
	public OnMapDoubleClickListener getOnMapDoubleClickListener() {
		return mapDoubleClickListener;
	}

	/**
	 *
	 * @return 地图状态改变事件
	 */
	public OnMapChangeListener getOnMapChangeListener() {
		return mapChangeListener;
	}

	/**
	 * 米到度的转换
	 * @param meter 米
	 * @return 转换后的度
	 */
	public double metersToDegrees(double meter) {
		double toRet = Double.NaN;
		try {
			GeoPoint geoPoint = getCenter();
			// Inverts the spherical law of cosines along the center's parallel; 111189.57696 is
			// metres per degree on the sphere used. At the equator the denominator is 1, so
			// 111189.57696 m gives about 1 degree. Rounding can push the
			// acos argument above 1 for 0 m, so it is clamped.
			toRet = GeoMath.toDegrees(Math.acos(Math.min(1.0, (Math
					.cos(GeoMath.toRadians(meter / 111189.57696))
					- (Math.sin(GeoMath.toRadians(geoPoint
							.getY())) * Math.sin(GeoMath.toRadians(geoPoint
							.getY()))))
					/ (Math.cos(GeoMath
							.toRadians(geoPoint.getY())) * Math.cos(GeoMath
							.toRadians(geoPoint.getY()))))));
		} catch (Exception ex) {
			if (MapViewHelper.debugEnabled) {
				ex.printStackTrace();
			}
		}

		return toRet;
	}

	/**
	 * 移除图层，只能移除由EzMap.addLayer添加的。
	 * @param idx The index of Layer. 图层序号（图层顺序）, 0<=index<图层数目
	 */
	public void removeLayer(int idx) {
		try {
			removeLayer(layers.get(idx));
		} catch (Exception ex) {
			if (MapViewHelper.debugEnabled) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 移除图层，只能移除由EzMap.addLayer添加的。
	 * @param layer 图层
	 */
	public void removeLayer(Layer layer) {
		try {
			if (layer == null)
				return;
			// Removing a layer never shrinks extent or resets the spatial reference.
			layers.remove(layer);
			layersById.remove(layer.getID());
			MapLayer mapLayer = LayerUtils.getLayerSource(layer);
			if (mapLayer != null) {
				mapView.engine.removeItem(mapLayer);
			}
		} catch (Exception ex) {
			if (MapViewHelper.debugEnabled) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 移除所有图层
	 */
	public void removeAll(){
		layers.clear();
		layersById.clear();
		mapView.engine.clearItems();
	}

	/**
	 * 刷新地图
	 */
	public synchronized void refreshMap() {
		mapView.engine.refresh();
	}

	double resolutionAtZoom(float zoom) {
		if (Double.isNaN(baseResolution)) {
			return Double.NaN;
		}
		// Each zoom step halves the resolution: base 1.0 gives 0.25 at zoom 2.
		return baseResolution / Math.pow(2, zoom);
	}

	/**
	 * 设置地图范围。
	 * @param extent 地图边界范围
	 */
	public void setExtent(Envelope extent) {
		if (extent == null)
			return;
		ArrayList<GeoPoint2> pt2s = new ArrayList<GeoPoint2>();
		// Corner order is left-bottom, right-bottom, right-top, left-top; only zoom changes, not
		// the center.
		pt2s.add(new GeoPoint2(extent.getyMin(), extent.getxMin()));//LB
		pt2s.add(new GeoPoint2(extent.getyMin(), extent.getxMax()));//RB
		pt2s.add(new GeoPoint2(extent.getyMax(), extent.getxMax()));//RT
		pt2s.add(new GeoPoint2(extent.getyMax(), extent.getxMin()));//LT
		int tkdt = mapView.engine.indexOfNearest(pt2s, null);
		mapView.engine.setZoom(tkdt);
	}

	/**
	 *
	 * @param minZoomLevel 地图最小缩放级别
	 */
	public void setMinZoomLevel(float minZoomLevel) {
		// Truncated toward zero, then clamped to the constant zoom range.
		minZoom = (int) minZoomLevel;
		if(minZoom< Constants.MIN_ZOOM_LEVEL) minZoom = Constants.MIN_ZOOM_LEVEL;
		else if(minZoom> Constants.MAX_ZOOM_LEVEL) minZoom = Constants.MAX_ZOOM_LEVEL;
	}

	/**
	 *
	 * @param maxZoomLevel 地图最大缩放级别
	 */
	public void setMaxZoomLevel(float maxZoomLevel) {
		maxZoom = (int) maxZoomLevel;
		if(maxZoom > Constants.MAX_ZOOM_LEVEL) maxZoom = Constants.MAX_ZOOM_LEVEL;
		else if(maxZoom < Constants.MIN_ZOOM_LEVEL) maxZoom =  Constants.MIN_ZOOM_LEVEL;
	}

	/**
	 * 旋转地图，当前不支持动画
	 * @param angle 旋转角度
	 * @param animate 是否进行动画
	 */
	public void setRotateAngle(float angle, boolean animate) {
		mapView.engine.setRotation((int) angle);
	}

	/**
	 * 倾斜地图，当前不支持动画
	 * @param angle 倾斜角度
	 * @param animate 是否进行动画
	 */
	public void setTiltAngle(float angle, boolean animate) {
		mapView.engine.setTilt(angle);
	}

	/**
	 *
	 * @param listener 地图状态改变监听
	 */
	public void setOnMapChangeListener(OnMapChangeListener listener) {
		this.mapChangeListener = listener;
	}

	/**
	 *
	 * @param listener 地图点击事件监听
	 */
	public void setOnMapClickListener(OnMapClickListener listener) {
		this.mapClickListener = listener;
	}

	/**
	 *
	 * @param listener 地图双击事件监听
	 */
	public void setOnMapDoubleClickListener(OnMapDoubleClickListener listener) {
		this.mapDoubleClickListener = listener;
	}

	/**
	 *
	 * @param listener 地图长按事件监听
	 */
	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		this.mapLongClickListener = listener;
	}

	/**
	 * Set the listener of PointPickerView.
	 * @param listener PointPickerView click listener
	 */
	public void setOnPointPickerClickListener(
			final OnPointPickerClickListener listener) {
		if (mapView.overlay != null) {
			mapView.overlay
					.setOnPointPickerClickListener(listener);
		}
	}

	void storeExtent(Envelope extent) {
		// Stores a copy so later changes by the caller do not reach the map.
		if (extent == null || extent.isEmpty())
			return;
		this.extent = new Envelope(extent);
	}

	/**
	 * 将屏幕坐标系点转换成地图坐标系点
	 */
	public GeoPoint toMapPoint(Point screenPoint) {
		GeoPoint toRet = null;
		try {
			PointF2 pt = new PointF2(screenPoint.x,
					screenPoint.y);
			com.mirora.GeoPoint2 geo = mapView.engine.fromScreenPoint(pt);
			toRet = new GeoPoint(geo.longitude,
					geo.latitude);
		} catch (Exception ex) {
			if (MapViewHelper.debugEnabled) {
				ex.printStackTrace();
			}
		}
		return toRet;
	}

	/**
	 * 将地图坐标系点转换成屏幕坐标系点
	 */
	public PointF toScreenPoint(GeoPoint mapPoint) {
		PointF toRet = null;
		try {
			PointF2 pt = mapView.engine.toScreenPoint(
					new com.mirora.GeoPoint2(mapPoint.getY(), mapPoint.getX()));
			toRet = new PointF(pt.x, pt.y);
		} catch (Exception ex) {
			if (MapViewHelper.debugEnabled) {
				ex.printStackTrace();
			}
		}
		return toRet;
	}

	/**
	 * Set compass visibility whether or not.
	 *
	 * @param visible
	 *            True means visible and False means invisible.
	 */
	public void setCompassVisible(boolean visible) {
		if (visible) {
			mapView.engine.enableCompass();
		} else {
			mapView.engine.disableCompass();
		}
	}

	/**
	 * Set user location control visibility whether or not.
	 *
	 * @param visible
	 *            True means visible and False means invisible.
	 */
	public void setMyLocationControlVisible(boolean visible) {
		// Nothing to do
	}

	/**
	 * Set the water marker view visibility whether or not.
	 *
	 * @param visible
	 *            The visibility of the water marker view.
	 */
	public void setWaterMarkerVisible(boolean visible) {
		// Nothing to do
	}

	/**
	 * Set the scale control view visibility whether or not.
	 *
	 * @param visible
	 *            The visibility of the scale control view.
	 */
	public void setScaleViewVisible(boolean visible) {
		final ScaleBar scaleView = mapView.engine
				.getMapView().getTilesView().getScaleBar();
		if (scaleView != null) {
			scaleView.visible = visible;
		}
	}

	/**
	 * Set zoom controls visible
	 * @param visible
	 *            The visibility of the zoom controls view.
	 */
	public void setZoomControlsVisible(boolean visible) {
		if (visible) {
			mapView.engine.setZoomVisibility(View.VISIBLE);
		} else {
			mapView.engine.setZoomVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Set anchor icon for point picker.
	 *
	 * @param iconDrawable
	 *            The icon of anchor view.
	 * @param anchorPosRatioX
	 *            The X-Anchor position ratio.
	 * @param anchorPosRatioY
	 *            The Y-Anchor position ratio.
	 */
	public void setPointPickerDrawable(Drawable iconDrawable,
			float anchorPosRatioX, float anchorPosRatioY) {
		PointPickerView pvpv = mapView.overlay;
		if (pvpv != null) {
			pvpv.setIconDrawable(iconDrawable);
			pvpv.setAnchorRatio(anchorPosRatioX, anchorPosRatioY);

			// Force update layout
			pvpv.measure(0, 0);
			if (pvpv.isShown()) {
				pvpv.requestLayout();
			}
		}
	}

	/**
	 * Set a customize view as a point picker.
	 *
	 * @param view
	 *            A customize view, it can be a plain view or contains sub view.
	 * @param position
	 *            The anchor position of the point picker view.
	 */
	public void setPointPickerView(View view, PointPickerViewPosition position) {
		PointPickerView pvpv = mapView.overlay;
		if (pvpv != null) {
			pvpv.setCustomView(view, position);
		}
	}

	/**
	 * Set the center point picker visible.
	 *
	 * @param visible
	 *            True to set visible, false to set invisible.
	 */
	public void setPointPickerVisible(boolean visible) {
		setPointPickerVisible(visible, getCenter());
	}

	/**
	 * Set the center point picker visible.
	 *
	 * @param visible
	 *            True to set visible, false to set invisible.
	 * @param position
	 *            An GeoPoint to set or modify the position of point picker.
	 */
	public void setPointPickerVisible(boolean visible, GeoPoint position) {
		PointPickerView pvpv = mapView.overlay;
		if (pvpv != null) {
			if (visible) {
				pvpv.setVisibility(View.VISIBLE);
				// Position may be null when there is no center.
				pvpv.updatePosition(position);
			} else {
				pvpv.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 设置地图是否允许平移.
	 */
	public void setPannableByGesture(boolean pannable) {
		mapView.engine.getMapView().getTilesView().panEnabled = pannable;
	}

	/**
	 * 设置地图是否允许旋转.
	 */
	public void setRotatableByGesture(boolean rotatable) {
		mapView.engine.getMapView().getTilesView().rotateEnabled = rotatable;
	}

	/**
	 * 设置地图是否允许倾斜.
	 */
	public void setTiltableByGesture(boolean tiltable) {
		mapView.engine.getMapView().getTilesView().tiltEnabled = tiltable;
	}

	/**
	 * 设置地图是否允许缩放.
	 */
	public void setScalableByGesture(boolean scalable) {
		mapView.engine.getMapView().getTilesView().pinchEnabled = scalable;
	}

	/**
	 * don't use
	 */
	public void setScaleFactor(int scaleFactor) {
	}

	/**
	 * 设置地图是否可点击POI.
	 */
	public void setPOIClickableByGesture(boolean poiClickable) {
		mapView.engine.getMapView().getTilesView().hitTestEnabled = poiClickable;
	}

	/**
	 * Currently has no effect.
	 */
	public void setMaxTextWidth(int maxTextWidth) {
		if(maxTextWidth<0) return;
	}

	protected void updateExtent(Layer layer) {
		if (layer == null)
			return;
		if (extent == null) {
			// Copied so expandToInclude later never changes a layer's own extent.
			extent = new Envelope(layer.getFullExtent());
		} else {
			extent.expandToInclude(layer.getFullExtent());
		}
	}

	/**
	 * Zooms map to specified level, clamped to the min and max zoom level.
	 *
	 * @param zoom level
	 * @param animated 是否进行动画，当前不支持动画
	 */
	public void zoomTo(float zoom, boolean animated) {
		float max = getMaxZoomLevel();
		float min = getMinZoomLevel();
		// Clamped to the constant engine limits, not to minZoom and maxZoom set here; the result
		// is rounded to an integer level, so 3.5 becomes 4.
		if (Float.compare(zoom, max) > 0) {
			zoom = max;
		}
		if (Float.compare(zoom, min) < 0) {
			zoom = min;
		}
		mapView.engine.setZoom(Math.round(zoom));
	}

	/**
	 * Zooms map centered around map to new zoom level incremented by 1.
	 */
	public void zoomIn() {
		// Steps from the current, possibly fractional, zoom, then rounds inside zoomTo.
		zoomTo(getZoom() + 1f, true);
	}

	/**
	 * Zooms map centered around map to new zoom level decremented by 1.
	 */
	public void zoomOut() {
		zoomTo(getZoom() - 1f, true);
	}

}
