/*
 * Holds one model's dimension settings: the model number, string-keyed maps of base units and
 * formats, and one ModuleDimension entry per module. The maps start empty, and the setters replace
 * them whole. The getters return the live maps, so callers can fill them in place.
 */
package satis.data;

import java.util.HashMap;

public class ModelDimension {
	int model;
	HashMap<String,String> baseUnits=new HashMap<String, String>();
	HashMap<String,String> foramts=new HashMap<String, String>();
	HashMap<String,ModuleDimension> moduleDimensions=new HashMap<String, ModuleDimension>();
	public HashMap<String, String> getBaseUnit() {
		return baseUnits;
	}
	public void setBaseUnit(HashMap<String, String> baseUnit) {
		this.baseUnits = baseUnit;
	}
	public HashMap<String, String> getForamts() {
		return foramts;
	}
	public void setForamts(HashMap<String, String> foramts) {
		this.foramts = foramts;
	}
	public int getModel() {
		return model;
	}
	public void setModel(int model) {
		this.model = model;
	}
	public HashMap<String, ModuleDimension> getModuleDimensions() {
		return moduleDimensions;
	}
	public void setModuleDimensions(
			HashMap<String, ModuleDimension> moduleDimensions) {
		this.moduleDimensions = moduleDimensions;
	}	
	
}
