/*
 * A FrameLayout that hosts the engine's MapLayout with overlay views on top, driven by the host's
 * lifecycle calls. onCreate must run first. It configures and starts MapSdk, adds the engine,
 * creates the InfoWindow and EzMap, and registers engine listeners. Those listeners offer taps and
 * long presses to visible, initialized layers before the EzMap listeners. The license fields are
 * read only when onCreate builds the error view, so initLicenseAsDevelopement and
 * setOnStatusChangeListener must be called before onCreate to have an effect. onDestroy removes
 * the engine listeners and destroys the layers.
 */
package com.zaltetia.android.maps.v3;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaltetia.android.maps.v3.widget.PointPickerView;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.layers.Layer;
import com.zaltetia.srvlic.android.ILicense;
import com.zaltetia.srvlic.android.LicenseClient;
import com.zaltetia.srvlic.android.licensevalidate.DefaultLicenseValidator;
import com.zaltetia.srvlic.android.licensevalidate.name.IModuleNameComparer;
import com.mirora.AppConfig;
import com.mirora.GeoPoint2;
import com.mirora.MapLayout;
import com.mirora.MapSdk;
import com.mirora.PointF2;
import com.mirora.atlas.Label;
import com.mirora.map.MapView2;
import com.mirora.support.ListenerRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * This should be owned by an activity, <b>but actually is a ViewGroup</b>
 */
public class MapView extends FrameLayout {

	Context context = null;

	EzMap map = null;
	InfoWindow infoWindow = null;
	boolean licensed = false;
	boolean gridLayerVisible = false;
	String licenseError = null;
	TextView errorView = null;
	EzMap.OnStatusChangeListener statusListener = null;
	Handler handler = null;

	PointPickerView overlay = null;
	MapLayout engine = null;
	AppConfig mapConfig;

