/*
 * Lets the user draw shapes on the map and keeps them as graphics on this layer. beginDraw picks a
 * mode and turns off map rotation, tilt and POI clicks. In DRAW_PAINT it lays a full-size
 * SketchView over the map; that view records a finger stroke and, when the finger lifts, turns it
 * into a point, line or polygon in longitude/latitude and reports its WKT. The other modes build
 * the shape one tap at a time in onSingleTap: each tap replaces drawingGraphic, and vertex markers
 * are kept in graphics2. endDraw turns the gestures back on, reports tap-built shapes and sets
 * mode back to DRAW_NULL, so beginDraw must be called again before each new drawing.
 */
package com.zaltetia.android.maps.v3.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;

import com.zaltetia.android.maps.v3.MapView;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.geometry.Coordinate;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoCircle;
import com.zaltetia.android.maps.v3.geometry.GeoLineString;
import com.zaltetia.android.maps.v3.geometry.GeoLinearRing;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.GeoPolygon;
import com.zaltetia.android.maps.v3.geometry.Geometry;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;
import com.zaltetia.android.maps.v3.graphics.BitmapDescriptorFactory;
import com.zaltetia.android.maps.v3.graphics.Circle;
import com.zaltetia.android.maps.v3.graphics.Graphic;
import com.zaltetia.android.maps.v3.symbol.FillSymbol;
import com.zaltetia.android.maps.v3.symbol.LineSymbol;
import com.zaltetia.android.maps.v3.symbol.MarkerSymbol;
import com.zaltetia.android.maps.v3.symbol.PictureMarkerSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleFillSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleLineSymbol;
import com.mirora.GeoPoint2;
import com.mirora.PointF2;
import com.mirora.device.DisplayInfo;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

final public class UIGraphicsLayer extends GraphicsLayer {

	/**
	 * Receives the text of a finished shape, together with the bufferRadius that was in effect
	 * when it was drawn.
	 */
	public interface OnPaintFinishedListener {
		public abstract void onPaintFinished(String wkt, double radius);
	}

    /**
     * These symbols stay null until a setter or the first beginDraw fills them; beginDraw keeps
     * any symbol that is already set.
     */
    private SimpleLineSymbol lineSymbol;
    private SimpleFillSymbol fillSymbol;
    private MarkerSymbol markerSymbol;

    /**
     * When true, each tapped vertex also gets a marker graphic, which is tracked in graphics2 so
     * it can be removed later.
     */
    private boolean pathNodesVisible = true;
	
    /**
     * DRAW_NULL means no drawing is active; beginDraw starts only from DRAW_NULL, and endDraw
     * always sets it back.
     */
    private MODE mode;
    
    /**
     * Null when no MapView was given; each place that uses it checks for null first.
     */
    private SketchView sketchView = null;

	/**
	 * beginDraw styles this from lineSymbol, so the live finger stroke has the same width and
	 * color as the final line.
	 */
	private Paint strokePaint;

	private MapView mapView2;

	/**
	 * Graphics added to the layer besides drawingGraphic: vertex markers, and in DRAW_PAINT the
	 * finished shapes; removeGraphicPainted takes all of them off the layer.
	 */
	private CopyOnWriteArrayList<Graphic> graphics2;

	/**
	 * Zero or below means no buffer; for painted lines it goes through metersToDegrees, so it is
	 * treated as meters there.
	 */
	private double bufferRadius;

	/**
	 * The shape being built by taps; each tap removes it from the layer and adds a rebuilt one in
	 * its place.
	 */
	private Graphic drawingGraphic;
	
	/**
	 * The corner where an envelope starts; the opposite corner is always the latest tap.
	 */
	private GeoPoint firstPoint;

	/**
	 * Marker for the envelope's current opposite corner; it is replaced on each later tap.
	 */
	private Graphic envelopeGraphic;

	private OnPaintFinishedListener paintListener;
	
