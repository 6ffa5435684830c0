/*
 * Checks the reference built from SRID 4326 against one built from 3857; project returns false
 * between the two.
 */
package com.zaltetia.android.maps.v3.geometry;

import static org.junit.Assert.*;

import org.junit.Test;

public class SpatialReferenceTest {

	@Test
	public void createReadsTheWgs84Text() {
		SpatialReference sr = SpatialReference.create(4326);
		assertEquals(SpatialReference.Type.GEOGRAPHIC, sr.getCoordinateSystemType());
		assertEquals(6378137, sr.getSemiMajorAxis(), 0);
		assertEquals(new Envelope(-180, -90, 180, 90), sr.getPannableExtent());
		assertEquals("WGS 84", sr.getCRS().getName());
		assertTrue(sr.isWGS84());
		SpatialReference other = SpatialReference.create(3857);
		assertFalse(other.isWGS84());
		assertNotEquals(sr, other);
		assertFalse(GeometryEngine.project(1, 2, sr, other));
		// project succeeds into a separately created 4326 reference, so it does not need the same
		// instance.
		assertTrue(GeometryEngine.project(1, 2, sr, SpatialReference.create(4326)));
	}
}
