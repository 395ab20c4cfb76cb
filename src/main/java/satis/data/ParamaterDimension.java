/*
 * Settings for one parameter's dimension: its name, its base unit and a string-to-string map of
 * formats, all with plain accessors. The formats map stays null until it is set.
 */
package satis.data;

import java.util.HashMap;

public class ParamaterDimension {

	String paramName;
	String baseUnit;
	HashMap<String,String> foramts;
	
	public String getBaseUnit() {
		return baseUnit;
	}
	public void setBaseUnit(String baseUnit) {
		this.baseUnit = baseUnit;
	}
	public HashMap<String, String> getForamts() {
		return foramts;
	}
	public void setForamts(HashMap<String, String> foramts) {
		this.foramts = foramts;
	}
	public String getParamName() {
		return paramName;
	}
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	
	
	
}
