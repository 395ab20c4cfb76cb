/*
 * Per-module dimension settings; only the base unit has accessors, and the other fields are
 * package-visible.
 */
package satis.data;

import java.util.HashMap;

public class ModuleDimension {

	String moduleName;
	String baseUnit;
	HashMap<String,String> foramts;
	HashMap<String,ModuleDimension> parameterDimensions;
	
	public String getBaseUnit() {
		return baseUnit;
	}
	public void setBaseUnit(String baseUnit) {
		this.baseUnit = baseUnit;
	}
}
