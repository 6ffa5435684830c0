/*
 * Checks GeometryEngine's buffer, overlay operations and predicates, and geodesic distance, all in
 * the WGS 84 reference built from SRID 4326.
 */
package com.zaltetia.android.maps.v3.geometry;

import static org.junit.Assert.*;

import org.junit.Test;

public class GeometryEngineTest {

	private final SpatialReference wgs84 = SpatialReference.create(4326);

	/**
	 * Corners run counter-clockwise from (x, y), and the first corner is not repeated at the end.
	 */
	private static GeoPolygon square(double x, double y, double size) {
		return new GeoPolygon(new GeoLinearRing(new Coordinate[] { new Coordinate(x, y), new Coordinate(x + size, y),
				new Coordinate(x + size, y + size), new Coordinate(x, y + size) }));
	}

	@Test
	public void bufferOfPointIsRoundPolygonAroundIt() {
		GeoPolygon buffer = GeometryEngine.buffer(new GeoPoint(5, 5), wgs84, 2);
		// A radius-2 buffer should have area π·4, and the 0.1 tolerance allows for its polygon
		// edges; (6,6) is √2 from the centre and (7,7) about 2.83.
		assertEquals(Math.PI * 4, buffer.getArea(), 0.1);
		assertTrue(GeometryEngine.contains(buffer, new GeoPoint(6, 6), wgs84));
		assertFalse(GeometryEngine.contains(buffer, new GeoPoint(7, 7), wgs84));
	}

	@Test
	public void overlayOperationsOfTwoSquares() {
		GeoPolygon a = square(0, 0, 2), b = square(1, 1, 2);
		Geometry both = GeometryEngine.intersect(a, b, wgs84);
		assertTrue(both instanceof GeoPolygon);
		// The overlap is the unit square from 1 to 2, so the union is 4 + 4 - 1 = 7 and a minus b
		// is 4 - 1 = 3.
		assertEquals(1, both.getArea(), 1e-9);
		assertEquals(7, GeometryEngine.union(a, b, wgs84).getArea(), 1e-9);
		assertEquals(3, GeometryEngine.difference(a, b, wgs84).getArea(), 1e-9);
		// square(2, 0, 1) shares a's edge at x = 2.
		assertTrue(GeometryEngine.touches(a, square(2, 0, 1), wgs84));
		Geometry apart = GeometryEngine.union(a, square(5, 5, 1), wgs84);
		assertTrue(apart instanceof MultiGeoPolygon);
		// Disjoint parts give a MultiGeoPolygon whose area is 4 + 1.
		assertEquals(5, apart.getArea(), 1e-9);
		assertTrue(GeometryEngine.intersect(a, square(5, 5, 1), wgs84).isEmpty());
	}

	@Test
	public void geodesicDistanceUsesTheSpheroidAxis() {
		// 6378137 · π / 180 ≈ 111319.49 m per equatorial degree, and 180 degrees is π · 6378137 ≈
		// 20037508.34 m.
		assertEquals(111319.49, GeometryEngine.geodesicDistance(new GeoPoint(0, 0), new GeoPoint(1, 0), wgs84), 0.01);
		assertEquals(20037508.34, GeometryEngine.geodesicDistance(0, 0, 180, 0, wgs84), 0.01);
		assertEquals(0, GeometryEngine.geodesicDistance(120, 30, 120, 30, wgs84), 1e-6);
		// A null reference or a NaN coordinate gives NaN rather than an exception.
		assertTrue(Double.isNaN(GeometryEngine.geodesicDistance(new GeoPoint(0, 0), new GeoPoint(1, 0), null)));
		assertTrue(Double.isNaN(GeometryEngine.geodesicDistance(new GeoPoint(Double.NaN, 0), new GeoPoint(1, 0), wgs84)));
	}
}
