/*
 * Unit subclass for linear measures whose getters return the fields it inherits from Unit.
 * SpatialReference creates one for projected coordinate systems and passes its SRID as the code.
 * The nested LinearUnitCodes interface holds the code for the metre.
 */
package com.zaltetia.android.maps.v3.geometry;

class LinearUnit extends Unit {

	private static final long serialVersionUID = 1L;

	public LinearUnit(int code) {
		
	}

	/**
	 * Holds only constants; a class that implements it, or code that refers to it, gets the METRE
	 * value.
	 */
	public interface LinearUnitCodes
	{ 
	    /** 
		米。 
		 */
	    int METRE = 9001; 
	} 
	
	/* (non-Javadoc)
	 * @see com.zaltetia.android.maps.v3.geometry.Unit#getAbbreviation()
	 */
	@Override
	public String getAbbreviation() {
		return this.abbreviation;
	}

	/* (non-Javadoc)
	 * @see com.zaltetia.android.maps.v3.geometry.Unit#getConversionFactor(com.zaltetia.android.maps.v3.geometry.Unit)
	 */
	@Override
	public double getConversionFactor(Unit toUnit) {
		return this.conversionFactor;
	}

	/* (non-Javadoc)
	 * @see com.zaltetia.android.maps.v3.geometry.Unit#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return this.displayName;
	}

	/* (non-Javadoc)
	 * @see com.zaltetia.android.maps.v3.geometry.Unit#getID()
	 */
	@Override
	public int getID() {
		return this.unitId;
	}

	/* (non-Javadoc)
	 * @see com.zaltetia.android.maps.v3.geometry.Unit#getName()
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/* (non-Javadoc)
	 * @see com.zaltetia.android.maps.v3.geometry.Unit#getPluralDisplayName()
	 */
	@Override
	public String getPluralDisplayName() {
		return this.pluralDisplayName;
	}

	/* (non-Javadoc)
	 * @see com.zaltetia.android.maps.v3.geometry.Unit#getUnitType()
	 */
	@Override
	public UnitType getUnitType() {
		return this.unitType;
	}
	
	public double convertFromMeters(double distance){
	    return 0;
	}
	
	public double convertToMeters(double distance){
	    return 0;
	}

}
