/*
 * Wraps a BubbleOverlay popup taken from the map view's engine so a view can be shown at a
 * geographic point, converting between GeoPoint and the engine's GeoPoint2 and PointF2 types.
 * Every method checks popup for null, so an InfoWindow built with a null MapView does nothing and
 * returns null, 0 or false. Touches on the popup go to the one OnInfoWindowClickListener held at
 * that moment. show(point[, view]) sets the location, then the optional content, then makes the
 * popup visible.
 */
package com.zaltetia.android.maps.v3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltetia.android.maps.v3.util.CommonUtils;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.mirora.BubbleOverlay;
import com.mirora.GeoPoint2;
import com.mirora.PointF2;
import com.mirora.support.ListenerRegistry;

public class InfoWindow {
	MapView mapView = null;
	OnInfoWindowClickListener clickListener = null;

	BubbleOverlay popup = null;

	public InfoWindow(MapView mapView) {
		this.mapView = mapView;
		if (mapView != null) {
			// Needs the MapView's engine to exist already; MapView.onCreate creates the engine
			// before it constructs an InfoWindow.
			popup = MapViewHelper.getEngine(mapView).getZoomBar();
			popup.addTouchListener(new BubbleOverlay.TouchListener() {

				@Override
				public void onTouch(ListenerRegistry listener) {
					// clickListener is read when the touch happens, so a listener set after
					// construction still gets clicks.
					if (clickListener != null) {
						clickListener.onInfoWindowClick();
					}
				}
			});
		}
	}

	public ViewGroup getContent() {
		if (popup != null) {
			return popup.getView();
		}
		return null;
	}

	/**
	 * x: left
	 */
	public int getOffsetX() {
		if (popup != null) {
			PointF2 pos = popup.getAnchorOffset();
			if (pos != null) {
				// The float offset is truncated toward zero, so 12.7 gives 12.
				return (int) pos.x;
			}
		}
		return 0;
	}

	/**
	 * y:top
	 **/
	public int getOffsetY() {
		if (popup != null) {
			PointF2 pos = popup.getAnchorOffset();
			if (pos != null) {
				return (int) pos.y;
			}
		}
		return 0;
	}

	public GeoPoint getPoint() {
		if (popup != null) {
			GeoPoint2 loc = popup.getLocationPoint();
			if (loc != null) {
				// Each call builds a new GeoPoint from longitude then latitude; it returns null
				// when the popup has no location.
				return new GeoPoint(loc.longitude, loc.latitude);
			}
		}
		return null;
	}

	public void hide() {
		if (popup != null) {
			popup.setVisible(false);
		}
	}

	/** only move, not change infowindow */
	public void move(GeoPoint point) {
		// Only the location changes, and a null point is ignored; unlike show(point), isValid is
		// not checked.
		setPoint(point);
	}

	public boolean isShowing() {
		if (popup != null) {
			return popup.isVisible();
		}
		return false;
	}

	/** nop */
	public void refresh() {
		// empty
	}

	public void setContent(ViewGroup content) {
		if (popup != null) {
			popup.setView(content);
		}
	}

	public void setContent(String str) {
		if (popup != null && str != null) {
			// Replaces any previous content with a fresh DefaultInfoView titled with str and an
			// empty snippet; a null str leaves the content unchanged.
			DefaultInfoView view = new DefaultInfoView(mapView.getContext());
			view.setTitle(str);
			popup.setView(view);
		}
	}

	public void setOffset(int x, int y) {
		if (popup != null) {
			popup.setPosition(new PointF2(x, y));
		}
	}

	/**
	 * it is for move window
	 */
	public void setPoint(GeoPoint point) {
		if (popup != null && point != null) {
			// Passes y before x to GeoPoint2, the reverse of the longitude-then-latitude order
			// getPoint uses to build a GeoPoint.
			popup.setLocationPoint(new GeoPoint2(point.getY(), point.getX()));
		}
	}

	public void show() {
		if (popup != null) {
			popup.setVisible(true);
		}
	}

	public void show(GeoPoint point) {
		// A null or invalid point returns early, so the popup keeps its previous location and
		// visibility.
		if (point == null || !point.isValid()) {
			return;
		}
		setPoint(point);
		show();
	}

	public void show(GeoPoint point, ViewGroup view) {
		if (point == null || !point.isValid()) {
			return;
		}
		setPoint(point);
		setContent(view);
		show();
	}

	public void setOnInfoWindowClickListner(OnInfoWindowClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * Vertical layout with a blue title above a red snippet, on the nine-patch background when it
	 * loads and the default background otherwise.
	 */
	static public class DefaultInfoView extends LinearLayout {
		private TextView titleView = null;
		private TextView snippetView = null;

		public DefaultInfoView(Context context) {
			super(context);
			Drawable d = CommonUtils.loadNinePatch(getResources(), "/assets/infowindow_bg.9.png");
			if (d != null) {
				this.setBackgroundDrawable(d);
			}
			this.setOrientation(VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Margins are left, top, right, bottom in pixels: 10, 10, 10, 5 for the title and 10,
			// 5, 10, 40 for the snippet.
			lp.setMargins(10, 10, 10, 5);
			titleView = new TextView(getContext());
			titleView.setTextColor(Color.BLUE);
			this.addView(titleView, lp);
			// A new LayoutParams is created because the first instance is now attached to
			// titleView.
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(10, 5, 10, 40);
			snippetView = new TextView(getContext());
			snippetView.setTextColor(Color.RED);
			this.addView(snippetView, lp);
		}

		public void setTitle(String text) {
			titleView.setText(text);
		}

		public void setSnippet(String text) {
			snippetView.setText(text);
		}

	}

	/** Click listener for popup of InfoWindow */
	public static interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}
}
