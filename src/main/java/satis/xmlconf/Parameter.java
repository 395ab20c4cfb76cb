/*
 * One named configuration setting with its value, default, caption, access, dimension, options and
 * limits, linked back to its Datas and optionally to its ConfModule. Setting changed to true also
 * marks the owner and the module as changed. Setting the parameter named "value" inside a
 * PollConfModule copies the value and its option description into that module. Options map raw
 * values to display names in both directions.
 */
package satis.xmlconf;

import java.io.Serializable;
import java.util.Vector;

public class Parameter implements Serializable {
	/**
	 * Must be set before setChanged(true), which forwards the flag to this object.
	 */
	protected Datas data = null;
	private String name;
	private String type;
	private String value;
	private Vector<Option> options;
	private Vector<Limit> limits;
	private String access;
	private String dimension;
	private String caption;
	private String def;
	
	private ConfModule module;
	
	private boolean changed         = false;
	/**
	 * Starts at 1 and is never set to zero, because setMultiplier ignores 0.
	 */
	private double multiplier       = 1.;
	
	public Parameter() {
	}

    public boolean isChanged() {
        return changed;
    }

    /**
     * Only a true value spreads upward, to data and to the module if one is set; false clears only
     * this parameter's own flag.
     */
    public void setChanged(boolean changed) {
        if ( changed)
        {
            data.setChanged( changed);
            if ( module!=null)
                module.setChanged( true);
        }
            
        this.changed = changed;
    }

    public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDef() {
		return def;
	}

	public void setDef(String def) {
		this.def = def;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Given options value "1" named "On", an input of "1" returns "On"; an unknown value, or
	 * missing options, returns the input unchanged.
	 */
	public String findValueDescription(String value) {
		if (options == null || value == null)
			return value;
		for (int i = 0; i < options.size(); i++) {
			Option o = options.get(i);
			if (o.getValue().equals(value))
				return o.getName();
		}
		return value;
	}

	/**
	 * Without options, returns descr unchanged, but with options and no matching name it returns
	 * null.
	 */
	public String findValueByDescription(String descr) {
		if (options == null || descr == null)
			return descr;
		for (int i = 0; i < options.size(); i++) {
			Option o = options.get(i);
			if (o.getName().equals(descr))
				return o.getValue();
		}
		return null;
	}

	/**
	 * The module is updated before the field, using the description of the new value.
	 */
	public void setValue(String value) {
		if (module != null && module instanceof PollConfModule && name.equals("value")) {
			PollConfModule p = (PollConfModule) module;
			p.setValue(value);
			p.setValueDescr(findValueDescription(value));
		}
		this.value = value;
	}

	public void setOptions(Vector<Option> options) {
		this.options = options;
	}
	public Vector<Option> getOptions() {
		return options;
	}
	public void setAccess(String access)
	{
		this.access = access;
	}
	public String getAccess()
	{
		return access;
	}
	public void setDimension(String dimension)
	{
		this.dimension = dimension;
	}
	public String getDimension()
	{
		return dimension;
	}
	public void setLimits(Vector<Limit> limits)
	{
		this.limits = limits;
	}
	public Vector<Limit> getLimits()
	{
		return limits;
	}
	@Override
	public String toString() {
		// Gives "name=value"; null fields print as "null".
		return name+"="+value;
	}

	public ConfModule getModule() {
		return module;
	}

	public void setModule(ConfModule module) {
		this.module = module;
	}

	public Datas getData() {
		return data;
	}

	public void setData(Datas data) {
		this.data = data;
	}

	public double getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(double multiplier) {
		// For example, setMultiplier(0) after setMultiplier(2.5) leaves 2.5.
		if ( multiplier!=0)
			this.multiplier = multiplier;
	}

}