    private class SketchView extends View {
		private Path path;
		private ArrayList<Point> touchPoints;
		private GeometryFactory geometryFactory;
		
		public SketchView(Context context) {
			super(context);
			this.setDrawingCacheEnabled(false);

			path = new Path();
			touchPoints = new ArrayList<Point>();
			geometryFactory = new GeometryFactory();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, strokePaint);
			super.onDraw(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			// Returning true in every mode consumes each touch, so the map under the overlay gets
			// none while it is attached; only DRAW_PAINT records them.
			switch (mode) {
			case DRAW_PAINT:
				handleTouch(event);
				break;
			}
			invalidate();

			return true;
		}
		public void clearPath() {
			path.rewind();
		}
		
		private void handleTouch(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new stroke first clears everything the previous stroke or taps left on the
				// layer, so at most one painted shape exists at a time.
				removeGraphicPainted();
				path.moveTo(event.getX(), event.getY());
				// Points are cut to whole pixels and kept separately, because the path is only
				// used for on-screen display.
				touchPoints.add(new Point((int) event.getX(),
						(int) event.getY()));
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(event.getX(), event.getY());
				touchPoints.add(new Point((int) event.getX(),
						(int) event.getY()));
				break;
			case MotionEvent.ACTION_UP:
				finishSketch();
				break;
			}
		}
		