	public MapView(Context context) {
		super(context);
		this.context = context;
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Get the map handler
	 * 
	 * @return EzMap instance
	 */
	public EzMap getMap() {
		return map;
	}

	public final void onCreate(Application application, Bundle savedInstanceState) {
		handler = new Handler();

		// Stays 0 if the package lookup fails, and its decimal string, for example "12", becomes
		// the SDK data path.
		int versionCode = 0;
		try {
			versionCode = application.getPackageManager().getPackageInfo(application.getPackageName(),
					16384).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		MapSdk.setDataPath(String.valueOf(versionCode));
		AppConfig mapConfig = new AppConfig();
		mapConfig.offlineMode = true;
		mapConfig.enabled = false;
		// With a package named com.example.app this gives "/com.example.app/vm" on Android.
		mapConfig.ezmapName = File.separator + application.getPackageName() + File.separator + "vm";

		WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// Only densities above 1.5 switch to the xhdpi drawable directory; a density of exactly
		// 1.5 keeps the default.
		if(metrics.density > 1.5f) {
			mapConfig.drawableDir = "drawable-xhdpi/";
		}

		com.mapengine.MapConstants.logLevel = -1;
		
		// The config must be applied before initialize.
		MapSdk.applyConfig(mapConfig);
		MapSdk.initialize(application);
		Label.launch();

		engine = new MapLayout(context);
		FrameLayout.LayoutParams maplp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Index 0 puts the engine under the error view and overlay that are added later.
		this.addView(engine, 0, maplp);
		engine.setClickable(true);
		this.setClickable(true);

		infoWindow = new InfoWindow(this);

		map = new EzMap();
		// The back-reference is set before registerListeners, because its callbacks dereference
		// map and engine.
		map.mapView = this;

		registerListeners();

		try {
			// init license view
			errorView = new TextView(getContext());
			errorView.setTextColor(Color.RED);
			errorView.setBackgroundColor(Color.argb(0xc8, 0xff, 0xff, 0xff)); // pale
			// The text is built once here from licenseError, with a fixed fallback when it is
			// null, so later license calls don't update it.
			errorView.setText("许可验证失败，可能原因：\r\n" + (licenseError == null ? "未知" : licenseError));
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			errorView.setVisibility(View.INVISIBLE);

			this.addView(errorView, lp);
			// Visibility comes from licensed as it stands at this point in onCreate.
			if (licensed == false) {
				errorView.setVisibility(View.VISIBLE);
			} else {
				errorView.setVisibility(View.INVISIBLE);
			}

			// infowindow
			infoWindow = new InfoWindow(this);
			// The overlay sits at the top-left and holds a hidden default info view at the TOP
			// position; both start invisible.
			overlay = new PointPickerView(getContext(), this);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			flp.leftMargin = 0;
			flp.topMargin = 0;
			this.addView(overlay, flp);
			InfoWindow.DefaultInfoView dv = new InfoWindow.DefaultInfoView(getContext());
			dv.setTitle("default");
			dv.setSnippet("default content view");
			dv.setVisibility(View.INVISIBLE);
			overlay.setCustomView(dv, EzMap.PointPickerViewPosition.TOP); 
			overlay.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			// Any failure while building these views is swallowed, with a stack trace only when
			// debugEnabled, and INITIALIZED is still reported.
			if (MapViewHelper.debugEnabled)
				e.printStackTrace();
		}

		if (null != statusListener)
			statusListener.onStatusChanged(EzMap.OnStatusChangeListener.STATUS.INITIALIZED);

		// Set last, after all setup is done.
		map.layerVisibilityListening = true;
	}

	public final void onResume() {
		try {
			// If onCreate has not run, engine is null and the exception is caught here.
			this.engine.zoomOut();
			engine.refreshPadding();
		} catch (Exception e) {
			if (MapViewHelper.debugEnabled)
				e.printStackTrace();
		}
	}

	public final void onPause() {
		try {
			this.engine.zoomIn();
		} catch (Exception e) {
			if (MapViewHelper.debugEnabled)
				e.printStackTrace();
		}
	}

	public final void onDestroy() {
		try {
			// Listeners are removed before the layers are destroyed and cleared; all exceptions
			// are ignored, even when debugEnabled.
			this.releaseEngine();
			if (map != null) {
				for (Layer l : map.layers) {
					l.onDestroy();
				}
				map.removeAll();
			}
		} catch (Exception e) {
		}
	}

	public final void onLowMemory() {
	}

	public final void onSaveInstanceState(Bundle outState) {
	}

	public final void onRestoreInstanceState(Bundle inState) {
	}

	/**
	 * No-op.
	 */
	public void initLicense(String path) {
	}

	/**
	 * Loads and validates the license file stored at the given path.
	 * 
	 * @param path
	 *            is the location where the license file is be stored
	 */
	public void initLicenseAsDevelopement(String path) {
		// A null or empty path marks the view unlicensed with a fixed message and reads nothing.
		if (path != null && path.length() > 0) {

			try {
				// The stream is closed only when loadLicense succeeds; licensed becomes true only
				// if validation throws nothing.
				FileInputStream fs = new FileInputStream(path);
				loadLicense(fs);
				fs.close();
				licensed = true;
			} catch (Exception e) {
				licensed = false;
				licenseError = e.getMessage();
				if (MapViewHelper.debugEnabled)
					e.printStackTrace();
			}
		} else {
			licensed = false;
			licenseError = "许可文件路径为空";
		}
	}

	public void initLicenseAsDevelopement(InputStream is) {

		try {
			// The caller keeps ownership of is, since it is not closed here; failures are recorded
			// but never printed.
			loadLicense(is);
			licensed = true;
		} catch (Exception e) {
			licensed = false;
			licenseError = e.getMessage();
		}
	}

	/**
	 * set the monitor for status
	 */
	public void setOnStatusChangeListener(EzMap.OnStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setGridLayerVisible(boolean visible) {
		// Only stored here.
		this.gridLayerVisible = visible;
	}

	private void loadLicense(InputStream is) throws Exception {
		// Parsing or validation failures propagate to the caller, which copies the message into
		// licenseError; the comparer accepts only "EzServiceClient4Android", case-insensitively.
		ILicense license = new LicenseClient().getLicense(is);
		DefaultLicenseValidator validator = new DefaultLicenseValidator(this.getContext());
		validator.setNameComparer(new IModuleNameComparer() {

			@Override
			public boolean isLegalModuleName(String name) {
				if ("EzServiceClient4Android".equalsIgnoreCase(name))
					return true;
				return false;
			}

		});
		validator.validate(license.getLicenseRequest());
	}

	private void registerListeners() {
		engine.addTapListener(new MapLayout.OverlayTapListener() {

			@Override
			public void onTap(ListenerRegistry listener, GeoPoint2 location) {
				if (location == null)
					return;
				GeoPoint point = new GeoPoint(location.longitude, location.latitude);

				PointF2 pointf2 = engine.toScreenPoint(location);
				PointF pointf = new PointF(pointf2.x, pointf2.y);

				boolean handled = false;
				// Layers are tried in list order, and the first visible, initialized layer that
				// returns true stops the loop. For example, if the first layer returns false and
				// the second returns true, mapClickListener is not called.
				for (Layer l : map.layers) {
					if (l.isVisible() && l.isInitialized()) {
						handled = l.onSingleTap(point, pointf);
						if (handled)
							break;
					}
				}

				if (map.mapClickListener != null && !handled)
					map.mapClickListener.onMapClick(point);
			}
		});

		engine.addTouchListener(new MapLayout.OverlayTouchListener() {

			@Override
			public void onTouch(ListenerRegistry listener, GeoPoint2 location) {
				if (location == null)
					return;
				// This touch callback is reported as a double click, with no layer dispatch and no
				// screen point.
				GeoPoint p = new GeoPoint(location.longitude, location.latitude);
				if (map.mapDoubleClickListener != null) {
					map.mapDoubleClickListener.onMapDoubleClick(p);
				}
			}
		});

		engine.addLongClickListener(new MapLayout.OverlayLongClickListener() {

			@Override
			public void onLongClick(ListenerRegistry listener, GeoPoint2 location) {
				if (location == null)
					return;

				GeoPoint point = new GeoPoint(location.longitude, location.latitude);

				PointF2 pointf2 = engine.toScreenPoint(location);
				PointF pointf = new PointF(pointf2.x, pointf2.y);

				boolean handled = false;
				// Same dispatch as taps: the first layer that handles the long press suppresses
				// mapLongClickListener.
				for (Layer l : map.layers) {
					if (l.isVisible() && l.isInitialized()) {
						handled = l.onLongPress(point, pointf);
						if (handled)
							break;
					}
				}

				if (map.mapLongClickListener != null && !handled)
					map.mapLongClickListener.onMapLongClick(point);
			}
		});

		engine.addRotationListener(new MapLayout.MapRotationListener() {

			@Override
			public void onRotation(MapView2 mapView, int sensorType) {
				if (map.mapChangeListener != null) {
					GeoPoint2 location = engine.getCenter();
					// Passes the map center, sensorType, then the minimum and maximum scale.
					map.mapChangeListener.onMapChanged(new GeoPoint(location.longitude, location.latitude),
							sensorType, engine.getMinScale(), engine.getMaxScale());
				}
			}
		});

		engine.addDragListener(new MapLayout.OverlayDragListener() {

			@Override
			public void onDrag(ListenerRegistry listener, float scale) {
				if (map.mapChangeListener != null) {
					GeoPoint2 location = engine.getCenter();
					// Passes the center, the current scale, the drag's scale, then the maximum
					// scale.
					map.mapChangeListener.onMapChanged(new GeoPoint(location.longitude, location.latitude),
							engine.getScale(), scale, engine.getMaxScale());
				}
			}
		});

		engine.addClickListenerOnce(new MapLayout.OverlayClickListener() {

			@Override
			public void onClick(ListenerRegistry listener, GeoPoint2 location) {
				if (location == null)
					return;
				if (map.mapChangeListener != null) {
					// Uses the clicked location rather than the center, with the current, minimum
					// and maximum scale.
					map.mapChangeListener.onMapChanged(new GeoPoint(location.longitude, location.latitude),
							engine.getScale(), engine.getMinScale(), engine.getMaxScale());
				}
			}
		});

		engine.addZoomListener(new MapLayout.MapZoomListener() {

			@Override
			public void onZoom(MapView2 mapView, float scale) {
				if (map.mapChangeListener != null) {
					GeoPoint2 location = engine.getCenter();
					// Passes the center, the current scale, the minimum scale, then the zoom's
					// scale.
					map.mapChangeListener.onMapChanged(new GeoPoint(location.longitude, location.latitude),
							engine.getScale(), engine.getMinScale(), scale);
				}
			}
		});
	}

	private void releaseEngine() {
		// Removes each of the seven listener kinds that registerListeners adds.
		engine.removeTapListeners();
		engine.removeTouchListeners();
		engine.removeLongClickListeners();
		engine.removeRotationListeners();
		engine.removeDragListeners();
		engine.removeClickListeners();
		engine.removeZoomListeners();

	}

}
