/*
 * Parses WKT text with JTS and rebuilds the result as the SDK's own geometry types, recursing
 * through collections. The type checks in convert run most specific first, and ring coordinates
 * lose their repeated closing point.
 */
package com.zaltetia.android.maps.v3.io;

import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;
import com.zaltetia.android.maps.v3.geometry.Coordinate;
import com.zaltetia.android.maps.v3.geometry.GeoLineString;
import com.zaltetia.android.maps.v3.geometry.GeoLinearRing;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.GeoPolygon;
import com.zaltetia.android.maps.v3.geometry.Geometry;
import com.zaltetia.android.maps.v3.geometry.GeometryCollection;
import com.zaltetia.android.maps.v3.geometry.MultiGeoLineString;
import com.zaltetia.android.maps.v3.geometry.MultiGeoPoint;
import com.zaltetia.android.maps.v3.geometry.MultiGeoPolygon;

/** Reads WKT (through JTS) into the SDK's geometries; rings drop their closing point. */
public class GeometryReader {

	/**
	 * One shared instance; read makes a fresh WKTReader each call, so no parser state is shared.
	 */
	private static final GeometryReader instance = new GeometryReader();

	public static GeometryReader getInstance() {
		return instance;
	}

	public Geometry read(String wkt) throws Exception {
		// Parse errors from JTS reach the caller unchanged.
		return convert(new WKTReader().read(wkt));
	}

	private static Geometry convert(com.vividsolutions.jts.geom.Geometry g) {
		if (g instanceof Point)
			return new GeoPoint(g.isEmpty() ? null : Coordinate.fromJTSCoordinate(g.getCoordinate()));
		// LinearRing extends LineString in JTS, so it is tested first to keep rings from becoming
		// plain lines.
		if (g instanceof LinearRing)
			return ring((LinearRing) g);
		if (g instanceof LineString)
			return new GeoLineString(coords(g.getCoordinates(), 0));
		if (g instanceof Polygon) {
			Polygon p = (Polygon) g;
			GeoLinearRing[] holes = new GeoLinearRing[p.getNumInteriorRing()];
			for (int i = 0; i < holes.length; i++)
				holes[i] = ring(p.getInteriorRingN(i));
			return new GeoPolygon(ring(p.getExteriorRing()), holes);
		}
		// MultiPoint, MultiLineString and MultiPolygon all extend GeometryCollection in JTS, so
		// they are matched before the generic collection case at the end.
		int n = g.getNumGeometries();
		if (g instanceof MultiPoint) {
			GeoPoint[] parts = new GeoPoint[n];
			// The cast holds because each part of a MultiPoint is a Point, which converts to a
			// GeoPoint.
			for (int i = 0; i < n; i++) parts[i] = (GeoPoint) convert(g.getGeometryN(i));
			return new MultiGeoPoint(parts);
		}
		if (g instanceof MultiLineString) {
			GeoLineString[] parts = new GeoLineString[n];
			for (int i = 0; i < n; i++) parts[i] = (GeoLineString) convert(g.getGeometryN(i));
			return new MultiGeoLineString(parts);
		}
		if (g instanceof MultiPolygon) {
			GeoPolygon[] parts = new GeoPolygon[n];
			for (int i = 0; i < n; i++) parts[i] = (GeoPolygon) convert(g.getGeometryN(i));
			return new MultiGeoPolygon(parts);
		}
		Geometry[] parts = new Geometry[n];
		for (int i = 0; i < n; i++) parts[i] = convert(g.getGeometryN(i));
		return new GeometryCollection(parts);
	}

	private static GeoLinearRing ring(LineString r) {
		// A closed ring repeats its first point at the end, so that one is dropped: a 5-coordinate
		// square becomes 4; an empty ring drops nothing, avoiding a negative length.
		return new GeoLinearRing(coords(r.getCoordinates(), r.isEmpty() ? 0 : 1));
	}

	private static Coordinate[] coords(com.vividsolutions.jts.geom.Coordinate[] c, int drop) {
		Coordinate[] ret = new Coordinate[c.length - drop];
		for (int i = 0; i < ret.length; i++)
			ret[i] = Coordinate.fromJTSCoordinate(c[i]);
		return ret;
	}
}
