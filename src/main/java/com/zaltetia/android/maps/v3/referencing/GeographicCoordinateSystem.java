/*
 * Holds a geographic coordinate system as plain values: a name and a Datum, which in turn names a
 * Spheroid given by its semi-major axis and inverse flattening. Every field is final and set once
 * in a constructor, and the getters return it as stored. WktParser builds these objects from the
 * DATUM and SPHEROID nodes of a WKT string.
 */
package com.zaltetia.android.maps.v3.referencing;

/** A GEOGCS: longitude/latitude on a datum's spheroid. */
public class GeographicCoordinateSystem extends CoordinateSystem {

	/** A DATUM and the SPHEROID it uses. */
	public static class Datum {
		private final String name;
		private final Spheroid spheroid;

		public Datum(String name, Spheroid spheroid) {
			this.name = name;
			this.spheroid = spheroid;
		}

		public String getName() {
			return name;
		}

		public Spheroid getSpheroid() {
			return spheroid;
		}
	}

	/** A SPHEROID: semi-major axis in metres and inverse flattening. */
	public static class Spheroid {
		private final String name;
		private final double semiMajorAxis;
		/**
		 * Inverse flattening is 1/f with f = (a - b)/a, so a value of 300 puts the polar radius b
		 * at a·(1 - 1/300).
		 */
		private final double inverseFlattening;

		public Spheroid(String name, double semiMajorAxis, double inverseFlattening) {
			this.name = name;
			this.semiMajorAxis = semiMajorAxis;
			this.inverseFlattening = inverseFlattening;
		}

		public String getName() {
			return name;
		}

		public double getSemiMajorAxis() {
			return semiMajorAxis;
		}

		public double getInverseFlattening() {
			return inverseFlattening;
		}
	}

	private final Datum datum;

	public GeographicCoordinateSystem(String name, Datum datum) {
		super(name);
		this.datum = datum;
	}

	public Datum getDatum() {
		return datum;
	}
}
