/*
 * Angular kind of Unit: getUnitType reports UnitType.ANGULAR, and the nested interface holds
 * integer codes for the degree and radian units.
 */
package com.zaltetia.android.maps.v3.geometry;

class AngularUnit extends Unit {

	private static final long serialVersionUID = 1L;

	/**
	 * Constants live in a nested interface, so callers write AngularUnitCodes.DEGREE_CODE or
	 * AngularUnitCodes.RADIAN_CODE.
	 */
	public interface AngularUnitCodes{
		
		int DEGREE_CODE = 9102;
		int RADIAN_CODE = 9101;
	}
	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getDisplayName() {
		return null;
	}

	@Override
	public String getAbbreviation() {
		return null;
	}

	@Override
	public int getID() {
		return 0;
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.ANGULAR;
	}

	@Override
	public String getPluralDisplayName() {
		return null;
	}

	@Override
	public double getConversionFactor(Unit other) {
		return 0;
	}

}
