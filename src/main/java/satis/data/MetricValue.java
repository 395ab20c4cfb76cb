/*
 * Numeric value whose units can be converted. Each unit has a factor parsed from its option
 * string, and devider is factor(current) / factor(base). setValue multiplies its input by devider
 * and stores the result; getValue and toString divide by devider at read time. setKey, setUnit and
 * setBaseUnit recompute devider, so changing the unit between a write and a read rescales the
 * value. Text input is parsed according to type, which defaults to Double.
 */
package satis.data;

import java.io.Serializable;
import java.util.ArrayList;

public class  MetricValue implements Serializable,DimensionValue {
	/**
	 * formats, names, deviders and keys are parallel lists indexed by unit position; deviders
	 * holds each unit's factor.
	 */
	private ArrayList<String> formats;
	private ArrayList<String> names;
	private ArrayList<Double> deviders;
	private ArrayList<String> keys;
	private int baseIndex=0; //базовая единица..
	/**
	 * Position of the current unit, set from indexOf on names or keys.
	 */
	private int unitIndex=0;
	/**
	 * Equals factor(current) / factor(base), and is 1.0 when the two indexes coincide.
	 */
	private double devider;
	private Object value;
	/**
	 * Chooses the parser in setValue(String). Any type other than the four numeric names keeps the
	 * text as is.
	 */
	private String type="Double";
	private String lang;
	String dimName;
	
	
	
	
	@Override
	public void setKeys(ArrayList<String> keys) {
		this.keys = keys;
	}
	@Override
	public ArrayList<String> getKeys() {
		return keys;
	}
	@Override
	public  void setBaseUnit(String unit){
		if (names.contains(unit))
		{
			baseIndex=this.names.indexOf(unit);
			if (baseIndex==this.unitIndex)
				devider=1.0;
			else
				{
					double d1=deviders.get(baseIndex).doubleValue();
					double d2=deviders.get(unitIndex).doubleValue();
					devider=d2/d1;
				}
		}	
	}
	
	@Override
	public DimensionValue clone()
	{
		// Each list is copied into a new ArrayList, so the clone can change units, names or
		// formats on its own. The value is not copied, and lang stays null.
		MetricValue ret = new MetricValue();
		ret.formats=(ArrayList<String>)formats.clone();
		ret.names=(ArrayList<String>)names.clone();
		ret.deviders= (ArrayList<Double>)deviders.clone();
		ret.keys= (ArrayList<String>)keys.clone();
		ret.baseIndex=baseIndex;
		ret.unitIndex=unitIndex;
		ret.devider=devider;
		ret.type=type;
		ret.value=null;
		ret.dimName=dimName;
		return ret;
	}
	
	private MetricValue(){}

	/**
	 * unitBase becomes both the current and the base unit, so devider starts at 1.0. names and
	 * keys may be the same list, which is how DimensionHelper passes them.
	 */
	public MetricValue(String dimName,ArrayList<String> keys,ArrayList<String> formats,
			ArrayList<String> names, ArrayList<String>options,int unitBase) {
		super();
		this.dimName= dimName;
		this.formats = formats;
		this.names = names;
		unitIndex=unitBase;
		baseIndex=unitIndex;
		this.keys=keys;
		value=null;
		deviders = new ArrayList<Double>(options.size());
		for (int i=0; i<options.size();i++)
		{
			String option=options.get(i);
			// After skipping the prefix, "devider:N" stores N and "devider-1:N" stores 1/N, so
			// devider-1:4 gives 0.25; any other option stores 1.0. A malformed number makes
			// parseDouble throw NumberFormatException out of the constructor.
			if (option.indexOf("devider:")==0)
			{
				option=option.substring(8);
				double dev = Double.parseDouble(option);
				deviders.add(dev);
			}
			else
				if (option.indexOf("devider-1:")==0)
				{
					option=option.substring(10);
					double dev = Double.parseDouble(option);
					// A zero divisor is treated as 1, so the reciprocal stays finite.
					if (dev==0)
						dev=1;
					dev =1/dev;
					deviders.add(dev);					
				}
				else
					deviders.add(1.0);
		}
		devider=1.0;
	}
	
	@Override
	public   String getUnit(){
		return names.get(unitIndex);
	}
	
	@Override
	public   String getKey(){
		return this.keys.get(unitIndex);
	}

	
	@Override
	public   ArrayList<String> getUnits(){return names;}
	
	@Override
	public   void setUnits(ArrayList<String> names){this.names=names;}
	
	@Override
	public   void setUnit(String unit){
		// Matches display names, which may differ from keys after translation; setKey selects by
		// key regardless of locale.
		unitIndex=names.indexOf(unit);
		if (baseIndex==this.unitIndex)
			devider=1.0;
		else
			{
				double d1=deviders.get(baseIndex).doubleValue();
				double d2=deviders.get(unitIndex).doubleValue();
				devider=d2/d1;
			}
	}
	@Override
	public   void setKey(String key){
		// A null key leaves the current unit and devider unchanged.
		if (key!=null)
		{
			unitIndex=this.keys.indexOf(key);
			if (baseIndex==this.unitIndex)
				devider=1.0;
			else
			{
				double d1=deviders.get(baseIndex).doubleValue();
				double d2=deviders.get(unitIndex).doubleValue();
				devider=d2/d1;
			}
		}
	}
	