		/**
		 * Sorts the stroke into a point, line or closed shape, converts each pixel through the map
		 * engine to longitude/latitude, builds the graphics, reports the WKT, adds the graphics to
		 * the layer and refreshes the map.
		 */
		private void finishSketch() {
			if (touchPoints.size() <= 0) {
				return;
			}
			
			// The bounds must be read before rewind empties the path.
			RectF bounds = new RectF();
			path.computeBounds(bounds, false);
			
			path.rewind();

			// 0: single point, 1: open line, 2: closed shape
			int geometryType = -1;
			if (touchPoints.size() == 1) {
				geometryType = 0;
			} else {
				// Example: start (100,100) and end (130,140) are 50 pixels apart, which is not
				// below 50, so the stroke is an open line; an end of (120,130) is about 36 away,
				// and the stroke becomes a closed shape if it also spans more than 50 pixels in
				// width or height, which keeps a small scribble from closing.
				if (Math.hypot(touchPoints.get(0).x
						- touchPoints.get(touchPoints.size() - 1).x,
						touchPoints.get(0).y
								- touchPoints.get(touchPoints.size() - 1).y) < 50
						&& Math.max(bounds.width(), bounds.height()) > 50) {
					geometryType = 2;
				} else {
					geometryType = 1;
				}
			}

			String wkt = null;
			
			switch (geometryType) {
			case 0:
				PointF2 pointf2 = new PointF2(touchPoints.get(0).x,
						touchPoints.get(0).y);
				GeoPoint2 geoPoint = MapViewHelper.getEngine(mapView2).fromScreenPoint(pointf2);
				// JTS coordinates take x as longitude and y as latitude, so the WKT reads "POINT
				// (lon lat)".
				com.vividsolutions.jts.geom.Point point = geometryFactory.createPoint(new com.vividsolutions.jts.geom.Coordinate(
						geoPoint.longitude, geoPoint.latitude));
				wkt = point.toText();

				// A painted point is only shown through this circle; with no radius, no graphic is
				// added for it.
				if (bufferRadius > 0) {
					Circle circle = new Circle(new GeoPoint(new Coordinate(geoPoint.longitude, geoPoint.latitude)), bufferRadius, fillSymbol.getColor(), lineSymbol.getColor(), (int) lineSymbol.getWidth());
					graphics2.add(circle);
				}
				break;
			case 1:
				com.vividsolutions.jts.geom.Coordinate[] coords = new com.vividsolutions.jts.geom.Coordinate[touchPoints.size()];
				int i = 0;
				for (Point touchPoint : touchPoints) {
					pointf2 = new PointF2(touchPoint.x, touchPoint.y);
					geoPoint = MapViewHelper.getEngine(mapView2).fromScreenPoint(pointf2);
					coords[i++] = new com.vividsolutions.jts.geom.Coordinate(geoPoint.longitude,
							geoPoint.latitude);
				}
				LineString lineString = geometryFactory.createLineString(coords);
				wkt = lineString.toText();
				
				if (bufferRadius > 0) {
					// JTS buffers in the geometry's own units, which are degrees here, so the
					// radius is converted first.
					double realRadius = mapView2.getMap().metersToDegrees(bufferRadius);
					Graphic bufferGraphic = new Graphic(Geometry.fromJTSGeometry(lineString.buffer(realRadius)), fillSymbol);
					graphics2.add(bufferGraphic);
				}
				
				graphics2.add(new Graphic(Geometry.fromJTSGeometry(lineString), lineSymbol));
				break;
			case 2:
				// The extra slot closes the ring, because JTS needs a polygon's last coordinate to
				// equal its first; coords[i] repeats coords[0].
				coords = new com.vividsolutions.jts.geom.Coordinate[touchPoints.size() + 1];
				i = 0;
				for (Point touchPoint : touchPoints) {
					pointf2 = new PointF2(touchPoint.x, touchPoint.y);
					geoPoint = MapViewHelper.getEngine(mapView2).fromScreenPoint(pointf2);
					coords[i++] = new com.vividsolutions.jts.geom.Coordinate(geoPoint.longitude,
							geoPoint.latitude);
				}
				coords[i] = coords[0];
				Polygon polygon = geometryFactory.createPolygon(coords);
				wkt = polygon.toText();

				// Fill and outline are two separate graphics: the polygon with fillSymbol and its
				// exterior ring with lineSymbol.
				graphics2.add(new Graphic(Geometry.fromJTSGeometry(polygon), fillSymbol));
				graphics2.add(new Graphic(Geometry.fromJTSGeometry(polygon.getExteriorRing()), lineSymbol));
				break;
			}
			// The listener is called before the new graphics are added to the layer.
			if (paintListener != null) {
				paintListener.onPaintFinished(wkt, bufferRadius);
			}
			touchPoints.clear();
			
			// graphics2 was emptied at ACTION_DOWN, so it now holds only this stroke's graphics,
			// and they are added in one call.
			Graphic[] graphicsArray = new Graphic[graphics2.size()];
			addGraphics(graphics2.toArray(graphicsArray));

			mapView2.getMap().refreshMap();
		}		
	}

	/**
	 * DRAW_PAINT is the freehand mode handled by SketchView, DRAW_NULL means no drawing, and the
	 * other modes are built in onSingleTap.
	 */
	public static enum MODE {
		DRAW_NULL,
		DRAW_POINT,
		DRAW_POLYLINE, 
		DRAW_POLYGON, 
		DRAW_CIRCLE, 
		DRAW_ENVELOPE,
		DRAW_PAINT
	}
	
	public UIGraphicsLayer(MapView mapView2) {
		this(mapView2, null, null);
	}
	
	/**
	 * mapView2 may be null; then no SketchView is created and beginDraw and endDraw return at
	 * once.
	 */
	public UIGraphicsLayer(MapView mapView2, SpatialReference referenceIn,
			Envelope envelopeIn) {
		super(referenceIn, envelopeIn);
		
		mode = MODE.DRAW_NULL;
		this.mapView2 = mapView2;
		if (mapView2 != null) {
			sketchView = new SketchView(mapView2.getContext());
		}

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		
		graphics2 = new CopyOnWriteArrayList<Graphic>();
	}
	
	@Override
	protected void load() {
		super.load();
	}
	
	/**
	 * Does nothing when the map is missing or a drawing is already active, so endDraw must come
	 * before a switch of mode; DRAW_PAINT also stops panning until endDraw.
	 */
	public void beginDraw(MODE mode) {
		if (mapView2 == null || mapView2.getMap() == null) {
			return;
		}
		if (!this.mode.equals(MODE.DRAW_NULL)) {
			return;
		}
		
	// Initialize the symbols if not done yet
		if (lineSymbol == null)
			lineSymbol = new SimpleLineSymbol(Color.BLACK, 3 * DisplayInfo.displayMetrics.density);

	    if (fillSymbol == null)
			fillSymbol = new SimpleFillSymbol(Color.BLACK);
	    
	    if (markerSymbol == null)
	    	markerSymbol = new PictureMarkerSymbol(BitmapDescriptorFactory.fromAsset("marker_new_default.png"), 0.5f, 0.5f);
	    
	    this.mode = mode;
	    
		mapView2.getMap().setRotatableByGesture(false);
		mapView2.getMap().setTiltableByGesture(false);
	    mapView2.getMap().setPOIClickableByGesture(false);
		
		switch (mode) {
			case DRAW_PAINT:
				if (sketchView != null) {
					strokePaint.setStrokeWidth(lineSymbol.getWidth());
					strokePaint.setStyle(Paint.Style.STROKE);
					strokePaint.setColor(lineSymbol.getColor());
					sketchView.clearPath();
					// The overlay fills the whole MapView so a stroke can start anywhere on the
					// map.
					mapView2.addView(sketchView, new TableLayout.LayoutParams(
							TableLayout.LayoutParams.FILL_PARENT,
							TableLayout.LayoutParams.FILL_PARENT));
				}
				mapView2.getMap().setPannableByGesture(false);
				break;
		}
	}
	
	/**
	 * Tap-built shapes are reported here using the geometry's toString, while DRAW_PAINT reports
	 * from finishSketch. With removeGraphic false, the markers stay in graphics2 and a later
	 * removeGraphicPainted still removes them, but once drawingGraphic is cleared that method no
	 * longer reaches the kept shape.
	 */
	public void endDraw(boolean removeGraphic) {
		if (mapView2 == null || mapView2.getMap() == null) {
			return;
		}
		
		mapView2.getMap().setRotatableByGesture(true);
		mapView2.getMap().setTiltableByGesture(true);
	    mapView2.getMap().setPOIClickableByGesture(true);

		switch (mode) {
			case DRAW_POINT:
			case DRAW_POLYLINE:
			case DRAW_POLYGON:
			case DRAW_CIRCLE:
			case DRAW_ENVELOPE:
				if (paintListener != null && drawingGraphic != null
						&& drawingGraphic.getGeometry() != null) {
					String wkt = drawingGraphic.getGeometry().toString();
					paintListener.onPaintFinished(wkt, bufferRadius);
				}
				break;
			case DRAW_PAINT:
				if (sketchView != null) {
					mapView2.removeView(sketchView);
				}
				mapView2.getMap().setPannableByGesture(true);
				break;
		}
		if (removeGraphic) {
			removeGraphicPainted();
		}
		// a kept shape stays on the layer; the next drawing starts afresh
		drawingGraphic = null;
		mode = MODE.DRAW_NULL;
	}
	
	public MODE getMode() {
		return mode;
	}

	public LineSymbol getLineSymbol() {
		return lineSymbol;
	}

	public MarkerSymbol getMarkerSymbol() {
		return markerSymbol;
	}
	
	public FillSymbol getFillSymbol() {
		return fillSymbol;
	}

	/**
	 * Takes every sketch graphic tracked by this layer, markers and shapes alike, off the layer
	 * and then refreshes; it needs a non-null mapView2.
	 */
	public void removeGraphicPainted() {
		Graphic[] graphicsArray = new Graphic[graphics2.size()];
		removeGraphic(graphics2.toArray(graphicsArray));
		graphics2.clear();
		if (drawingGraphic != null) {
			removeGraphic(drawingGraphic);
			drawingGraphic = null;
		}
		if (mapView2.getMap() != null) {
			mapView2.getMap().refreshMap();
		}
	}

	@Override
	public void recycle() {
		super.recycle();
	}
	
	public void setOnPaintFinishedListener(OnPaintFinishedListener listener) {
		paintListener = listener;
	}

	public void setBufferRadius(double bufferRadius) {
		this.bufferRadius = bufferRadius;
	}
	
	public void setMarkerSymbol(MarkerSymbol markerSymbol) {
		this.markerSymbol = markerSymbol;
	}

	public void setLineSymbol(SimpleLineSymbol lineSymbol) {
		this.lineSymbol = lineSymbol;
	}

	public void setFillSymbol(SimpleFillSymbol fillSymbol) {
		this.fillSymbol = fillSymbol;
	}

	public void showPathNodes(boolean showPathNodes){
		pathNodesVisible = showPathNodes;
	}
	
	public boolean isShowPathNodes(){
		return pathNodesVisible;
	}
	
	/**
	 * Each tap rebuilds drawingGraphic from its old geometry plus the new point instead of
	 * changing it in place; the result is false only in DRAW_NULL and DRAW_PAINT, which ignore
	 * taps.
	 */
	@Override
	public boolean onSingleTap(GeoPoint pointClicked, PointF localPoint) {
		boolean handled = false;
		Coordinate[] coords = null;
		switch (mode) {
		case DRAW_POINT:
			if (drawingGraphic != null) {
				removeGraphic(drawingGraphic);
			}
			drawingGraphic = new Graphic(pointClicked, markerSymbol);
			addGraphic(drawingGraphic);
			handled = true;
			break;
		case DRAW_POLYLINE:
			if (drawingGraphic != null) {
				removeGraphic(drawingGraphic);
				Coordinate[] oldCoords = drawingGraphic.getGeometry()
						.getCoordinates();
				if (oldCoords != null) {
					coords = new Coordinate[oldCoords.length + 1];
					System.arraycopy(oldCoords, 0, coords, 0, oldCoords.length);
					coords[coords.length - 1] = pointClicked.getCoordinate();
				}
			} else {
				coords = new Coordinate[1];
				coords[0] = pointClicked.getCoordinate();
			}
			drawingGraphic = new Graphic(new GeoLineString(coords), lineSymbol);
			if (pathNodesVisible) {
				Graphic graphic = null;
				graphic = new Graphic(pointClicked, markerSymbol);
				graphics2.add(graphic);
				addGraphic(graphic);
				// A marker was just added, so graphics2 is not empty, and the shape is inserted at
				// the first marker's index, ahead of the markers in the layer's order.
				if(graphics2.size() > 0){
					int minGraphicIndex = indexOfGraphic(graphics2.get(0));
					addGraphic(drawingGraphic, minGraphicIndex);
				}else{
					addGraphic(drawingGraphic);
				}
			}else{
				addGraphic(drawingGraphic);
			}
			handled = true;
			break;
		case DRAW_POLYGON:
			if (drawingGraphic != null) {
				removeGraphic(drawingGraphic);
				Coordinate[] oldCoords = drawingGraphic.getGeometry()
						.getCoordinates();
				if (oldCoords != null) {
					coords = new Coordinate[oldCoords.length + 1];
					System.arraycopy(oldCoords, 0, coords, 0, oldCoords.length);
					coords[coords.length - 1] = pointClicked.getCoordinate();
				}
			} else {
				coords = new Coordinate[1];
				coords[0] = pointClicked.getCoordinate();
			}
			// Fewer than three points cannot form a ring, so the first two taps show a line, and
			// from the third tap on the shape is a polygon.
			if (coords.length < 3) {
				drawingGraphic = new Graphic(new GeoLineString(coords),
						lineSymbol);
			} else {
				drawingGraphic = new Graphic(new GeoPolygon(new GeoLinearRing(
						coords)), fillSymbol);
			}
			if (pathNodesVisible) {
				Graphic graphic = null;
				graphic = new Graphic(pointClicked, markerSymbol);
				graphics2.add(graphic);
				addGraphic(graphic);
				if(graphics2.size() > 0){
					int minGraphicIndex = indexOfGraphic(graphics2.get(0));
					addGraphic(drawingGraphic, minGraphicIndex);
				}else{
					addGraphic(drawingGraphic);
				}
			}else{
				addGraphic(drawingGraphic);
			}
			handled = true;
			break;
		case DRAW_CIRCLE:
			GeoCircle geoCircle = null;
			if (drawingGraphic != null) {
				removeGraphic(drawingGraphic);
				// The first tap fixes the center with radius 0; each later tap keeps that center
				// and sets the radius from greatCircleMeters between the center and the tap, with
				// y as latitude and x as longitude.
				geoCircle = (GeoCircle) drawingGraphic.getGeometry();
				if (geoCircle != null) {
					Coordinate oldCoords = geoCircle.getCenter();
					double radius = com.mirora.map.GeoPoint2.greatCircleMeters(oldCoords.y,
							oldCoords.x, pointClicked.getY(),
							pointClicked.getX());
					geoCircle = new GeoCircle(oldCoords, radius);
				}
			} else {
				geoCircle = new GeoCircle(pointClicked.getCoordinate(), 0);
				if (pathNodesVisible) {
					Graphic graphic = null;
					graphic = new Graphic(pointClicked, markerSymbol);
					graphics2.add(graphic);
					addGraphic(graphic);
				}
			}
			drawingGraphic = new Graphic(geoCircle, fillSymbol);
			if(pathNodesVisible){
				if(graphics2.size() > 0){
					int minGraphicIndex = indexOfGraphic(graphics2.get(0));
					addGraphic(drawingGraphic, minGraphicIndex);
				}else{
					addGraphic(drawingGraphic);
				}
			}else{
				addGraphic(drawingGraphic);
			}
			handled = true;
			break;
		// The first tap stores firstPoint, and each later tap becomes the opposite corner.
		// Example: a first tap at (0,0) and a tap at (2,1) give the ring (0,0),(2,0),(2,1),(0,1).
		case DRAW_ENVELOPE:
			if (drawingGraphic != null) {
				removeGraphic(drawingGraphic);
				if (pathNodesVisible) {
					graphics2.remove(envelopeGraphic);
					removeGraphic(envelopeGraphic);
					Graphic graphic = null;
					graphic = new Graphic(pointClicked, markerSymbol);
					graphics2.add(graphic);
					addGraphic(graphic);
					envelopeGraphic = graphic;
				}
			} else {
				firstPoint = pointClicked;

				Graphic graphic = null;
				if (pathNodesVisible) {
					graphic = new Graphic(pointClicked, markerSymbol);
					graphics2.add(graphic);
					addGraphic(graphic);
				}
			}
			// On the first tap both corners are the same point, so the polygon has zero area until
			// the second tap.
			if (firstPoint != null) {
				GeoLinearRing outLinearRing = null;
				coords = new Coordinate[4];
				coords[0] = firstPoint.getCoordinate();
				coords[1] = new Coordinate(pointClicked.getCoordinate().x,
						firstPoint.getCoordinate().y);
				coords[2] = pointClicked.getCoordinate();
				coords[3] = new Coordinate(firstPoint.getCoordinate().x,
						pointClicked.getCoordinate().y);
				outLinearRing = new GeoLinearRing(coords);
				drawingGraphic = new Graphic(new GeoPolygon(outLinearRing),
						fillSymbol);
				if(pathNodesVisible){
					if(graphics2.size() > 0){
						int minGraphicIndex = indexOfGraphic(graphics2.get(0));
						addGraphic(drawingGraphic, minGraphicIndex);
					}else{
						addGraphic(drawingGraphic);
					}
				}
				else{
					addGraphic(drawingGraphic);
				}
			}
			handled = true;
			break;
		}
		// The map is refreshed after every tap so the rebuilt shape shows at once.
		if (mapView2.getMap() != null) {
			mapView2.getMap().refreshMap();
		}
		return handled;
	}
}
