/*
 * Composite geometry that keeps an array of child geometries and answers most queries by walking
 * that array in order. Counts, area and length are sums over the children, dimension is the
 * highest child dimension, and emptiness and validity depend on every child. getCoordinates joins
 * the child coordinates into one array sized by getNumPoints, and the envelope is built from each
 * child's cached envelope. Component filters visit the collection before its children, so
 * geometryHasChanged clears the cached envelope at every level.
 */
package com.zaltetia.android.maps.v3.geometry;

/**
 * 一个GeometryCollection是一个Geometry，它本身由几何对象组成的集合。
 * 
 */
public class GeometryCollection extends Geometry {
	private static final long serialVersionUID = 1L;

	protected Geometry[] geometries = null;

	/**
	 * A null array is replaced by an empty one, so every loop below can read geometries.length
	 * without a null check; the array passed in is stored by reference.
	 */
	public GeometryCollection(Geometry[] geometries) {
		if (geometries == null)
			geometries = new Geometry[0];
		this.geometries = geometries;
	}

	/**
	 * Visiting this before the children lets the base class's invalidate filter clear the
	 * collection's own envelope as well as each child's.
	 */
	public void apply(GeometryComponentFilter filter) {
		filter.filter(this);
		for (int i = 0; i < geometries.length; i++) {
			geometries[i].apply(filter);
		}
	}

	public void apply(CoordinateFilter filter) {
		for (int i = 0; i < geometries.length; i++) {
			geometries[i].apply(filter);
		}
	}

	public String getType() {
		return "GeometryCollection";
	}

	public Coordinate[] getCoordinates() {
		// k starts at -1 and is increased before each write, so the first coordinate lands at
		// index 0. Example: children with 2 and 3 points give an array of 5, filled at indices 0-1
		// and then 2-4; each child's coordinate count must match its getNumPoints.
		Coordinate[] coordinates1 = new Coordinate[getNumPoints()];
		int k = -1;
		for (int i = 0; i < geometries.length; i++) {
			Coordinate[] component = geometries[i].getCoordinates();
			for (int j = 0; j < component.length; j++) {
				k++;
				coordinates1[k] = component[j];
			}
		}
		return coordinates1;

	}

	public int getNumGeometries() {
		return geometries.length;
	}

	public Geometry getGeometryN(int n) {
		// An index at or past the child count gives null instead of an exception, while a negative
		// index goes straight to the array access.
		if (n >= geometries.length)
			return null;
		return geometries[n];
	}


	public int getNumPoints() {
		int numPoints = 0;
		for (int i = 0; i < geometries.length; i++) {
			numPoints += geometries[i].getNumPoints();
		}
		return numPoints;

	}

	public boolean isEmpty() {
		// A collection with no children counts as empty; it is non-empty as soon as any child has
		// points.
		for (int i = 0; i < geometries.length; i++) {
			if (!geometries[i].isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean isValid() {
		for (Geometry g : geometries)
			if (!g.isValid())
				return false;
		return true;
	}

	public int getDimension() {
		// Starting at -1 means a collection with no children reports dimension -1; otherwise
		// children of dimension 0 and 2 give 2.
		int dimension = -1;
		for (int i = 0; i < geometries.length; i++) {
			dimension = Math.max(dimension, geometries[i].getDimension());
		}
		return dimension;
	}

	public double getArea() {
		double area = 0.0;
		for (int i = 0; i < geometries.length; i++) {
			area += geometries[i].getArea();
		}
		return area;
	}

	public double getLength() {
		double sum = 0.0;
		for (int i = 0; i < geometries.length; i++) {
			sum += geometries[i].getLength();
		}
		return sum;
	}

	public boolean equals(Geometry gc, double tolerance) {
		// The class check comes first, so the cast below only meets a collection of the same
		// class; children are then compared pairwise by index, so the same children in a different
		// order are not equal.
		if (!hasSameClass(gc))
			return false;
		GeometryCollection et = (GeometryCollection) gc;
		if (geometries.length != et.geometries.length)
			return false;
		for (int i = 0; i < geometries.length; i++)
			if (!geometries[i].equals(et.geometries[i], tolerance))
				return false;
		return true;
	}

	public Object clone() {
		// super.clone already copies the envelope; the child array is rebuilt from clones so the
		// copy holds its own children, and null is passed on from the base clone's failure path.
		GeometryCollection cloned = (GeometryCollection) super.clone();
		if (cloned == null) {
			return null;
		}
		cloned.geometries = new Geometry[this.geometries.length];
		for (int i = 0; i < this.geometries.length; i++) {
			cloned.geometries[i] = (Geometry) this.geometries[i].clone();
		}
		return cloned;
	}

	protected Envelope computeEnvelope() {
		// Each child contributes its own cached envelope through getEnvelope rather than its raw
		// coordinates.
		Envelope envelope = new Envelope();
		for (int i = 0; i < geometries.length; i++) {
			envelope.expandToInclude(geometries[i].getEnvelope());
		}
		return envelope;
	}
	
	public com.vividsolutions.jts.geom.Geometry toJTSGeometry()
	{
		com.vividsolutions.jts.geom.Geometry[] geoms = new com.vividsolutions.jts.geom.Geometry[geometries.length];
		for (int i = 0; i < geometries.length; i++)
			geoms[i] = geometries[i].toJTSGeometry();
		
		return factory.createGeometryCollection(geoms);
	}
}