	@Override
	public   void setFormat(int index, String format){
		if (formats!=null)
			formats.set(index, format);
	}

		@Override
	public   Object getMeasure() {return value;}
	
	@Override
	public   void setMeasure(Object value) {
		 this.value=value;
	}
	
	@Override
	public   void setMeasure(String value) throws MonitoringValueException {
		// Parses with a factor of 1, so the number is stored unscaled whatever the current unit
		// is; getValue still divides by devider.
		setValue(value, 1);
	}
	
	/**
	 * Scales a number by the given factor and stores it with its original boxed type; the integer
	 * types truncate, so Integer 7 with factor 0.5 stores 3. Other types fall through every branch
	 * and leave the old value in place.
	 */
	private void setValue(Object value,double devider){
		if (value==null) 
		{
			this.value=value;
			return;
		}
		if (value instanceof Integer)
		{
			int val = ((Integer) value).intValue();
			val= (int)(val*devider);
			this.value=new Integer(val);
		}
		else
			if (value instanceof Long)
			{
				long val = ((Long) value).longValue();
				val= (long)(val*devider);
				this.value=new Long(val);	
			}
			else
				if (value instanceof Double)
				{
					double val = ((Double) value).doubleValue();
					val= val*devider;
					this.value=new Double(val);	
				}
				else
					if (value instanceof Float)
					{
						float val = ((Float) value).floatValue();
						val= (float)(val*devider);
						this.value=new Float(val);	
					}
		
	}
	
	@Override
	public void setValue(Object value){
		setValue(value,devider);
	}
	
	@Override
	public void setValue(String value) throws MonitoringValueException
	{
		setValue(value,devider);
	}
	
	
	/**
	 * Commas become dots first, so "1,5" parses as 1.5, and an empty string clears the value. On a
	 * parse failure the value is cleared before MonitoringValueException is thrown. Non-numeric
	 * types store the normalized text unscaled.
	 */
	private void setValue(String value,double devider) throws MonitoringValueException
	{
		Object n = null;
		if (value==null) 
		{
			this.value=null;
			return;
		}
		value=value.replace(',', '.');
		if (value.length()<1)
			setValue(n,devider);
			else
		if (type.equals("Integer")) 
			{
				try{
				int val=Integer.parseInt(value);
				setValue(new Integer(val),devider);
				}
				catch(NumberFormatException e){
					setValue(n,devider);
					throw new MonitoringValueException(value+" is't valid number");}
			}
			else
				if(type.equals("Long"))
					try{
					long val=Long.parseLong(value);
					setValue(new Long(val),devider);
					}
					catch(NumberFormatException e){
						setValue(n,devider);
						throw new MonitoringValueException(value+" is't valid number");}
					else
						if(type.equals("Double"))
							try{
							double val=Double.parseDouble(value);
							setValue(new Double(val),devider);
							}
							catch(NumberFormatException e){
								setValue(n,devider);
								throw new MonitoringValueException(value+" is't valid number");}
							else
								if(type.equals("Float"))
									try{
									float val=Float.parseFloat(value);
									setValue(new Float(val),devider);
									}
									catch(NumberFormatException e){
										setValue(n,devider);
										throw new MonitoringValueException(value+" is't valid number");}
								else
								this.value=value;	
		
	}
	@Override
	public Object getValue(){
		// Divides by the devider in force at read time, and the integer types truncate. For
		// example, a stored Long 5000 with devider 1000 reads as 5.
		if (value==null) return null;
		if (value instanceof Integer)
		{
			int val = ((Integer) value).intValue();
			val= (int)(val/devider);
			return new Integer(val);
		}
		if (value instanceof Long)
		{
			long val = ((Long) value).longValue();
			val= (long)(val/devider);
			return new Long(val);	
		}
		if (value instanceof Double)
		{
			double val = ((Double) value).doubleValue();
			val= val/devider;
			return new Double(val);	
		}
		if (value instanceof Float)
		{
			float val = ((Float) value).floatValue();
			val= (float)(val/devider);
			return new Float(val);	
		}
		return value;
	}
	
	
	@Override
	public String toString() {
		// Integer and Long values print plainly. Double and Float go through String.format with
		// the current unit's format, and commas become dots. When that format is null or empty,
		// they fall back to toString.
		Object value=getValue();
		String ret=null;
		if (value==null) return ret;
		if (value instanceof Integer)
		{
			
			return value.toString();
			}
		else
		if (value instanceof Long)
			return  value.toString();	
		else
		{
			String format=formats.get(unitIndex);
			if (format!=null && format.length()>0 )
				if (value instanceof Double)
				{
					return String.format(format, ((Double) value).doubleValue()).replaceAll(",", ".");
				}
				else
					if (value instanceof Float)
					{
						return String.format(format, ((Float) value).floatValue()).replaceAll(",", ".");
					}
		}
		
		
		return value.toString();
	}
	@Override
	public    String getType() {
		return type;
	}
	@Override
	public    void setType(String type) {
		this.type = type;
	}
	@Override
	public    String getLang() {
		return lang;
	}
	@Override
	public    void setLang(String lang) {
		this.lang = lang;
	}
	@Override
	public String getDimName() {
		return dimName;
	}
	@Override
	public void setDimName(String dimName) {
		this.dimName = dimName;
	}
	
	
}
