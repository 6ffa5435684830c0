/*
 * Polygon built from an exterior GeoLinearRing and an array of interior rings treated as holes.
 * Null inputs become an empty ring and an empty array, so the ring fields stay non-null.
 * Emptiness, coordinates and envelope come from the exterior ring alone, while point count,
 * perimeter and area also take in each interior ring. A vertex array is computed lazily by
 * getVertexes and cached until invalidateEnvelope clears it.
 */
package com.zaltetia.android.maps.v3.geometry;

import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

public class GeoPolygon extends Geometry {

	private static final long serialVersionUID = 1L;

	protected GeoLinearRing exteriorRing = null;

	protected GeoLinearRing[] interiorRings = null;

	/**
	 * Cache filled on the first getVertexes call and reset to null by invalidateEnvelope.
	 */
	protected double[] vertexes = null;

	public GeoPolygon(GeoLinearRing exteriorRing) {
		this(exteriorRing, null);
	}
	
	public GeoPolygon(GeoLinearRing exteriorRing, GeoLinearRing[] interiorRings) {
		if(exteriorRing==null)
			exteriorRing=new GeoLinearRing(null);
		this.exteriorRing=exteriorRing;
		if(interiorRings==null)
			interiorRings=new GeoLinearRing[0];
		this.interiorRings=interiorRings;
	}

	@Override
	public void apply(GeometryComponentFilter filter) {
		filter.filter(this);
		// Component filters see the polygon first, then the exterior ring, then each interior ring
		// in array order.
		exteriorRing.apply(filter);
		
		for(int i = 0;i < this.interiorRings.length;i++){
			GeoLinearRing ir = this.interiorRings[i];
			ir.apply(filter);
		}
	}

	@Override
	public void apply(CoordinateFilter filter) {}

	@Override
	public String getType(){
		return "GeoPolygon";
	}
	
	@Override
	public Coordinate[] getCoordinates(){
		if(isEmpty()){
			return new Coordinate[0];
		}else
			return exteriorRing.getCoordinates();
	}

	public GeoLineString getExteriorRing(){
		return exteriorRing;
	}
	
	public int getNumInteriorRing(){
		return this.interiorRings.length;
	}
	
	public GeoLineString getInteriorRingN(int i){
		// An index at or past the count gives null; a negative index throws
		// ArrayIndexOutOfBoundsException.
		if(i>=this.interiorRings.length)
			return null;
		else
			return this.interiorRings[i];
	}
	
	@Override
	public int getNumPoints(){
		// Example: an exterior ring of 4 coordinates and one hole of 3 gives 7.
		int numPoints=exteriorRing.getNumPoints();
		for(int i=0;i<this.interiorRings.length;i++){
			numPoints+=this.interiorRings[i].getNumPoints();
		}
		return numPoints;
	}
	
	public double[] getVertexes(){
		// Computed only while the cache is null; computeVertexes returns an empty array here and
		// is protected so it can be overridden.
		if(this.vertexes == null){
			this.vertexes = this.computeVertexes();
		}
		return this.vertexes;
	}
	
	@Override
	public boolean isEmpty(){
		return this.exteriorRing.isEmpty();
	}
	
	@Override
	public boolean isValid(){
		if(!this.exteriorRing.isValid()){
			return false;
		}
		for (GeoLinearRing interiorRing : interiorRings) {
			if(!interiorRing.isValid()){
				return false;
			}
		}
		return true;
	}

	@Override
	public int getDimension(){
		return 2;
	}

	@Override
	public boolean equals(Geometry other, double tolerance) {
		return false;
	}

	@Override
	public double getArea() {
		double area = 0.0;
		// Absolute signed areas make ring orientation irrelevant. Example: a 10 by 10 exterior
		// (100) with a 2 by 2 hole (4) gives 96.
		area += Math.abs(GeometryAlgorithms.signedArea(this.exteriorRing.getCoordinates()));
		for(int i = 0;i < this.interiorRings.length;i++){
			GeoLinearRing ir = this.interiorRings[i];
			area -= Math.abs(GeometryAlgorithms.signedArea(ir.getCoordinates()));
		}
		return area;
	}

	@Override
	public double getLength(){
		double len = 0.0;
		// Each GeoLinearRing length includes its closing segment, so this sums the full perimeter
		// of every ring.
		len += this.exteriorRing.getLength();
		for(int i = 0;i < this.interiorRings.length;i++){
			GeoLinearRing ir = this.interiorRings[i];
			len +=  ir.getLength();
		}
		return len;
	}
	
	@Override
	public Object clone() {
		GeoPolygon geoPolygon = (GeoPolygon) super.clone();
		if (geoPolygon == null)
			return null;
		// Rings are cloned one by one, and each ring clone copies its coordinates too.
		geoPolygon.exteriorRing = (GeoLinearRing) this.exteriorRing.clone();
		 
		geoPolygon.interiorRings = new GeoLinearRing [this.interiorRings.length];
		for (int i = 0; i < interiorRings.length; i++) {
			geoPolygon.interiorRings[i] = (GeoLinearRing) this.interiorRings[i].clone();
		}
		return geoPolygon;
	}
	
	@Override
	protected Envelope computeEnvelope() {
		// Interior rings are not consulted; the exterior ring's envelope is returned.
		return this.exteriorRing.getEnvelope();
	}

	@Override
	protected void invalidateEnvelope(){
		// Dropping the vertex cache here makes the next getVertexes call recompute after a change.
		super.invalidateEnvelope();
		this.vertexes = null;
	}
	
	protected double[] computeVertexes(){
		double[] vertexes = new double[0];
		return vertexes;
	}
	
	protected double[] defaultVertexes(){
		double[] vertexes = new double[0];
		return vertexes;
	}
	
	@Override
	public com.vividsolutions.jts.geom.Geometry toJTSGeometry() {
		LinearRing[] linearRings = null;
		if (interiorRings != null) {
			linearRings = new LinearRing[interiorRings.length];
			LinearRing linearRing = null;
			for (int i = 0; i < interiorRings.length; i++) {
				GeoLinearRing geoLinearRing = interiorRings[i];
				if (geoLinearRing != null) {
					// A null entry in interiorRings leaves a null slot in the array passed to
					// createPolygon.
					linearRings[i] = (LinearRing) geoLinearRing.toJTSGeometry();
				}
			}
		}
		// GeoLinearRing.toJTSGeometry repeats the first coordinate at the end, so the factory gets
		// closed rings.
		Polygon polygon = factory.createPolygon((LinearRing) exteriorRing.toJTSGeometry(), linearRings);
		return polygon;
	}
}
