/*
 * Checks that WKT is read into the SDK's geometry types, written back as the same text, and
 * measured for area and length.
 */
package com.zaltetia.android.maps.v3.geometry;

import static org.junit.Assert.*;

import org.junit.Test;

import com.zaltetia.android.maps.v3.io.GeometryReader;

public class GeometryTest {

	private static Geometry wkt(String text) throws Exception {
		return GeometryReader.getInstance().read(text);
	}

	@Test
	public void wktRoundTripsThroughTheSdkTypes() throws Exception {
		String[] texts = { "POINT (116.3 39.9)", "LINESTRING (0 0, 3 4, 3 8)",
				"POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))",
				"GEOMETRYCOLLECTION (POINT (1 2), LINESTRING (0 0, 1 1))" };
		// toString must reproduce each input text exactly, spacing and parentheses included.
		for (String text : texts)
			assertEquals(text, wkt(text).toString());
		GeoPolygon polygon = (GeoPolygon) wkt(texts[2]);
		// The outer ring's text has five coordinates, with the first repeated at the end, yet
		// getNumPoints is 4.
		assertEquals(4, polygon.getExteriorRing().getNumPoints());
		assertEquals(1, polygon.getNumInteriorRing());
		assertTrue(wkt("LINEARRING (0 0, 1 0, 1 1, 0 0)") instanceof GeoLinearRing);
	}

	@Test(expected = Exception.class)
	public void badWktIsRefused() throws Exception {
		// A polygon ring of only two points must make read throw.
		wkt("POLYGON ((0 0, 1 1))");
	}

	@Test
	public void areaAndLengthOfPolygonsAndLines() throws Exception {
		Geometry polygon = wkt("POLYGON ((1 1, 11 1, 11 11, 1 11, 1 1), (3 3, 3 5, 5 5, 5 3, 3 3))");
		// 10 × 10 minus the 2 × 2 hole is 96; the length adds the perimeters of both rings, 40 +
		// 8.
		assertEquals(96, polygon.getArea(), 1e-9);
		assertEquals(48, polygon.getLength(), 1e-9);
		Geometry line = wkt("LINESTRING (0 0, 3 4, 3 8)");
		// The segments are 5 long (a 3-4-5 triangle) and 4 long.
		assertEquals(9, line.getLength(), 1e-9);
		assertEquals(0, line.getArea(), 0);
		assertEquals(Math.PI, new GeoPolygon(new GeometryFactory().createCircle(new Coordinate(5, 5), 1)).getArea(), 1e-3);
	}
}
