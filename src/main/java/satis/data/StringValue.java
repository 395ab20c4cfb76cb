/*
 * Holds one text value for a named dimension. The dimension name is fixed when the object is built
 * and is reused as both the unit and the only key. The setMeasure and setValue overloads all write
 * the same value field, which getMeasure, getValue and toString all return. Only the value and
 * lang change after construction.
 */
package satis.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represent class value had String type
 * 
 *
 */
public class StringValue implements DimensionValue, Serializable{

	String dimName;
	String lang = "ru";
	String value;
	String type = "String";

	public StringValue(String dim){
		// A null dimension name is stored as the empty string, so getDimName, getUnit, getKey and
		// the single-entry lists never hold null.
		if (dim == null){
			dimName = "";
		}else{
			dimName = dim;
		}
	}
	
	@Override
	public DimensionValue clone(){
		// The copy keeps only the dimension name: its value starts as null and lang goes back to
		// its initial value rather than this object's.
		return new StringValue(this.dimName);
	}
	
	@Override
	public String getDimName() {
		return dimName;
	}

	@Override
	public String getLang() {
		return lang;
	}

	@Override
	public Object getMeasure() {
		return value;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getUnit() {
		return dimName;
	}

	@Override
	public String getKey() {
			return dimName;
	}
	
	public ArrayList<String> getUnits() {
		ArrayList<String> temp = new ArrayList<String>();
		temp.add(dimName);
		return temp;
	}

	public ArrayList<String> getKeys() {
		ArrayList<String> temp = new ArrayList<String>();
		temp.add(dimName);
		return temp;
	}
	
	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setBaseUnit(String unit) {
		
	}

	@Override
	public void setDimName(String dimName) {
		
	}

	@Override
	public void setFormat(int index, String format) {

	}

	@Override
	public void setLang(String lang) {
		this.lang = lang;		
	}

	@Override
	public void setMeasure(Object value){ 
		if (value == null){
			this.value = null;
		}else{
			// A non-null object is stored as its toString text; for example, an Integer 42 is
			// stored as "42".
			this.value = value.toString();
		}
	}
	
	@Override
	public void setMeasure(String value) throws MonitoringValueException { 
		this.value = value;
	}

	@Override
	public void setType(String type) {

	}

	@Override
	public void setUnit(String unit) {

	}

	@Override
	public void setKey(String unit) {

	}
	
	public void setUnits(ArrayList<String> names) {

	}

	public void setKeys(ArrayList<String> keys) {
		
	}
	
	@Override
	public void setValue(Object value) {
		if (value != null){
			this.value = value.toString();
		}else{
			this.value = null;
		}
	}

	@Override
	public void setValue(String value) throws MonitoringValueException {
		this.value = value;
	}
	
	@Override
	public String toString(){
		// Returns null until a value has been set, or after a null value was passed to a setter.
		return this.value;
	}

}
