/*
 * Abstract, serializable base for measurement units. Subclasses supply the ID, names, unit type
 * and conversion factor through the abstract getters, and the protected fields give them storage
 * for those values. Equality and hashing rest only on getID(), so a subclass must return a stable
 * ID for the two to agree.
 */
package com.zaltetia.android.maps.v3.geometry;

import java.io.Serializable;

abstract class Unit implements Serializable
{
	public static enum UnitType {
		ANGULAR, AREA, LINEAR;
		private UnitType() {}
	}
	
	public static enum GeoUnit {
		UNKNOWN,	
		DECIMAL_DEGREES, GRAD, 
		CENTIMETERS, DECIMETERS, FEET, INCHES, KILOMETERS, METERS, MILES, MILLIMETERS, NAUTICAL_MILES, POINTS, YARDS;
		public static GeoUnit get(String ESRIMapUnit) {
			return DECIMAL_DEGREES;
		}
	}
	
	private static final long serialVersionUID = 1L;
	
	protected int unitId = 0;
	protected UnitType unitType;
	protected String abbreviation;
	protected String displayName;
	protected String name;
	protected String pluralDisplayName;
	protected double conversionFactor;
	protected double unitToBaseFactor = -1.0;
	
	
	/**
	 * Leaves every name null and the conversion factor at -1.0 until something sets them.
	 */
	public Unit()
	{
		conversionFactor = -1.0;
		abbreviation = null;
		name = null;
		pluralDisplayName = null;
		displayName = null;
	}

	public abstract double getConversionFactor(Unit unit);
	public abstract String getAbbreviation();
	public abstract String getDisplayName();
	public abstract String getPluralDisplayName();
	public abstract int getID();
	public abstract UnitType getUnitType();
	public abstract String getName();
	
	public double getUnitToBaseFactor() {
		return 1.0d;
	}
	
	public static Unit create(int ESRIUnitCode){
		return null;
	}
	
	public static double convertUnits(double value, Unit unit1, Unit unit2) {
		return value;
	}
	
	public static void convertUnits(double[] values, int numValues, Unit unit1, Unit unit2, double[] result) {
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Compares exact classes instead of using instanceof, so a unit never equals an instance
		// of a subclass with the same ID, and equals stays symmetric.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return getID() == ((Unit) o).getID();
	}
	
	@Override
	public int hashCode() {
		// Agrees with equals: equal units share an ID and therefore a hash code.
		return getID();
	}
	
}
