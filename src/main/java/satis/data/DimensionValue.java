/*
 * Contract for a value held in a chosen unit of a dimension. It exposes unit keys and display
 * names, lets callers pick the current and base unit, stores a measure and formats it as text.
 * clone returns a separate copy for callers to adjust.
 */
package satis.data;

import java.util.ArrayList;

public interface DimensionValue {
	public   void setBaseUnit(String baseUnit);
	public DimensionValue clone();
	public   String getUnit();
	public   String getKey();
    public   ArrayList<String> getUnits();

    public void setUnits(ArrayList<String> units);
    public void setKeys(ArrayList<String> keys);
    public ArrayList<String> getKeys();

    public void setUnit(String unit);
    public void setKey(String unit);
    public   void setFormat(int index, String format);
    public   Object getMeasure();
    public   void setMeasure(Object X);
    public   void setMeasure(String X) throws MonitoringValueException;
    public void setValue(Object value);
    public   void setValue(String value) throws MonitoringValueException;
    public Object getValue();
    public   String toString();
    public   String getType();
    public   void setType(String type);
    public   String getLang();
    public   void setLang(String lang);
    public   String getDimName();
    public   void setDimName(String dimName);
}
