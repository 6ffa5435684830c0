/*
 * Stores a length as a number plus a unit and converts it to metres; the nested enum turns unit
 * codes into constants and back.
 */
package com.pellatec.units;

import java.io.Serializable;

public class Distance implements Serializable{
	public static enum Unit implements Serializable{
		M, KM, MI;
		public static Unit[] all() {
			return values().clone();
		}
		
		public static Unit parse(String string) {
			return Enum.valueOf(Unit.class, string);
		}
		
		/**
		 * Unlike parse, which uses Enum.valueOf and throws for unknown names, any unrecognised or
		 * null code falls back to M.
		 */
		public static Unit fromCode(String code){
			if("KM".equals(code)){
				return KM;
			}else if("MI".equals(code)){
				return MI;
			}if("M".equals(code)){
				return M;
			}
			return M; 
		}
		
		@Override
		public String toString() {
			if(this.equals(MI)){
				return "MI";
			}else if(this.equals(KM)){
				return "KM";
			}
			return "M";
		}
	}
	
	private static final long serialVersionUID = 1L;

	private double value;
	
	private Unit unit;
	
	public Distance(double value, Unit unit) {
		this.value = value;
		this.unit = unit;
	}
	
	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
	
	public Unit getUnit() {
		return unit;
	}
	
	public void setUnit(Unit unit) {
		this.unit = unit;
	}
	
	/**
	 * Scales by the unit's metre factor, e.g. 2 KM gives 2000.0; a null unit throws here.
	 */
	public double toMeters() {
		if(unit.equals(Unit.M)){
			return value;
		}else if(unit.equals(Unit.KM)){
			return value * 1000.0; 
		}else if(unit.equals(Unit.MI)){
			return value * 1609.344; // 1MI = 1609.344 M
		}
		
		return 0.0;
	}
	
	@Override
	public String toString(){
		// Value and unit code are joined with no space, e.g. 1.5 KM prints as "1.5KM".
		return value + "" + unit.toString();
	}
}
