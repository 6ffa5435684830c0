/*
 * Shows the device position as two graphics: an accuracy circle drawn with a fill symbol and a
 * picture marker on top of it. The constructor builds both symbols through the setters. Each call
 * to setLocation replaces the layer's graphics with a new circle and marker. Coordinates arrive as
 * WGS84 longitude and latitude and are projected to the map's spatial reference when its SRID
 * differs. In FOLLOWING mode each new location also recenters the map.
 */
package com.zaltetia.android.maps.v3.layers;

import android.graphics.Color;
import android.location.Location;

import com.zaltetia.android.maps.v3.geometry.GeoCircle;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.GeometryEngine;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;
import com.zaltetia.android.maps.v3.graphics.BitmapDescriptor;
import com.zaltetia.android.maps.v3.graphics.BitmapDescriptorFactory;
import com.zaltetia.android.maps.v3.graphics.Graphic;
import com.zaltetia.android.maps.v3.symbol.LineSymbol;
import com.zaltetia.android.maps.v3.symbol.PictureMarkerSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleFillSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleLineSymbol;

/**
 * MyLocationLayer is a {@linkplain Layer} object capable of showing device's locations.
 * The location is drawn as a marker with a circle showing its accuracy.
 */
public final class MyLocationLayer extends GraphicsLayer {

  /**
   * Shared by every marker graphic; setIcon swaps its picture rather than building a new symbol.
   */
  private PictureMarkerSymbol markerSymbol;
  /**
   * Holds the circle's fill and outline. The fill and outline setters each create it on first use,
   * so they can be called in any order.
   */
  private SimpleFillSymbol fillSymbol;
  private Location location = null;
  private LocationMode mode = LocationMode.NORMAL;

  public static enum LocationMode {
    FOLLOWING, NORMAL;
  }

  /**
   * Creates the layer with the default icon and colors.
   */
  public MyLocationLayer() {
    // Default fill is blue at alpha 100 of 255, with an opaque blue outline of width 2.
    this(BitmapDescriptorFactory.fromAsset("marker_gps_default.png"), Color.argb(100, 0, 0, 255),
        Color.argb(255, 0, 0, 255), 2);
  }

  public MyLocationLayer(BitmapDescriptor icon, int fillColor, int strokeColor, int strokeWidth) {
    // A null envelope makes GraphicsLayer use the WGS84 pannable extent as the full extent.
    super(SpatialReference.create(SpatialReference.WKID_WGS84), null);
    if (icon == null) {
      icon = BitmapDescriptorFactory.fromAsset("marker_gps_default.png");
    }

    setIcon(icon);
    setFillColor(fillColor);
    setStrokeColor(strokeColor);
    setStrokeWidth(strokeWidth);
  }

  @Override
  protected void load() {

    super.load();
  }

  public void refresh() {
  }

  /**
   * Retrieve latest Location information.
   * 
   * @return the latest location, or null if none has been set.
   */

  public Location getLocation() {

    return location;
  }

  /**
   * Sets the icon used to mark the current location.
   * 
   * @param icon the marker icon
   */

  public void setIcon(BitmapDescriptor icon) {
    if (icon == null) {
      return;
    }

    if (markerSymbol == null) {
      markerSymbol = new PictureMarkerSymbol(icon);
    }

    // The old picture is read before it is replaced so it can be recycled afterwards. Recycling is
    // skipped when it equals the new icon, as on the first call where the symbol was just built
    // from that icon, or when it is already recycled.
    BitmapDescriptor origIcon = markerSymbol.getPicture();
    markerSymbol.setPicture(icon);

    if (origIcon != null && !origIcon.equals(icon) && !origIcon.isRecycled()) {
      origIcon.recycle();
    }
  }

  /**
   * Shows the given location on the map.
   * 
   * @param location the device's location
   */

  public void setLocation(Location location) {

    if (location == null) {
      return;
    }
    this.location = location;
    // location needs to be converted to mapEngine's spatial position

    try {
      // Clearing first keeps at most one circle and one marker in the layer.
      this.removeAll();

      GeoPoint point = new GeoPoint(location.getLongitude(), location.getLatitude());

      double accuracy = 0;
      // Needs mapView to be set. Otherwise the catch ends the call after the graphics are cleared
      // and the location is stored.
      SpatialReference mapSR = mapView.getMap().getSpatialReference();
      SpatialReference wgs84 = getDefaultSpatialReference();

      // If the map uses another SRID, the point is projected; if the SRID matches, longitude and
      // latitude are used directly.
      if (mapSR.getSRID() != wgs84.getSRID()) {
        point = GeometryEngine.project(point, wgs84, mapSR);
      }

      accuracy = location.getAccuracy();

      // draw accuracy by circle
      GeoCircle geoCircle = new GeoCircle(point.getX(), point.getY(), accuracy);
      // The circle is added before the marker, so the marker gets the higher index.
      Graphic circle = new Graphic(geoCircle, fillSymbol);
      addGraphic(circle);

      Graphic graphic = new Graphic(point, markerSymbol);
      addGraphic(graphic);

      if (mode == LocationMode.FOLLOWING) {
        this.mapView.getMap().centerAt(point, true);
      }
      this.mapView.getMap().refreshMap();
    } catch (Exception e) {
    }
  }

  public void setFillColor(int color) {
    if (fillSymbol == null) {
      fillSymbol = new SimpleFillSymbol(color);
    }
    fillSymbol.setColor(color);
  }

  public void setStrokeColor(int color) {
    if (fillSymbol == null) {
      fillSymbol = new SimpleFillSymbol(color);
    }

    LineSymbol outlineSymbol = fillSymbol.getOutline();
    if (outlineSymbol == null) {
      // A new outline starts at width 2.0 until setStrokeWidth changes it.
      outlineSymbol = new SimpleLineSymbol(color, 2.0F);
    }

    outlineSymbol.setColor(color);
    fillSymbol.setOutline(outlineSymbol);
  }

  public void setStrokeWidth(int width) {
    if (fillSymbol == null) {
      fillSymbol = new SimpleFillSymbol(Color.TRANSPARENT);
    }

    LineSymbol outlineSymbol = fillSymbol.getOutline();
    if (outlineSymbol == null) {
      // With no outline yet, opaque blue is used as its color.
      outlineSymbol = new SimpleLineSymbol(Color.argb(255, 0, 0, 255), 2.0F);
    }

    outlineSymbol.setWidth(width);
    fillSymbol.setOutline(outlineSymbol);
  }

  public void setMode(LocationMode mode) {
    // A null mode is ignored and the previous mode stays.
    if (mode == null) {
      return;
    }

    this.mode = mode;
  }

}
